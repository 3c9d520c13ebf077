/*
 * This project's small replacement for the API of com.youth.banner (banner 1.x), written from the
 * app's call sites: the click listener of a banner page.
 */
package com.youth.banner.listener;

public interface OnBannerListener {

    /** The page at position (0-based, in the order of the list given to update) was tapped. */
    void OnBannerClick(int position);
}
