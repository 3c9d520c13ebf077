/*
 * This project's small replacement for the API of com.luck.picture.lib (PictureSelector 2.x),
 * written from the app's call sites: the settings of one pick, which the system image picker
 * carries out.
 */
package com.luck.picture.lib;

import android.app.Activity;
import android.content.Intent;

import com.luck.picture.lib.config.PictureConfig;

public class PictureSelectionModel {

    private final Activity mActivity;
    private int mMaxSelectNum = 9;
    private int mSelectionMode = PictureConfig.MULTIPLE;

    PictureSelectionModel(Activity activity) {
        mActivity = activity;
    }

    /** Only images are picked (PictureMimeType.ofImage()). */
    public PictureSelectionModel openGallery(int mimeType) {
        return this;
    }

    /** At most this many of the picked images are returned by obtainMultipleResult. */
    public PictureSelectionModel maxSelectNum(int maxSelectNum) {
        mMaxSelectNum = maxSelectNum;
        return this;
    }

    /** PictureConfig.SINGLE or PictureConfig.MULTIPLE. */
    public PictureSelectionModel selectionMode(int selectionMode) {
        mSelectionMode = selectionMode;
        return this;
    }

    /** Images are not cropped here: LocalMedia.isCut() is false. */
    public PictureSelectionModel enableCrop(boolean enable) {
        return this;
    }

    /** Images are not compressed here: LocalMedia.isCompressed() is false. */
    public PictureSelectionModel compress(boolean compress) {
        return this;
    }

    /** Opens the system image picker; the result comes to the activity's onActivityResult. */
    public void forResult(int requestCode) {
        boolean multiple = mSelectionMode == PictureConfig.MULTIPLE && mMaxSelectNum > 1;
        PictureSelector.sMaxSelectNum = multiple ? mMaxSelectNum : 1;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        mActivity.startActivityForResult(intent, requestCode);
    }
}
