/*
 * Shows the loading layout in a dialog with the custom dialog style, all set up in the
 * constructor.
 */
package com.lanrenia.yyyt.view;

import android.app.Dialog;
import android.content.Context;

import com.lanrenia.yyyt.R;

/**
 * 加载中对话框，点击外部不消失
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context, R.style.my_custom_dialog);
        setContentView(R.layout.dialog_loading);
        setCanceledOnTouchOutside(false);
    }
}
