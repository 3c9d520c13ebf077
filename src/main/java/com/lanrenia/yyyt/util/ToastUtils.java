package com.lanrenia.yyyt.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.Toast;

/**
 * One Toast is reused for every message, so a new message replaces the text on screen instead of
 * queuing. It is built from the application context, so it keeps no screen alive.
 */
public class ToastUtils {
    private static Toast mShortToast;

    @SuppressLint("ShowToast")
    public static void showToast(Context context, String message) {
        // A null message is shown as empty text.
        if (message == null) {
            message = "";
        }

        if (mShortToast == null) {
            mShortToast = Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT);
        } else {
            mShortToast.setText(message);
        }

        mShortToast.show();
    }

    public static void showToastLong() {

    }
}
