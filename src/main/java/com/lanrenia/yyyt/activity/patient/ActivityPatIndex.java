/*
 * Main patient screen with three bottom tabs, each backed by a fragment that initView adds once
 * and that is afterwards only shown or hidden, with mCurType recording the visible one. onCreate
 * makes the status bar transparent on Lollipop and later before the base class runs, and every tab
 * change restyles the bar buttons and the status bar. Each resume fetches the user's profile while
 * the stored check flag is unset, and otherwise checks for an app update; all three profile
 * callbacks chain into that update check. Back must be pressed twice within 1.5 seconds to exit,
 * tracked by mIsExit and a delayed Handler message, and event bus subscriptions let other screens
 * close this one or ask for a profile refresh.
 */
package com.lanrenia.yyyt.activity.patient;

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
import com.lanrenia.yyyt.activity.ActivityUserInfo;
import com.lanrenia.yyyt.activity.BaseActivity;
import com.lanrenia.yyyt.bean.UserInfo;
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
import com.lanrenia.yyyt.util.SharePreUtils;
import com.lanrenia.yyyt.util.StatusBarUtils;
import com.lanrenia.yyyt.util.ToastUtils;

import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.EasyPermissions;

public class ActivityPatIndex extends BaseActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * Message posted 1500 ms after a first back press; when handled, it resets mIsExit so a later
     * single press does not exit.
     */
    private static final int MSG_WHAT_EXIT = 10;

    /**
     * Set only in onCreate on API 21+. When true, content is drawn under a transparent status bar,
     * so initView drops fitsSystemWindows and changeOptionsType does not set a solid status bar
     * colour.
     */
    private boolean mCanChangeStyle;

    /**
     * Tab ids stored in mCurType; the order tab's button uses the "news" view ids.
     */
    private static final int OP_TYPE_INDEX = 0;
    private static final int OP_TYPE_ORDER = 1;
    private static final int OP_TYPE_ME = 2;

    /**
     * Starts at the index tab to match the fragment initView shows first; changeOptionsType reads
     * it to know which button to reset.
     */
    private int mCurType = OP_TYPE_INDEX;

    private ImageView mOpIndexIv;
    private TextView mOpIndexTv;
    /**
     * Views of the middle (order) tab button, named after its "news" layout ids.
     */
    private ImageView mOpNewsIv;
    private TextView mOpNewsTv;
    private ImageView mOpMeIv;
    private TextView mOpMeTv;

    /**
     * Created on the first checkAppVersion call and reused for later checks.
     */
    private UpdateManager mUpdateManager;

    /**
     * Each fragment is created once and kept, so switching tabs only toggles visibility and the
     * fragments keep their state.
     */
    private FragmentIndex mIndexFrag;
    private FragmentOrder mOrderFrag;
    private FragmentMe mMeFrag;

    /**
     * True during the 1.5-second window after a first back press.
     */
    private boolean mIsExit = false;

    @Override
    protected boolean isUserDarkMode() {
        // Returns false to the base class; the status bar icon colour is set through
        // StatusBarUtils in initView and on each tab change.
        return false;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // 修改系统状态栏，使背景可以延伸至状态栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mCanChangeStyle = true;
            Window window = getWindow();
            // LAYOUT_STABLE with LAYOUT_FULLSCREEN lets the layout extend behind the status bar,
            // and the transparent colour lets the content show through.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        super.onCreate(savedInstanceState);
    }

    public static void launch(Context context) {
        Intent toIt = new Intent(context, ActivityPatIndex.class);
        context.startActivity(toIt);
    }


    @Override
    public int getContentLay() {
        return R.layout.activity_pat_index;
    }

    @Override
    public String getTitleText() {
        return null;
    }

    @Override
    public String getRightText() {
        return null;
    }

    @Override
    public void initView() {
        // Dark status bar icons suit the index tab that opens first; changeOptionsType turns them
        // off only for the Me tab.
        StatusBarUtils.setLightStatusBar(mActivity, true);
        AppManager.getAppManager().finishOtherActivity(ActivityPatIndex.class);

        // Unregistered in onDestroy; the two @Subscribe methods receive events only between the
        // two calls.
        EventBus.getDefault().register(this);

        // 取消根布局的fitsSystemWindows，使内容延伸至状态栏下方
        if (mCanChangeStyle) {
            // Needed only when the status bar is transparent, so the root layout does not pad
            // itself below the bar.
            findViewById(R.id.acti_main_main_lay).setFitsSystemWindows(false);
        }

        View opIndexLay = findViewById(R.id.main_bot_op_index_lay);
        mOpIndexIv = findViewById(R.id.main_bot_op_index_iv);
        mOpIndexTv = findViewById(R.id.main_bot_op_index_tv);
        View opOrderLay = findViewById(R.id.main_bot_op_news_lay);
        mOpNewsIv = findViewById(R.id.main_bot_op_news_iv);
        mOpNewsTv = findViewById(R.id.main_bot_op_news_tv);
        View opMeLay = findViewById(R.id.main_bot_op_me_lay);
        mOpMeIv = findViewById(R.id.main_bot_op_me_iv);
        mOpMeTv = findViewById(R.id.main_bot_op_me_tv);
        // The activity is the listener for all three buttons; dealOtherClick maps their layout ids
        // to tab types.
        opMeLay.setOnClickListener(this);
        opOrderLay.setOnClickListener(this);
        opIndexLay.setOnClickListener(this);

        // 初始化三个Fragment，并添加至Activity，隐藏其余两个Fragment
        mIndexFrag = FragmentIndex.getInstance();
        mOrderFrag = FragmentOrder.getInstance();
        mMeFrag = FragmentMe.getInstance();
        getSupportFragmentManager().
                beginTransaction().
                replace(R.id.acti_main_content_lay, mIndexFrag).
                add(R.id.acti_main_content_lay, mOrderFrag).
                add(R.id.acti_main_content_lay, mMeFrag).
                show(mIndexFrag).
                hide(mOrderFrag).
                hide(mMeFrag).
                commit();
    }

    @Override
    public void dealOtherClick(View v) {
        // The middle button's "news" id selects the order tab.
        int vId = v.getId();
        if (R.id.main_bot_op_index_lay == vId) {
            changeOptionsType(OP_TYPE_INDEX);
        } else if (R.id.main_bot_op_news_lay == vId) {
            changeOptionsType(OP_TYPE_ORDER);
        } else if (R.id.main_bot_op_me_lay == vId) {
            changeOptionsType(OP_TYPE_ME);
        }
    }

    /******************************* 版本更新信息查询 **********************************/

    private void checkAppVersion() {
        if (null == mUpdateManager) {
            mUpdateManager = new UpdateManager(ActivityPatIndex.this, false);
        }
        mUpdateManager.checkUpdateInfo();
    }


    /******************************* 底部三个点击切换控件的切换 **********************************/

    private void changeOptionsType(int type) {
        // Tapping the tab that is already selected does nothing.
        if (mCurType != type) {
            // 切换点击控件UI显示转换
            switch (mCurType) {
                case OP_TYPE_INDEX:
                    mOpIndexTv.setTextColor(getResources().getColor(R.color.color_bottom_bar_tv_normal));
                    mOpIndexIv.setImageDrawable(getResources().getDrawable(R.drawable.ic_bot_op_index_normal));
                    break;
                case OP_TYPE_ORDER:
                    mOpNewsTv.setTextColor(getResources().getColor(R.color.color_bottom_bar_tv_normal));
                    mOpNewsIv.setImageDrawable(getResources().getDrawable(R.drawable.ic_bot_op_order_normal));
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
                    mOpNewsTv.setTextColor(getResources().getColor(R.color.color_bottom_bar_tv_checked));
                    mOpNewsIv.setImageDrawable(getResources().getDrawable(R.drawable.ic_bot_op_order_checked));
                    break;
                case OP_TYPE_ME:
                    mOpMeTv.setTextColor(getResources().getColor(R.color.color_bottom_bar_tv_checked));
                    mOpMeIv.setImageDrawable(getResources().getDrawable(R.drawable.ic_bot_op_me_checked));
                    break;
            }

            // 修改系统状态栏的颜色
            StatusBarUtils.setLightStatusBar(mActivity, OP_TYPE_ME != type);
            // Without a transparent bar, a solid colour is set instead: the theme colour for Me
            // and white for the other tabs.
            if (!mCanChangeStyle) {
                StatusBarUtils.setStatusBarColor(mActivity, OP_TYPE_ME == type ? R.color.color_theme
                        : R.color.color_white);
            }
            // Must run after both switches, because it overwrites mCurType with the new tab.
            changeFragmentShow(type);
        }
    }

    /**
     * Sets mCurType and, in one transaction, shows the chosen fragment and hides the other two.
     */
    private void changeFragmentShow(int type) {
        mCurType = type;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        switch (mCurType) {
            case OP_TYPE_INDEX:
                transaction.
                        show(mIndexFrag).
                        hide(mOrderFrag).
                        hide(mMeFrag).
                        commit();
                break;
            case OP_TYPE_ORDER:
                transaction.
                        show(mOrderFrag).
                        hide(mIndexFrag).
                        hide(mMeFrag).
                        commit();
                break;
            case OP_TYPE_ME:
                transaction.
                        show(mMeFrag).
                        hide(mIndexFrag).
                        hide(mOrderFrag).
                        commit();
                break;
        }
    }

    /************************ 根据当前用户的注册验证信息,保存用户基本信息类 ****************************/

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning from another screen retries until the relevant flag
        // is set in SharePreUtils.
        if (!SharePreUtils.getUserCheckState()) { // 用户信息尚未校验时先获取用户信息，否则检查版本更新
            getUserInfo();
        } else if (!SharePreUtils.getVersionCheckState()) {
            // Reached only once the user check is done; before that, getUserInfo's callbacks run
            // the version check.
            checkAppVersion();
        }
    }

    /*******************
     * [根据用户id获取用户信息，更新本地用户验证状态，并保存服务器返回的用户信息]
     *************/
    private void getUserInfo() {
        final String tag = "getUserInfo";
        Map<String, String> paramMap = ParamUtils.getParamMap();
        // The logged-in user's stored id selects whose profile is fetched.
        paramMap.put("uid", SharePreUtils.getUserId());
        RequestManager.getDataFromServer(mContext, RequestHelper.USER_INFO, paramMap, tag,
                new RequestObjectCallBack<UserInfo>(tag, mContext, UserInfo.class) {
                    @Override
                    public void onSuccessResult(UserInfo bean) {
                        // A null bean leaves the check flag unset, so the next onResume fetches
                        // again.
                        if (null != bean) {
                            SharePreUtils.changeUserCheckState(true);
                            SharePreUtils.saveUserInfo(bean);
                            // An empty utitle opens ActivityUserInfo so the user can complete the
                            // profile.
                            if (TextUtils.isEmpty(bean.getUtitle())) {
                                ActivityUserInfo.launch(mContext);
                            }
                        }
                        // The update check runs only while this activity is AppManager's current
                        // one; when skipped, the next onResume here runs it because the version
                        // flag is still unset.
                        if (AppManager.getAppManager().currentActivity() == mActivity
                                && !SharePreUtils.getVersionCheckState()) {
                            checkAppVersion();
                        }
                    }

                    @Override
                    public void onErrorResult(String errorMsg) {
                        // A server error still moves on to the update check; the user flag stays
                        // unset, so the profile is requested again on the next resume.
                        if (AppManager.getAppManager().currentActivity() == mActivity
                                && !SharePreUtils.getVersionCheckState()) {
                            checkAppVersion();
                        }

                    }

                    @Override
                    public void onFail(Exception e) {
                        // Same handling for a request exception as for a server error.
                        if (AppManager.getAppManager().currentActivity() == mActivity
                                && !SharePreUtils
                                .getVersionCheckState()) {
                            checkAppVersion();
                        }
                    }
                });
    }

    /**************************** 双击back键退出应用 ******************************/

    @Override
    public void onBackPressed() {
        // First press arms mIsExit, schedules its reset 1500 ms later and shows a hint; a second
        // press inside that window calls AppExit.
        if (!mIsExit) {
            mIsExit = true;
            if (null != mHandler) {
                mHandler.sendEmptyMessageDelayed(MSG_WHAT_EXIT, 1500);
            }
            ToastUtils.showToast(mContext, "再按一次退出");
        } else {
            AppManager.getAppManager().AppExit(mContext);
        }
    }

    /**
     * Built with the looper of the thread that constructs the activity, the main thread, so
     * handleMessage runs there alongside onBackPressed.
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


    /*********************** Destroy Activity ****************************/

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Drops a pending exit-reset message so it is not delivered after the activity is
        // destroyed.
        if (null != mHandler)
            mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * An UpdateEvent whose isNext() is false closes this screen; delivered on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateEventBus(BusEvent.UpdateEvent ev) {
        if (!ev.isNext()) {
            finish();
        }
    }

    /**
     * Refetches the profile; on success the check flag and saved info are updated again, and the
     * update check may follow.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshUserInfoToLocal(BusEvent.RefreshUserInfo ev) {
        getUserInfo();
    }

    /****************** 权限请求结果处理 ******************/

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the raw result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

}
