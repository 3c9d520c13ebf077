package com.lanrenia.yyyt.activity.patient;

import android.os.Build;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.activity.BaseActivity;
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
        webView = (WebView) findViewById(R.id.webview);
        wwebview();
    }

    @Override
    public void dealOtherClick(View v) {

    }

    public void wwebview() {
        WebSettings setting = webView.getSettings();
        setting.setJavaScriptEnabled(true);
        setting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        setting.setBuiltInZoomControls(false);
        setting.setSupportZoom(false);
        setting.setLoadWithOverviewMode(true);
        setting.setUseWideViewPort(true);
        setting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // 低版本系统上移除系统默认注入的JS接口
        if(Build.VERSION.SDK_INT<=16){
            webView.removeJavascriptInterface("searchBoxJavaBridge_");
            webView.removeJavascriptInterface("accessibility");
            webView.removeJavascriptInterface("accessibilityTraversal");
        }
        webView. loadUrl(RequestHelper.BASE_IP + "/index.php/Home/Web/xieyi");
    }
}
