/*
 * Builds an AlertDialog and shows it at once. The short overloads fill in a null title and view
 * and a default "确定" button, then delegate to the six-argument version. Because each call shows a
 * window, the context must be one that can host a dialog, such as an Activity.
 */
package com.lanrenia.yyyt.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.lanrenia.yyyt.activity.ActivityAuthentication;
import com.lanrenia.yyyt.activity.ActivityAuthenticationState;

/**
 * 提示弹框的帮助类。按钮的监听为 null 时，点击只关闭弹框
 */
public class DialogUtils {

    /**
     * 未认证（或认证未通过）时的提示，从未提交过认证的去认证，否则去查看认证状态
     */
    public static void showAutherTipsDialog(final Context context) {
        // The flag is read once into a final local, so the click handler acts on the same state
        // the button text was chosen from, even if the stored flag changes while the dialog is
        // open.
        final boolean notAuth = SharePreUtils.isUserNotAuth();
        String message = notAuth ? "您还未认证，认证通过后才能使用此功能" : "您的认证还未通过审核，通过后才能使用此功能";
        // This two-button overload is never cancelable. The cancel button has a null listener, so
        // tapping it only dismisses the dialog.
        showCustomViewDialog(context, "温馨提示", message, notAuth ? "去认证" : "查看认证", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (notAuth) {
                    ActivityAuthentication.launch(context);
                } else {
                    ActivityAuthenticationState.launch(context);
                }
            }
        }, "取消", null);
    }

    public static void showCustomViewDialog(Context context, String message) {
        // With no listener the dialog stays cancelable by back or an outside touch.
        showCustomViewDialog(context, null, message, null, "确定", null);
    }

    public static void showCustomViewDialog(Context context, String message, String buttonText,
                                            DialogInterface.OnClickListener listener) {
        showCustomViewDialog(context, null, message, null, buttonText, listener);
    }

    public static void showCustomViewDialog(Context context, String title, String message, View customView,
                                            String buttonText, DialogInterface.OnClickListener listener) {
        // A null title or null customView leaves that part out of the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setView(customView)
                .setPositiveButton(buttonText, listener);
        // 有按钮操作的弹框，只能通过按钮关闭
        builder.setCancelable(listener == null);
        builder.show();
    }

    public static void showCustomViewDialog(Context context, String title, String message,
                                            String positiveText, DialogInterface.OnClickListener positiveListener,
                                            String negativeText, DialogInterface.OnClickListener negativeListener) {
        // Back and outside touches are disabled, so only one of the two buttons closes the dialog.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, positiveListener)
                .setNegativeButton(negativeText, negativeListener)
                .setCancelable(false)
                .show();
    }
}
