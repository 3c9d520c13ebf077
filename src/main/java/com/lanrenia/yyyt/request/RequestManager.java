/*
 * Static HTTP helper built on one shared OkHttpClient. Form posts and image uploads all go through
 * execute, which enqueues the call. The result or the error is posted to the main thread through
 * one Handler. Each request carries a string tag, so cancelTag can find it in the client's
 * dispatcher. A call that was cancelled before its result is delivered gets no callback.
 * getHttpBitmap is the only blocking call.
 */
package com.lanrenia.yyyt.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 网络请求入口：所有请求共用一个 OkHttpClient，回调在主线程执行
 */
public class RequestManager {

    /**
     * One client means one dispatcher, which cancelTag searches for calls with a matching tag.
     */
    private static final OkHttpClient mClient = new OkHttpClient();
    /**
     * Bound to the main looper, so every callback runs on the UI thread.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());
    private static final MediaType MEDIA_TYPE_STREAM = MediaType.parse("application/octet-stream");

    /**
     * POST 表单请求，tag 用于 cancelTag 取消
     */
    public static void getDataFromServer(Context context, String url, Map<String, String> params, String tag, StringCallback callback) {
        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.add(entry.getKey(), entry.getValue());
        }
        // The tag is stored on the request, and cancelTag matches it with equals.
        Request request = new Request.Builder().url(url).tag(tag).post(builder.build()).build();
        execute(request, callback);
    }

    /**
     * 上传单张图片，表单字段名 file
     */
    public static void uploadPictureFileToServer(Context context, String tag, File file, StringCallback callback) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // The single file is sent under the field name "file".
        builder.addFormDataPart("file", file.getName(), RequestBody.create(MEDIA_TYPE_STREAM, file));
        upload(tag, builder.build(), callback);
    }

    /**
     * 上传多张图片，表单字段名 file[0]、file[1]...
     */
    public static void uploadPictureFileToServer(Context context, String tag, List<File> files, StringCallback callback) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (int i = 0; i < files.size(); i++) {
            File file = files.get(i);
            // For example, two files are sent as file[0] and file[1].
            builder.addFormDataPart("file[" + i + "]", file.getName(), RequestBody.create(MEDIA_TYPE_STREAM, file));
        }
        upload(tag, builder.build(), callback);
    }

    private static void upload(String tag, RequestBody body, StringCallback callback) {
        // Both upload variants post to UPLOAD_IMAGE_SINGLE.
        Request request = new Request.Builder().url(RequestHelper.UPLOAD_IMAGE_SINGLE).tag(tag).post(body).build();
        execute(request, callback);
    }

    /**
     * 取消该 tag 下排队中和正在执行的请求，已取消的请求不再回调
     */
    public static void cancelTag(String tag) {
        // Queued calls are searched first, then running ones; tag must be non-null because equals
        // is called on it.
        for (Call call : mClient.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : mClient.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    /**
     * 同步下载图片，须在子线程调用；失败返回 null
     */
    public static Bitmap getHttpBitmap(String url) {
        try {
            // This blocks until the response arrives; the finally below closes the response on
            // every path.
            Response response = mClient.newCall(new Request.Builder().url(url).build()).execute();
            try {
                if (!response.isSuccessful()) {
                    return null;
                }
                // BitmapFactory.decodeStream returns null if the bytes are not a decodable image.
                return BitmapFactory.decodeStream(response.body().byteStream());
            } finally {
                response.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void execute(Request request, final StringCallback callback) {
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendError(call, e, callback);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        // A non-2xx status becomes an IOException carrying the code, for example
                        // "request failed, response code is 404".
                        sendError(call, new IOException("request failed, response code is " + response.code()), callback);
                        return;
                    }
                    sendResponse(call, response.body().string(), callback);
                } catch (IOException e) {
                    sendError(call, e, callback);
                } finally {
                    response.close();
                }
            }
        });
    }

    private static void sendError(final Call call, final Exception e, final StringCallback callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The cancel check runs on the main thread at delivery time, so cancelTag still
                // blocks a result that arrived before it but has not been delivered; the id passed
                // is always 0.
                if (!call.isCanceled()) {
                    callback.onError(call, e, 0);
                }
            }
        });
    }

    private static void sendResponse(final Call call, final String result, final StringCallback callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!call.isCanceled()) {
                    callback.onResponse(result, 0);
                }
            }
        });
    }
}
