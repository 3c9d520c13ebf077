/*
 * This project's small replacement for the API of com.youth.banner (banner 1.x), written from the
 * app's call sites: what the banner asks of an image loader.
 */
package com.youth.banner.loader;

import android.content.Context;
import android.view.View;

public interface ImageLoaderInterface<T extends View> {

    /** Shows the image at path (one element of the list given to Banner.update) in view. */
    void displayImage(Context context, Object path, T view);

    /** Makes the view of one page. */
    T createImageView(Context context);
}
