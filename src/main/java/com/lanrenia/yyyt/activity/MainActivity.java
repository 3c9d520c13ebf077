/*
 * Runs the app's main screen: three bottom-bar tabs whose fragment set depends on whether the
 * stored user is a doctor or a patient. onCreate lets the window draw under a transparent status
 * bar, and initView reads the role, sets up the bar and adds all three fragments. A tab tap goes
 * through dealOtherClick and changeOptionsType to changeFragmentShow, with mCurType as the shared
 * record of the visible tab. onResume either fetches the user info or checks for an app update,
 * and the fetch's callbacks start the update check afterwards. EventBus events can close this
 * screen or force a new user info fetch.
 */
package com.lanrenia.yyyt.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.bean.UserInfo;
import com.lanrenia.yyyt.fragment.patitent.FragmentPatIndex;
import com.lanrenia.yyyt.fragment.patitent.FragmentPatMe;
import com.lanrenia.yyyt.fragment.patitent.FragmentPatNews;
import com.lanrenia.yyyt.fragment.tab.FragmentIndex;
import com.lanrenia.yyyt.fragment.tab.FragmentMe;
import com.lanrenia.yyyt.fragment.tab.FragmentOrder;
import com.lanrenia.yyyt.request.ParamUtils;
import com.lanrenia.yyyt.request.RequestHelper;
import com.lanrenia.yyyt.request.RequestManager;
import com.lanrenia.yyyt.request.RequestObjectCallBack;
import com.lanrenia.yyyt.update.UpdateManager;
import com.lanrenia.yyyt.util.AppManager;
import com.lanrenia.yyyt.util.BusEvent;
import com.lanrenia.yyyt.util.DialogUtils;
import com.lanrenia.yyyt.util.SharePreUtils;
import com.lanrenia.yyyt.util.StatusBarUtils;
import com.lanrenia.yyyt.util.ToastUtils;

import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 主页面
 */
public class MainActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {
    /**
     * These tab indexes are the values held by mCurType and matched by the switch statements
     * below.
     */
    private static final int OP_TYPE_INDEX = 0;
    private static final int OP_TYPE_ORDER = 1;
    private static final int OP_TYPE_ME = 2;

    private ImageView mOpIndexIv, mOpOrderIv, mOpMeIv;
    private TextView mOpIndexTv, mOpOrderTv, mOpMeTv;

    private FragmentIndex mIndexFrag;
    private FragmentOrder mOrderFrag;
    private FragmentMe mMeFrag;

    private FragmentPatIndex mPatIndexFrag;
    private FragmentPatNews mPatNewsFrag;
    private FragmentPatMe mPatMeFrag;

    /**
     * Starts at OP_TYPE_INDEX to match the fragment shown first. changeOptionsType reads it to
     * reset the old tab's look before it is overwritten.
     */
    private int mCurType = OP_TYPE_INDEX;
    /**
     * Replaced in initView from stored preferences; it then decides which fragment set is built
     * and shown.
     */
    private boolean mIsDoctor = true;//默认是医生身份

    private UpdateManager mUpdateManager;
    private boolean mIsExit = false;
    /**
     * Set only on API 21+. When true, initView stops the root layout from fitting system windows,
     * and changeOptionsType skips setting the status bar colour.
     */
    private boolean mCanChangeStyle = false;//是否可以修改状态栏样式

