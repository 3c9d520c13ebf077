/*
 * Changes the status bar of an activity's window. Each method does nothing below its API level: 23
 * for icon color and 21 for bar color. The settings stay on the window until changed again.
 */
package com.lanrenia.yyyt.util;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * 状态栏样式的帮助类
 */
public class StatusBarUtils {

    /**
     * 浅色状态栏：白底深色图标；否则透明底浅色图标（API 23 以上）。其他的系统栏标志保持不变
     *
     * @param dark true,深色图标
     */
    public static void setLightStatusBar(Activity activity, boolean dark) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = activity.getWindow();
            View decorView = window.getDecorView();
            int flags = decorView.getSystemUiVisibility();
            if (dark) {
                // The LIGHT_STATUS_BAR bit makes the system draw dark icons, which are readable on
                // the white bar set below.
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decorView.setSystemUiVisibility(flags);
            // setStatusBarColor takes effect only when the window draws the system bar backgrounds
            // itself.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(dark ? Color.WHITE : Color.TRANSPARENT);
        }
    }

    /**
     * @param colorResId 颜色资源 id，如 R.color.color_theme
     */
    public static void setStatusBarColor(Activity activity, int colorResId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            // The translucent-status flag overrides a colored bar, so it is cleared before setting
            // the color. The resource id is resolved to a color through ContextCompat.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(activity, colorResId));
        }
    }
}
