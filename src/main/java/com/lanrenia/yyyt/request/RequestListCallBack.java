/*
 * Adapts an HTTP string callback into a typed list result. The body is parsed into ResultBean,
 * then its data is re-serialised and parsed as an array of the given class. The subclass gets
 * onSuccessResult with a non-null list even when the server reports failure or sends no data. Only
 * a body that parses to null reaches onErrorResult, and transport errors reach onFail after
 * logging.
 */
package com.lanrenia.yyyt.request;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.lanrenia.yyyt.util.LogUtils;
import com.lanrenia.yyyt.view.LoadingDialog;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

public abstract class RequestListCallBack<T> extends StringCallback {

    private LoadingDialog mDialog;
    private String tag;
    private Context mContext;
    private Class<T> cla;

    public RequestListCallBack(String tag, Context mContext, Class<T> cla) {
        this(null, tag, mContext, cla);
    }

    public RequestListCallBack(LoadingDialog mDialog, String tag, Context mContext, Class<T> cla) {
        this.mDialog = mDialog;
        this.tag = tag;
        this.mContext = mContext;
        this.cla = cla;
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
                if (resultBean.getData() != null) {
                    // The data field holds whatever fastjson built for the untyped field, so it is
                    // written back to JSON and reparsed against cla to get typed items.
                    String resultData = JSON.toJSONString(resultBean.getData());
                    List<T> tList = ParseUtils.parseArray(resultData, cla);
                    onSuccessResult(tList == null ? new ArrayList<T>() : tList);
                } else {
                    onSuccessResult(new ArrayList<T>());
                }
            } else {
                // A non-OK code counts as an empty result, not an error, so the server's message
                // is dropped here.
                onSuccessResult(new ArrayList<T>());
            }
        } else {
            // Reached when parseObject yields null, for example on a body that is not valid JSON.
            onErrorResult("请求失败");
        }
    }

    public abstract void onSuccessResult(List<T> result);

    public abstract void onErrorResult(String msg);

    public abstract void onFail(Exception e);
}
