/*
 * Base activity that hosts a WebView together with an overlay view for loading and error states.
 * initView applies the shared settings and installs a client that switches the overlay. It then
 * loads the URL supplied by the subclass. mIsError tracks whether the current load failed, so
 * finishing the page does not hide the error. The back key walks the WebView history before
 * closing the activity.
 */
package com.lanrenia.yyyt.activity;

import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.util.ViewUtils;
import com.lanrenia.yyyt.view.ViewWebError;

/**
 * @des: 网页基础Activity，子类给出标题和要打开的地址
 */
public abstract class BaseWebActivity extends BaseActivity {

    private WebView mWebView;
    private ViewWebError mWebErrorView;
    /**
     * Cleared at each page start and set on error; onPageFinished reads it so a failed load keeps
     * showing the error view.
     */
    private boolean mIsError = false;

    @Override
    public int getContentLay() {
        return R.layout.activity_base_web;
    }

    @Override
    public String getRightText() {
        return null;
    }

    @Override
    public void initView() {
        mWebView = findViewById(R.id.acti_base_web_wv);
        mWebErrorView = findViewById(R.id.acti_base_web_error_view);

        initWebSettings(mWebView);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Each new page load clears the previous failure.
                mIsError = false;
                mWebErrorView.showLoading();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // 加载出错时保留错误页面
                if (!mIsError) {
                    ViewUtils.setViewVisible(mWebErrorView, false);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                mIsError = true;
                mWebErrorView.showError(errorCode, description);
            }
        });
        // Retry reloads the current page; onPageStarted then switches the overlay back to loading.
        mWebErrorView.setOnReloadListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWebView.reload();
            }
        });

        // The overlay shows loading before the first request starts.
        mWebErrorView.showLoading();
        mWebView.loadUrl(loadHrefUrl());
    }

    @Override
    public void dealOtherClick(View v) {

    }

    @Override
    public void onBackPressed() {
        // 先返回网页的上一页
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 网页的通用设置（服务协议页也用）
     */
    public static void initWebSettings(WebView webView) {
        WebSettings setting = webView.getSettings();
        // JavaScript is on, zoom is off, and wide viewport with overview mode fits the page to the
        // screen width; LOAD_NO_CACHE makes each load ignore the cache.
        setting.setJavaScriptEnabled(true);
        setting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        setting.setBuiltInZoomControls(false);
        setting.setSupportZoom(false);
        setting.setLoadWithOverviewMode(true);
        setting.setUseWideViewPort(true);
        setting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // 低版本系统上移除系统默认注入的JS接口
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            webView.removeJavascriptInterface("searchBoxJavaBridge_");
            webView.removeJavascriptInterface("accessibility");
            webView.removeJavascriptInterface("accessibilityTraversal");
        }
    }

    /**
     * 要打开的网页地址
     */
    protected abstract String loadHrefUrl();
}
