/*
 * Logs at debug level, and String.valueOf turns a null msg into "null".
 */
package com.lanrenia.yyyt.util;

import android.util.Log;

public class LogUtils {

    public static void showLog(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
