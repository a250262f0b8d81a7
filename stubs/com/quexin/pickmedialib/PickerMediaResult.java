package com.quexin.pickmedialib;

import java.util.ArrayList;

/**
 * Stand-in for pickmedialib's PickerMediaResult, which no registry serves: the request code and
 * the picked items, none when the pick was cancelled.
 */
public class PickerMediaResult {
    private final int requestCode;
    private final ArrayList<MediaModel> resultData;

    PickerMediaResult(int requestCode, ArrayList<MediaModel> resultData) {
        this.requestCode = requestCode;
        this.resultData = resultData;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public boolean isSuccess() {
        return !resultData.isEmpty();
    }

    public ArrayList<MediaModel> getResultData() {
        return resultData;
    }
}
