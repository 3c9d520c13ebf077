/*
 * Serves as the base for app screens: onCreate applies the status bar style, inflates the subclass
 * layout, adjusts window fitting, registers the screen with AppManager and then calls init. init
 * wires the optional title bar, and subclasses supply the layout, title, right text, initView and
 * handling for their own clicks. onClick routes the back view and the right text itself, and
 * passes every other click to dealOtherClick.
 */
package com.lanrenia.yyyt.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.util.AppManager;
import com.lanrenia.yyyt.util.StatusBarUtils;
import com.lanrenia.yyyt.util.ViewUtils;

/**
 * @des: 基础Activity
 */
public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener{
    public Context mContext;
    public Activity mActivity;

    private TextView mTitleTv, mRightTv;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置状态栏样式
        setStatusBar();
        setContentView(getContentLay());
        // Must follow setContentView, because process reads the first child of the content view,
        // which exists only after inflation.
        process(savedInstanceState);
        // Registration happens before init, so AppManager already holds this screen when a
        // subclass's initView runs.
        AppManager.getAppManager().addActivity(this);
        init(savedInstanceState);
    }

    /*是否绘制深色状态栏*/
    protected boolean isUserDarkMode(){
        return true;
    }
    protected void process(Bundle savedInstanceState) {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M&&isUserDarkMode()) {
            //内容适配窗口
            ViewGroup viewGroup = findViewById(android.R.id.content);
            final View childView = viewGroup.getChildAt(0);
            if(null!=childView){
                childView.setFitsSystemWindows(true);
            }
        }
    }
    /*绘制状态栏*/
    private void setStatusBar() {
        if(isUserDarkMode()){
            StatusBarUtils.setLightStatusBar(this, true);
        }
    }

    /**
     * mContext and mActivity are set first so that initView, title callbacks and goActivity can
     * use them. The title bar views are optional, and findViewById leaves them null when a layout
     * lacks them.
     */
    public void init(@Nullable Bundle savedInstanceState) {
        mContext = this;
        mActivity = this;

        View backIv = findViewById(R.id.title_bar_back_iv);
        mRightTv = findViewById(R.id.title_bar_right_tv);
        mTitleTv = findViewById(R.id.title_bar_title_tv);


        if (null != backIv) {
            backIv.setOnClickListener(this);
        }

        if (null != mRightTv) {
            mRightTv.setOnClickListener(this);
        }

        setTitleText(getTitleText());
        setRightText(getRightText());

        initView();
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        // The back view triggers the normal back handling. Because onBackPressed is overridable,
        // subclasses can change what the back view does.
        if (R.id.title_bar_back_iv == vId) {
            onBackPressed();
        } else if (R.id.title_bar_right_tv == vId) {
            onRightClick((TextView) v);
        } else {
            dealOtherClick(v);
        }
    }

    public abstract int getContentLay();

    public abstract String getTitleText();

    public abstract String getRightText();

    public abstract void initView();

    public abstract void dealOtherClick(View v);

    public void onRightClick(TextView rightTv) {

    }

    public void setTitleText(String title) {
        if (null != mTitleTv) {
            // A null or empty title clears the text rather than leaving the previous one.
            mTitleTv.setText(TextUtils.isEmpty(title) ? "" : title);
        }
    }

    public void setRightText(String rightText) {
        if (null != mRightTv) {
            // An empty value leaves the right text and its visibility unchanged, and this method
            // never hides the view; only setRightVisible can do that.
            if (!TextUtils.isEmpty(rightText)) {
                mRightTv.setText(rightText);
                ViewUtils.setViewVisible(mRightTv, true);
            }
        }
    }

    public void setRightVisible(boolean show) {
        if (null != mRightTv) {
            ViewUtils.setViewVisible(mRightTv, show);
        }
    }

    public void goActivity(Class clz) {
        // Uses mContext, so it works only after init has run.
        Intent toIt = new Intent(mContext, clz);
        startActivity(toIt);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getAppManager().finishActivity(this);
    }
}
