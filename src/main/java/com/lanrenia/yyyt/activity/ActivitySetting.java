/*
 * Builds the settings menu and sends each row's click to its own screen. The authentication and
 * feedback rows are shown only to doctor accounts. Logging out asks for confirmation first, then
 * opens the login screen. Checking the version fetches server version info, compares its version
 * code with the installed one, and either shows an upgrade dialog that starts UpdateService or
 * reports that the app is current. A new check is refused while UpdateService is still running, so
 * one download finishes before another can start.
 */
package com.lanrenia.yyyt.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.request.RequestHelper;
import com.lanrenia.yyyt.request.RequestManager;
import com.lanrenia.yyyt.request.RequestObjectCallBack;
import com.lanrenia.yyyt.update.UpdateService;
import com.lanrenia.yyyt.update.Version;
import com.lanrenia.yyyt.util.DialogUtils;
import com.lanrenia.yyyt.util.ResourceUtils;
import com.lanrenia.yyyt.util.SharePreUtils;
import com.lanrenia.yyyt.util.StringUtils;
import com.lanrenia.yyyt.util.ToastUtils;
import com.lanrenia.yyyt.view.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

public class ActivitySetting extends BaseActivity {

    private LoadingDialog mDialog;

    public static void launch(Context context) {
        Intent toIt = new Intent(context, ActivitySetting.class);
        context.startActivity(toIt);
    }

    @Override
    public int getContentLay() {
        return R.layout.activity_setting;
    }

    @Override
    public String getTitleText() {
        return "设置";
    }

    @Override
    public String getRightText() {
        return null;
    }

    @Override
    public void initView() {
        View changePassLay = findViewById(R.id.acti_setting_pass_lay);
        View authLay = findViewById(R.id.acti_setting_auth_lay);
        View feedBackLay = findViewById(R.id.acti_setting_feed_back_lay);
        View checkVersionLay = findViewById(R.id.acti_setting_check_version_lay);
        View logoutTv = findViewById(R.id.acti_setting_logout_tv);
        View aboutTv = findViewById(R.id.acti_setting_about_lay);

        // These two rows are made visible only for doctor accounts; for any other user they keep
        // the visibility set in the layout.
        if (SharePreUtils.isUserDoctor()) {
            authLay.setVisibility(View.VISIBLE);
            feedBackLay.setVisibility(View.VISIBLE);
        }

        aboutTv.setOnClickListener(this);
        changePassLay.setOnClickListener(this);
        logoutTv.setOnClickListener(this);
        checkVersionLay.setOnClickListener(this);
        feedBackLay.setOnClickListener(this);
        // All six rows register this activity as their listener, and their clicks are told apart
        // by view id in dealOtherClick.
        authLay.setOnClickListener(this);

        mDialog = new LoadingDialog(mContext);
    }

