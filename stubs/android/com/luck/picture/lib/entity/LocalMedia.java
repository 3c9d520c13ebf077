/*
 * This project's small replacement for the API of com.luck.picture.lib (PictureSelector 2.x),
 * written from the app's call sites: one picked image. It is neither cropped nor compressed here,
 * so callers fall back to getPath().
 */
package com.luck.picture.lib.entity;

public class LocalMedia {

    private final String path;

    public LocalMedia(String path) {
        this.path = path;
    }

    /** The path of a local file holding the image. */
    public String getPath() {
        return path;
    }

    public String getCompressPath() {
        return null;
    }

    public String getCutPath() {
        return null;
    }

    public boolean isCut() {
        return false;
    }

    public boolean isCompressed() {
        return false;
    }
}
