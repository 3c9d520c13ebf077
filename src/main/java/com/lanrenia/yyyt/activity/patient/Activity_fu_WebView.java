/*
 * Shows the service agreement page in a WebView: initView finds the view and loadAgreement applies
 * the shared settings from BaseWebActivity, then loads the agreement path on the server's base
 * address.
 */
package com.lanrenia.yyyt.activity.patient;

import android.view.View;
import android.webkit.WebView;

import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.activity.BaseActivity;
import com.lanrenia.yyyt.activity.BaseWebActivity;
import com.lanrenia.yyyt.request.RequestHelper;

public class Activity_fu_WebView extends BaseActivity{
    private WebView webView ;
    @Override
    public int getContentLay() {
        return R.layout.activity_fuwu_webview;
    }

    @Override
    public String getTitleText() {
        return "服务协议";
    }

    @Override
    public String getRightText() {
        return null;
    }

    @Override
    public void initView() {
        webView = findViewById(R.id.webview);
        loadAgreement();
    }

    @Override
    public void dealOtherClick(View v) {

    }

    public void loadAgreement() {
        // The shared settings are applied before loadUrl so that they apply to this page.
        BaseWebActivity.initWebSettings(webView);
        webView. loadUrl(RequestHelper.BASE_IP + "/index.php/Home/Web/xieyi");
    }
}
