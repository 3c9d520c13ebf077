/*
 * Receives the payment result from the WeChat SDK. onCreate builds the API with the app id and
 * hands the launching intent to the SDK, and onNewIntent does the same for any later intent. The
 * SDK then calls onResp, which posts the error code on the default EventBus and finishes the
 * screen.
 */
package com.lanrenia.yyyt.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanrenia.yyyt.MyApplication;
import com.lanrenia.yyyt.util.BusEvent;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;

/**
 * 微信支付结果回调页，结果通过 EventBus 交给订单支付页面
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, MyApplication.WX_APP_ID);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this new intent rather than the launching
        // one.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // errCode: 0 成功，-1 错误，-2 用户取消
        EventBus.getDefault().post(new BusEvent.EventWxResult(resp.errCode));
        finish();
    }
}
