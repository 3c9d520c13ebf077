/*
 * This project's small replacement for the API of com.luck.picture.lib (PictureSelector 2.x),
 * written from the app's call sites: the kind of media to pick.
 */
package com.luck.picture.lib.config;

public final class PictureMimeType {

    private PictureMimeType() {
    }

    /** Images: the only kind the system picker is asked for here. */
    public static int ofImage() {
        return 1;
    }
}