    private static final int MSG_WHAT_EXIT = 10;
    /**
     * MSG_WHAT_EXIT ends the double back-press window started in onBackPressed.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (MSG_WHAT_EXIT == msg.what) {
                mIsExit = false;
            }
        }
    };

    public static void launch(Context context) {
        Intent toIt = new Intent(context, MainActivity.class);
        context.startActivity(toIt);
    }

    @Override
    protected boolean isUserDarkMode() {
        // Returning false makes the base class skip its status bar call and its content fitting;
        // this class does that work itself in onCreate and initView.
        return false;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Must run before super.onCreate, because that call inflates the layout and runs initView,
        // which depends on mCanChangeStyle.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            mCanChangeStyle = true;
            Window window = getWindow();
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.setStatusBarColor(Color.TRANSPARENT);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public int getContentLay() {
        return R.layout.activity_main;
    }

    @Override
    public String getTitleText() {
        // A null title gives an empty title text, and a null right text leaves the right view
        // untouched.
        return null;
    }

    @Override
    public String getRightText() {
        return null;
    }

    @Override
    public void initView() {
        // Only the fragment fields for this role are filled in; the other three stay null, and
        // changeFragmentShow picks fields by this same flag.
        mIsDoctor = SharePreUtils.isUserDoctor();

        StatusBarUtils.setLightStatusBar(mActivity, true);
        // Works because the base onCreate has already registered this screen with AppManager.
        AppManager.getAppManager().finishOtherActivity(MainActivity.class);

        // Paired with unregister in onDestroy; initView runs once per onCreate.
        EventBus.getDefault().register(this);

        if (mCanChangeStyle) {
            findViewById(R.id.acti_main_main_lay).setFitsSystemWindows(false);
        }

        View opIndexLay = findViewById(R.id.main_bot_op_index_lay);
        mOpIndexIv = findViewById(R.id.main_bot_op_index_iv);
        mOpIndexTv = findViewById(R.id.main_bot_op_index_tv);
        View opOrderLay = findViewById(R.id.main_bot_op_order_lay);
        mOpOrderIv = findViewById(R.id.main_bot_op_order_iv);
        mOpOrderTv = findViewById(R.id.main_bot_op_order_tv);
        View opMeLay = findViewById(R.id.main_bot_op_me_lay);
        mOpMeIv = findViewById(R.id.main_bot_op_me_iv);
        mOpMeTv = findViewById(R.id.main_bot_op_me_tv);

        // The middle tab is labelled "订单" (order) for doctors and "讲堂" (lecture hall) for
        // patients, and its icons follow the same choice in changeOptionsType.
        mOpOrderTv.setText(mIsDoctor ? "订单" : "讲堂");
        mOpOrderIv.setImageDrawable(getResources().getDrawable(mIsDoctor ? R.drawable.ic_bot_op_order_normal : R.drawable.ic_bot_op_hos_normal));
        opMeLay.setOnClickListener(this);
        opOrderLay.setOnClickListener(this);
        opIndexLay.setOnClickListener(this);
        if (mIsDoctor) {
            mIndexFrag = FragmentIndex.getInstance();
            mOrderFrag = FragmentOrder.getInstance();
            mMeFrag = FragmentMe.getInstance();
            // All three fragments are added once and then only shown or hidden, so each keeps its
            // state across tab switches. The first one shown matches mCurType = OP_TYPE_INDEX. The
            // first is added by replace, which drops the copies a recreated screen has restored.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.acti_main_content_lay, mIndexFrag)
                    .add(R.id.acti_main_content_lay, mOrderFrag)
                    .add(R.id.acti_main_content_lay, mMeFrag)
                    .show(mIndexFrag).hide(mOrderFrag).hide(mMeFrag).commit();
        } else {
            mPatIndexFrag = FragmentPatIndex.getInstance();
            mPatNewsFrag = FragmentPatNews.getInstance();
            mPatMeFrag = FragmentPatMe.getInstance();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.acti_main_content_lay, mPatIndexFrag)
                    .add(R.id.acti_main_content_lay, mPatNewsFrag)
                    .add(R.id.acti_main_content_lay, mPatMeFrag)
                    .show(mPatIndexFrag).hide(mPatNewsFrag).hide(mPatMeFrag).commit();
        }
    }

    @Override
    public void dealOtherClick(View v) {
        int vId = v.getId();
        if (R.id.main_bot_op_index_lay == vId) {
            changeOptionsType(OP_TYPE_INDEX);
        } else if (R.id.main_bot_op_order_lay == vId) {
            // A doctor for whom isUserNotAuthAccess is true gets a dialog and the tab stays as it
            // was; patients always switch.
            if (mIsDoctor) {
                if (SharePreUtils.isUserNotAuthAccess()) {
                    DialogUtils.showAutherTipsDialog(mContext);
                } else {
                    changeOptionsType(OP_TYPE_ORDER);
                }
            } else {
                changeOptionsType(OP_TYPE_ORDER);
            }

        } else if (R.id.main_bot_op_me_lay == vId) {
            changeOptionsType(OP_TYPE_ME);
        }
    }

    /**
     * 检测app版本更新
     */
    private void checkAppVersion() {
        // Created on first use and reused for later checks.
        if (null == mUpdateManager) {
            mUpdateManager = new UpdateManager(this, false);
        }
        mUpdateManager.checkUpdateInfo();
    }

