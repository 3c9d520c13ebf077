/*
 * Adapts an HTTP string callback into a single typed object result. The body is parsed into
 * ResultBean. On an OK code the data is re-serialised and parsed into the target class; otherwise
 * the server's message goes to onErrorResult. Failure toasts appear only when the five-argument
 * constructor is given showToast true, since both shorter constructors pass false.
 */
package com.lanrenia.yyyt.request;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.lanrenia.yyyt.util.LogUtils;
import com.lanrenia.yyyt.util.ToastUtils;
import com.lanrenia.yyyt.view.LoadingDialog;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

public abstract class RequestObjectCallBack<T> extends StringCallback {

    private LoadingDialog mDialog;
    private String tag;
    /**
     * The default true is always overwritten, because every constructor assigns this field.
     */
    private boolean showToast = true;
    private Context mContext;
    private Class<T> cla;

    public RequestObjectCallBack(LoadingDialog mDialog, String tag, boolean showToast, Context mContext, Class<T> cla) {
        this.mDialog = mDialog;
        this.tag = tag;
        this.showToast = showToast;
        this.mContext = mContext;
        this.cla = cla;
    }

    public RequestObjectCallBack(String tag, Context mContext, Class<T> cla) {
        this(null, tag, false, mContext, cla);
    }

    public RequestObjectCallBack(LoadingDialog mDialog, String tag, Context mContext, Class<T> cla) {
        this(mDialog, tag, false, mContext, cla);
    }

    @Override
    public void onError(Call call, Exception e, int id) {
        if (showToast) {
            ToastUtils.showToast(mContext, "请求异常");
        }
        LogUtils.showLog("RequestManage", tag + ">>>>onFail=" + e.getMessage());
        onFail(e);
    }

    @Override
    public void onResponse(String result, int id) {
        LogUtils.showLog("RequestManage", tag + ">>>>result=" + result);
        ResultBean resultBean = ParseUtils.parseObject(result, ResultBean.class);
        if (resultBean != null) {
            String msg = resultBean.getMsg();
            // When data is not a string, getMsg returns empty and the raw response body becomes
            // the message, so callers still get some text.
            if (msg.isEmpty()) {
                msg = result;
            }
            if (resultBean.isReturnOk()) {
                if (resultBean.getData() != null) {
                    String resultData = JSON.toJSONString(resultBean.getData());
                    T bean = ParseUtils.parseObject(resultData, cla);
                    // bean can be null if the data does not fit cla, because parseObject catches
                    // the exception and returns null.
                    onSuccessResult(bean);
                } else {
                    // An OK response without data still counts as success and is delivered as
                    // null.
                    onSuccessResult(null);
                }
            } else {
                if (showToast) {
                    ToastUtils.showToast(mContext, msg);
                }
                onErrorResult(msg);
            }
        } else {
            // No toast here even with showToast on: a body that fails to parse yields only this
            // fixed message.
            onErrorResult("请求失败");
        }
    }

    public abstract void onSuccessResult(T result);

    public abstract void onErrorResult(String msg);

    public abstract void onFail(Exception e);
}
