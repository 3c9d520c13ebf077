/*
 * String-result variant of the request callbacks. It uses ResultBean only to check the status code
 * and hands the untouched response body to onSuccessResult. Error messages come from getMsg, so a
 * non-string data field gives an empty message. Transport failures go to onFail after logging.
 */
package com.lanrenia.yyyt.request;

import android.content.Context;

import com.lanrenia.yyyt.util.LogUtils;
import com.lanrenia.yyyt.view.LoadingDialog;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

public abstract class RequestStringCallBack extends StringCallback {

    private LoadingDialog mDialog;
    private String tag;
    private Context mContext;

    public RequestStringCallBack(String tag, Context mContext) {
        this(null, tag, mContext);
    }

    public RequestStringCallBack(LoadingDialog mDialog, String tag, Context mContext) {
        this.mDialog = mDialog;
        this.tag = tag;
        this.mContext = mContext;
    }

    @Override
    public void onError(Call call, Exception e, int id) {
        LogUtils.showLog("RequestManage", tag + ">>>>onFail=" + e.getMessage());
        onFail(e);
    }

    @Override
    public void onResponse(String result, int id) {
        LogUtils.showLog("RequestManage", tag + ">>>>result=" + result);
        ResultBean resultBean = ParseUtils.parseObject(result, ResultBean.class);
        if (resultBean != null) {
            if (resultBean.isReturnOk()) {
                // The full raw body is passed on, not just data, so callers parse whatever part
                // they need.
                onSuccessResult(result);
            } else {
                onErrorResult(resultBean.getMsg());
            }
        } else {
            // Used when the body cannot be parsed as a ResultBean at all.
            onErrorResult("请求失败");
        }
    }

    public abstract void onSuccessResult(String result);

    public abstract void onErrorResult(String msg);

    public abstract void onFail(Exception e);
}