    private void changeOptionsType(int type) {
        // Tapping the current tab does nothing. Otherwise the first switch resets the old tab to
        // its normal look and the second marks the new one. For example, going from INDEX to ME
        // sets the index icon to normal and the me icon to checked, and the light status bar
        // setting becomes false.
        if (mCurType != type) {
            switch (mCurType) {
                case OP_TYPE_INDEX:
                    mOpIndexTv.setTextColor(getResources().getColor(R.color.color_bottom_bar_tv_normal));
                    mOpIndexIv.setImageDrawable(getResources().getDrawable(R.drawable.ic_bot_op_index_normal));
                    break;
                case OP_TYPE_ORDER:
                    mOpOrderTv.setTextColor(getResources().getColor(R.color.color_bottom_bar_tv_normal));
                    mOpOrderIv.setImageDrawable(getResources().getDrawable(mIsDoctor ? R.drawable.ic_bot_op_order_normal : R.drawable.ic_bot_op_hos_normal));
                    break;
                case OP_TYPE_ME:
                    mOpMeTv.setTextColor(getResources().getColor(R.color.color_bottom_bar_tv_normal));
                    mOpMeIv.setImageDrawable(getResources().getDrawable(R.drawable.ic_bot_op_me_normal));
                    break;
            }
            switch (type) {
                case OP_TYPE_INDEX:
                    mOpIndexTv.setTextColor(getResources().getColor(R.color.color_bottom_bar_tv_checked));
                    mOpIndexIv.setImageDrawable(getResources().getDrawable(R.drawable.ic_bot_op_index_checked));
                    break;
                case OP_TYPE_ORDER:
                    mOpOrderTv.setTextColor(getResources().getColor(R.color.color_bottom_bar_tv_checked));
                    mOpOrderIv.setImageDrawable(getResources().getDrawable(mIsDoctor ? R.drawable.ic_bot_op_order_checked : R.drawable.ic_bot_op_hos_checked));
                    break;
                case OP_TYPE_ME:
                    mOpMeTv.setTextColor(getResources().getColor(R.color.color_bottom_bar_tv_checked));
                    mOpMeIv.setImageDrawable(getResources().getDrawable(R.drawable.ic_bot_op_me_checked));
                    break;
            }

            StatusBarUtils.setLightStatusBar(mActivity, OP_TYPE_ME != type);
            if (!mCanChangeStyle) {
                // Used only below API 21, where the window is not transparent: the colour is white
                // for tabs 0 and 1 and the theme colour for tab 2.
                StatusBarUtils.setStatusBarColor(mActivity, OP_TYPE_ME != type ? R.color.color_white : R.color.color_theme);
            }
            changeFragmentShow(type);
        }
    }

