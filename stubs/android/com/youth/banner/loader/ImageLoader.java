/*
 * This project's small replacement for the API of com.youth.banner (banner 1.x), written from the
 * app's call sites: an image loader whose pages are plain ImageViews.
 */
package com.youth.banner.loader;

import android.content.Context;
import android.widget.ImageView;

public abstract class ImageLoader implements ImageLoaderInterface<ImageView> {

    public ImageLoader() {
    }

    @Override
    public ImageView createImageView(Context context) {
        return new ImageView(context);
    }
}
