package com.quexin.pickmedialib;

/**
 * Stand-in for pickmedialib's PickerMediaParameter, which no registry serves: what to pick, a
 * picture or a video, and the request code that comes back with the result.
 */
public class PickerMediaParameter {
    boolean video;
    int requestCode;

    public void picture() {
        video = false;
    }

    public void video() {
        video = true;
    }

    public void requestCode(int requestCode) {
        this.requestCode = requestCode;
    }
}
