/*
 * This project's small replacement for the API of com.luck.picture.lib (PictureSelector 2.x),
 * written from the app's call sites: the request code and selection modes.
 */
package com.luck.picture.lib.config;

public final class PictureConfig {

    /** The request code the app's activities check in onActivityResult. */
    public static final int CHOOSE_REQUEST = 188;
    public static final int SINGLE = 1;
    public static final int MULTIPLE = 2;

    private PictureConfig() {
    }
}
