/*
 * Bottom sheet that offers the album or cancel. Choosing the album closes the sheet and starts the
 * picture picker on the owning activity, using the stored mode, count limit and crop flag. The
 * constructor stores these settings, pins the window full-width to the bottom of the screen and
 * shows it, so the sheet is visible as soon as it is built.
 */
package com.lanrenia.yyyt.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.lanrenia.yyyt.R;

/**
 * 底部选择图片来源的弹框，创建即显示；选中的图片在 Activity 的 onActivityResult 中以
 * PictureConfig.CHOOSE_REQUEST 返回
 */
public class PictureSelectDialog extends Dialog implements View.OnClickListener {
    private Activity mActivity;
    private boolean mIsSingle;
    private boolean mIsCrop;
    private int mMaxCount;

    public PictureSelectDialog(Activity activity, boolean single, int themeResId) {
        this(activity, single, false, themeResId);
    }

    public PictureSelectDialog(Activity activity, boolean single, boolean crop, int themeResId) {
        super(activity, themeResId);
        mActivity = activity;
        mIsSingle = single;
        mIsCrop = crop;
        // Single mode allows 1 picture and multiple mode 9; setMaxCount can replace either value
        // later.
        mMaxCount = single ? 1 : 9;

        setContentView(R.layout.dialog_picture_select);
        findViewById(R.id.dialog_picture_select_album_tv).setOnClickListener(this);
        findViewById(R.id.dialog_picture_select_cancel_tv).setOnClickListener(this);

        // getWindow can return null, and in that case the sheet keeps the default position and
        // size.
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.gravity = Gravity.BOTTOM;
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        }
        show();
    }

    /**
     * The limit is read only in onClick, so a value set after the constructor has shown the sheet
     * still applies to the next album click.
     */
    public void setMaxCount(int maxCount) {
        mMaxCount = maxCount;
    }

    @Override
    public void onClick(View v) {
        // Both buttons close the sheet first, and only the album button goes on to the picker, so
        // cancel needs no branch of its own.
        dismiss();
        if (R.id.dialog_picture_select_album_tv == v.getId()) {
            PictureSelector.create(mActivity)
                    .openGallery(PictureMimeType.ofImage())
                    .selectionMode(mIsSingle ? PictureConfig.SINGLE : PictureConfig.MULTIPLE)
                    .maxSelectNum(mMaxCount)
                    .enableCrop(mIsCrop)
                    .compress(true)
                    .forResult(PictureConfig.CHOOSE_REQUEST);
        }
    }
}
