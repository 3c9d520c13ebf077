/*
 * Static helpers for display metrics, the soft keyboard, window dimming, running-service lookup
 * and asset reading. Most read resources or package info through the application instance, so they
 * need no caller context. The others act on a given EditText, Activity window or Context.
 */
package com.lanrenia.yyyt.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.lanrenia.yyyt.MyApplication;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

/**
 * 屏幕尺寸、软键盘、窗口亮度等资源相关的帮助类
 */
public class ResourceUtils {

    public static int dpToPx(int dp) {
        float density = MyApplication.getInstance().getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel: 10dp at density 2.75 gives
        // 27.5 + 0.5, which becomes 28.
        return (int) (dp * density + 0.5f);
    }

    public static int getScreenWidth() {
        return MyApplication.getInstance().getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * 系统状态栏高度，没有时为 0
     */
    public static int getStatusBarHeight() {
        Resources resources = MyApplication.getInstance().getResources();
        // The platform dimension is looked up by name at runtime, and getIdentifier returns 0 when
        // no such resource exists.
        int resId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? resources.getDimensionPixelSize(resId) : 0;
    }

    /**
     * 普通弹框的宽度，屏幕宽度的 3/4
     */
    public static int getNormalDialogWidth() {
        // For example, a 1080px-wide screen gives 810.
        return (int) (getScreenWidth() * 0.75f);
    }

    /**
     * 本应用的版本号，获取失败为 0
     */
    public static int getVersionCode() {
        Context context = MyApplication.getInstance();
        try {
            // Looking up the app's own package should not fail, but if it does the result is 0.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static void hiddenSoft(EditText editText) {
        // Hiding uses the EditText's window token, so the EditText must be attached to a window.
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    public static void showSoft(EditText editText) {
        // showSoftInput acts on the focused view, so focus is requested first.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * 获取焦点时不弹出软键盘
     */
    public static void disableShowSoftInput(EditText editText) {
        // setShowSoftInputOnFocus exists from API 21; below that this method changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            editText.setShowSoftInputOnFocus(false);
        }
    }

    /**
     * 窗口变暗
     */
    public static void lightOff(Activity activity) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // The alpha applies to the whole window and stays until lightOn sets it back to 1.0.
        lp.alpha = 0.4f;
        window.setAttributes(lp);
    }

    /**
     * 恢复窗口透明度
     */
    public static void lightOn(Activity activity) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.alpha = 1.0f;
        window.setAttributes(lp);
    }

    /**
     * 服务是否正在运行
     *
     * @param className 服务的完整类名
     */
    public static boolean isServiceWork(Context context, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }

        // Integer.MAX_VALUE keeps the list uncapped. From API 26, getRunningServices returns only
        // the caller's own services. The class name must match exactly, including the package.
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services != null) {
            for (ActivityManager.RunningServiceInfo info : services) {
                if (info.service.getClassName().equals(className)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 读取 assets 下的文件内容，失败时为 ""
     */
    public static String getJsonFromFile(Context context, String fileName) {
        // try-with-resources closes the stream. Missing files and decode errors both return "".
        // Decoding as UTF-8 only after the full read keeps multibyte characters from being split
        // at buffer boundaries.
        try (InputStream is = context.getAssets().open(fileName)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = is.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            return bos.toString("UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
