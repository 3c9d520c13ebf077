/*
 * Loads images into ImageViews with Glide and renders QR codes with ZXing. Every URL-based load
 * first goes through convertImageUrl, so relative server paths become absolute. The load variants
 * differ only in their RequestOptions: circle, rounded corners or a placeholder. Glide ties each
 * request to the lifecycle of the ImageView's context.
 */
package com.lanrenia.yyyt.util;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lanrenia.yyyt.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 图片加载（Glide）及二维码生成
 */
public class ImageUtils {

    /**
     * 用户头像：圆形，加载中/失败显示默认图
     */
    public static void loadUser(String url, ImageView iv) {
        // The launcher icon shows both while loading and when the load fails.
        RequestOptions options = new RequestOptions().circleCrop()
                .placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher);
        Glide.with(iv.getContext()).load(convertImageUrl(url)).apply(options).into(iv);
    }

    // 圆角图片
    public static void loadRound(String url, ImageView iv) {
        // Order matters. CenterCrop fills the view first, then RoundedCorners rounds the cropped
        // result; in the other order the rounded corners would be cropped away. The 5dp radius is
        // converted to pixels by screen density.
        RequestOptions options = new RequestOptions().transforms(new CenterCrop(), new RoundedCorners(ResourceUtils.dpToPx(5)));
        Glide.with(iv.getContext()).load(convertImageUrl(url)).apply(options).into(iv);
    }

    // 圆形图片
    public static void loadCircle(String url, ImageView iv) {
        Glide.with(iv.getContext()).load(convertImageUrl(url)).apply(new RequestOptions().circleCrop()).into(iv);
    }

    public static void load(String url, ImageView iv) {
        Glide.with(iv.getContext()).load(convertImageUrl(url)).into(iv);
    }

    public static void load(String url, ImageView iv, int placeholderRes) {
        RequestOptions options = new RequestOptions().placeholder(placeholderRes).error(placeholderRes);
        Glide.with(iv.getContext()).load(convertImageUrl(url)).apply(options).into(iv);
    }

    public static void loadDrawable(int resId, ImageView iv) {
        // Resource ids skip URL conversion and go straight to Glide.
        Glide.with(iv.getContext()).load(resId).into(iv);
    }

    // 本地图片
    public static void loadFile(String path, ImageView iv) {
        // The path is used as given; a null path throws NullPointerException in the File
        // constructor.
        Glide.with(iv.getContext()).load(new File(path)).into(iv);
    }

    /**
     * 服务器返回的相对路径（如 /Uploads/x.jpg）补全为完整地址；完整地址原样返回，空值返回 ""
     */
    public static String convertImageUrl(String url) {
        // null and "" both return "" before reaching convertWebUrl, which would otherwise turn
        // them into the bare server address, BASE_IP + "/".
        return TextUtils.isEmpty(url) ? "" : StringUtils.convertWebUrl(url);
    }

    /**
     * 生成黑白二维码图片，失败返回 null
     */
    public static Bitmap createQRImage(String content, int width, int height) {
        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            // UTF-8 lets non-ASCII content such as Chinese text encode correctly.
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            // The size is read back from the matrix rather than reusing width and height, because
            // the writer can enlarge a size too small to hold the code.
            int w = matrix.getWidth();
            int h = matrix.getHeight();
            // Pixels are stored row-major, so (x, y) sits at y * w + x; with w = 200, the point
            // (3, 2) is at index 403.
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    pixels[y * w + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            return bitmap;
        } catch (Exception e) {
            // Empty content makes the writer throw IllegalArgumentException, which also ends here
            // and returns null.
            e.printStackTrace();
            return null;
        }
    }
}
