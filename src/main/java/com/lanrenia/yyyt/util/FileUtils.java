/*
 * Static helpers that turn bitmaps into share thumbnails and JPEG bytes and save network images to
 * disk. They also pick a writable download directory and expose files to other apps as a Uri.
 * getDownloadPath and getFileUri work as a pair: a file placed under the download path is handed
 * out through the FileProvider authority built in getFileUri.
 */
package com.lanrenia.yyyt.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.lanrenia.yyyt.request.RequestManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * 文件、分享缩略图相关工具
 */
public class FileUtils {

    private static final int SHARE_THUMB_SIZE = 150;

    /**
     * 分享缩略图：等比缩放到 150px 以内、白底，总是返回新的 Bitmap（原图由调用者处理）
     */
    public static Bitmap getShareThumbBitmap(Bitmap bmp) {
        // The scale comes from the longer side. 600x300 gives 0.25 and a 150x75 thumbnail, and a
        // smaller 100x50 image is scaled up to 150x75.
        float scale = (float) SHARE_THUMB_SIZE / Math.max(bmp.getWidth(), bmp.getHeight());
        // The floor of 1 stops a very thin image from getting a zero side. For example, 3000x5
        // rounds to 150x0 without it, which createBitmap rejects.
        int width = Math.max(1, Math.round(bmp.getWidth() * scale));
        int height = Math.max(1, Math.round(bmp.getHeight() * scale));
        Bitmap thumb = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(thumb);
        // The white fill replaces transparent areas, which JPEG cannot store.
        canvas.drawColor(Color.WHITE);
        // A null source rect draws the whole bitmap stretched into the target, and the filter flag
        // smooths the scaling.
        canvas.drawBitmap(bmp, null, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        return thumb;
    }

    // 微信分享缩略图数据（JPEG，不超过 32K）
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Compression at quality 85 happens before recycle because a recycled bitmap cannot be
        // compressed.
        bmp.compress(Bitmap.CompressFormat.JPEG, 85, output);
        if (needRecycle) {
            bmp.recycle();
        }
        return output.toByteArray();
    }

    public static String buildTransaction(String type) {
        // Returns type followed by the current epoch milliseconds, so two calls in the same
        // millisecond give the same string.
        return type + System.currentTimeMillis();
    }

    /**
     * 下载目录（应用专属目录，不存在则创建）
     */
    public static String getDownloadPath(Context context) {
        // getExternalFilesDir returns null when external storage is unavailable; internal storage
        // is then used. The result of mkdirs is not checked.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            dir = new File(context.getFilesDir(), "download");
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * 下载网络图片保存到 dir，须在子线程调用；返回保存路径，失败返回 ""
     */
    public static String savePictureFromServer(Context context, String url, File dir) {
        Bitmap bmp = RequestManager.getHttpBitmap(url);
        if (bmp == null) {
            return "";
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The file name is the millisecond timestamp, and the image is written as JPEG at full
        // quality.
        File file = new File(dir, System.currentTimeMillis() + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } finally {
                out.close();
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 7.0 及以上通过 FileProvider（util.MyFileProvider）提供文件 Uri
     */
    public static Uri getFileUri(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority packageName + ".fileprovider" must match the provider declared in the
            // manifest. The file must also lie under a path that provider exposes, or
            // getUriForFile throws IllegalArgumentException.
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        }
        return Uri.fromFile(file);
    }
}