    @Override
    public void dealOtherClick(View v) {
        int vId = v.getId();
        if (R.id.acti_setting_logout_tv == vId) {
            // Confirming dismisses the dialog and opens the login screen; cancelling only
            // dismisses it.
            DialogUtils.showCustomViewDialog(mContext, "退出登录", "退出当前账号？", "确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    ActivityLogin.launch(mContext);
                }
            }, "取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        } else if (R.id.acti_setting_feed_back_lay == vId) {
            ActivityFeedBack.launch(mContext);
        } else if (R.id.acti_setting_auth_lay == vId) {
            // Users who are not yet authenticated get the authentication form; all others get the
            // page that shows their authentication state.
            if (SharePreUtils.isUserNotAuth()) {
                ActivityAuthentication.launch(mContext);
            } else {
                ActivityAuthenticationState.launch(mContext);
            }
        } else if (R.id.acti_setting_check_version_lay == vId) {
            // Whether the service is running is checked by its full class name, built from the
            // package name plus the update service path. A running download therefore blocks a new
            // version request and only shows an in-progress toast.
            if (!ResourceUtils.isServiceWork(mContext, getPackageName() + ".update.UpdateService")) {
                checkLatestVersion();
            } else {
                ToastUtils.showToast(mContext, "任务正在进行中");
            }
        } else if (R.id.acti_setting_pass_lay == vId) {
            ActivityPassChange.launch(mContext);
        } else if (R.id.acti_setting_about_lay == vId) {
            ActivityAbout.launch(mContext);
        }
    }

    /**
     * A new dialog is built on every call, so no state carries over from an earlier upgrade
     * prompt. message is passed through convertNull before display, and content is optional.
     */
    public void showUpdateVersionDialog(String message, String content) {
        final Dialog verDialog = new Dialog(mContext, R.style.my_custom_dialog);
        View v = LayoutInflater.from(mContext).inflate(R.layout.dialog_version_update, null);
        verDialog.setContentView(v);
        TextView titleTv = v.findViewById(R.id.dialog_version_title);
        LinearLayout messageLay = v.findViewById(R.id.dialog_version_message_layout);
        TextView messageTv = v.findViewById(R.id.dialog_version_message);
        TextView okBut = v.findViewById(R.id.dialog_version_positiveButton);
        TextView cancelBut = v.findViewById(R.id.dialog_version_negativeButton);
        titleTv.setText("发现新版本");
        okBut.setText("立即升级");
        cancelBut.setText("暂不升级");
        messageTv.setText(StringUtils.convertNull(message));
        // Release notes are added as an extra 14dp TextView with 5dp padding on every side. This
        // happens only when content is non-empty, so a blank changelog adds no empty row.
        if (!TextUtils.isEmpty(content)) {
            TextView tv = new TextView(mContext);
            tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            tv.setTextColor(getResources().getColor(R.color.color_update_version_content));
            tv.setPadding(ResourceUtils.dpToPx(5), ResourceUtils.dpToPx(5), ResourceUtils.dpToPx(5), ResourceUtils.dpToPx(5));
            tv.setText(content);
            messageLay.addView(tv);
        }
        okBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verDialog.dismiss();
                Intent toUpdateIt = new Intent();
                toUpdateIt.setClass(mContext, UpdateService.class);
                // The actual download is left to UpdateService; the toast tells the user to follow
                // its progress from the notification bar.
                startService(toUpdateIt);
                ToastUtils.showToast(mContext, "从任务栏中查看下载进度！");
            }
        });
        cancelBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verDialog.dismiss();
            }
        });
        verDialog.show();
    }

    private void checkLatestVersion() {
        mDialog.show();
        // A plain empty map is used here, so this request sends no parameters of its own, unlike
        // the requests that start from ParamUtils.getParamMap.
        Map<String, String> paramMap = new HashMap<>();
        String tag = "checkLatestVersion";
        RequestManager.getDataFromServer(mContext, RequestHelper.VERSION_INFO, paramMap, tag, new RequestObjectCallBack<Version>(tag, mContext, Version.class) {
            @Override
            public void onSuccessResult(Version bean) {
                mDialog.dismiss();
                if (bean != null) {
                    boolean isNeedUpdate;
                    int curVersionCode = ResourceUtils.getVersionCode();
                    // An upgrade is offered only when the server's code is strictly greater than
                    // the installed one. For example, server 12 against installed 11 opens the
                    // dialog, while 11 against 11 shows the already-latest toast.
                    if (bean.getVersionCode() > curVersionCode) {
                        isNeedUpdate = true;
                    } else {
                        isNeedUpdate = false;
                    }

                    if (isNeedUpdate) {
                        String version = bean.getVersionName();
                        String content = bean.getVersion_content();
                        String message = "新版本" + version + "发布了";
                        showUpdateVersionDialog(message, content);
                    } else {
                        ToastUtils.showToast(mContext, "已是最新版本");
                    }
                } else {
                    // A null result is treated as a failure, so it shows the same toast as the
                    // error and exception paths. Every path dismisses the loading dialog first.
                    ToastUtils.showToast(mContext, "版本检查失败，请稍后重试");
                }
            }

            @Override
            public void onErrorResult(String error) {
                mDialog.dismiss();
                ToastUtils.showToast(mContext, "版本检查失败，请稍后重试");
            }

            @Override
            public void onFail(Exception e) {
                mDialog.dismiss();
                ToastUtils.showToast(mContext, "版本检查失败，请稍后重试");
            }
        });
    }
}
