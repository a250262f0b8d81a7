package com.quexin.pickmedialib;

import java.io.Serializable;

/**
 * Stand-in for pickmedialib's MediaModel, which no registry serves: a picked file's path. It is
 * Serializable, so it travels in an Intent.
 */
public class MediaModel implements Serializable {
    private final String path;

    public MediaModel(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return path;
    }
}
