/*
 * This project's small replacement for the API of com.zhy.http.okhttp (okhttputils), written from
 * the app's call sites: only the string callback that the app's request callbacks extend.
 */
package com.zhy.http.okhttp.callback;

import okhttp3.Call;

/**
 * Receives the outcome of one request as text. The app's RequestManager calls exactly one of the
 * two methods, on the main thread.
 */
public abstract class StringCallback {

    public StringCallback() {
    }

    /** The request failed: no response, an error status, or an unreadable body. */
    public abstract void onError(Call call, Exception e, int id);

    /** The whole response body. */
    public abstract void onResponse(String response, int id);
}