    private void changeFragmentShow(int type) {
        // mCurType is only updated here, after changeOptionsType has used its old value.
        mCurType = type;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Each case shows one fragment of the role's set and hides the other two, so exactly one
        // is visible.
        switch (mCurType) {
            case OP_TYPE_INDEX:
                transaction.show(mIsDoctor ? mIndexFrag : mPatIndexFrag)
                        .hide(mIsDoctor ? mOrderFrag : mPatNewsFrag)
                        .hide(mIsDoctor ? mMeFrag : mPatMeFrag).commit();
                break;
            case OP_TYPE_ORDER:
                transaction.show(mIsDoctor ? mOrderFrag : mPatNewsFrag)
                        .hide(mIsDoctor ? mIndexFrag : mPatIndexFrag)
                        .hide(mIsDoctor ? mMeFrag : mPatMeFrag).commit();

                break;
            case OP_TYPE_ME:
                transaction.show(mIsDoctor ? mMeFrag : mPatMeFrag)
                        .hide(mIsDoctor ? mIndexFrag : mPatIndexFrag)
                        .hide(mIsDoctor ? mOrderFrag : mPatNewsFrag).commit();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume. If user info is not yet checked, it is fetched and the update
        // check waits for the fetch's callback; otherwise the update check runs here if it has not
        // been done.
        if (!SharePreUtils.getUserCheckState()) {
            getUserInfo();
        } else if (!SharePreUtils.getVersionCheckState()) {
            checkAppVersion();
        }
    }

    /*获取用户信息*/
    private void getUserInfo() {
        String tag = "getUserInfo";
        Map<String, String> paramMap = ParamUtils.getParamMap();
        paramMap.put("uid", SharePreUtils.getUserId());
        RequestManager.getDataFromServer(mContext, RequestHelper.USER_INFO, paramMap, tag, new RequestObjectCallBack<UserInfo>(tag, mContext, UserInfo.class) {
            @Override
            public void onSuccessResult(UserInfo bean) {
                if (null != bean) {
                    // Setting the flag stops later resumes from fetching again. It is set only
                    // when the server returned a bean.
                    SharePreUtils.changeUserCheckState(true);
                    SharePreUtils.saveUserInfo(bean);
                    // A doctor whose stored title is empty is sent to the user info screen.
                    if (TextUtils.isEmpty(bean.getUtitle()) && mIsDoctor) {
                        ActivityUserInfo.launch(mContext);
                    }
                }
                // The update check runs only while this screen is AppManager's current activity
                // and the check is not yet done. All three outcomes repeat this test, so a server
                // error or a request failure still leads to it.
                if (AppManager.getAppManager().currentActivity() == mActivity && !SharePreUtils.getVersionCheckState()) {
                    checkAppVersion();
                }
            }

            @Override
            public void onErrorResult(String msg) {
                if (AppManager.getAppManager().currentActivity() == mActivity && !SharePreUtils.getVersionCheckState()) {
                    checkAppVersion();
                }
            }

            @Override
            public void onFail(Exception e) {
                if (AppManager.getAppManager().currentActivity() == mActivity && !SharePreUtils.getVersionCheckState()) {
                    checkAppVersion();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // A second press within 1500 ms exits the app. The delayed message clears mIsExit and
        // closes that window.
        if (!mIsExit) {
            mIsExit = true;
            if (null != mHandler) {
                // The message is delayed by 1500 ms, and handleMessage clears mIsExit when it
                // arrives.
                mHandler.sendEmptyMessageDelayed(MSG_WHAT_EXIT, 1500);
            }
            ToastUtils.showToast(mContext, "再按一次退出");
        } else {
            AppManager.getAppManager().AppExit(mContext);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (null != mHandler) {
            // Drops any pending exit message so it cannot reach a destroyed screen.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateEventBus(BusEvent.UpdateEvent ev) {
        // An update event whose isNext is false closes this screen.
        if (!ev.isNext()) {
            finish();
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshUserInfoToLocal(BusEvent.RefreshUserInfo ev) {
        // Fetches again even when the check flag is already set; a non-null result saves the info
        // and sets the flag again.
        getUserInfo();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the results to EasyPermissions, which calls the two callbacks below; both do
        // nothing here.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }
}
