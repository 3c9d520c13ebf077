/*
 * Launch screen that decides where the app opens. It closes itself when it is not the task root.
 * On API 23 and later it asks for runtime permissions and carries on whatever the result. After a
 * one-second delay it goes to the main screen when a user id is stored. Otherwise it tries to log
 * in with a saved number and password, and falls back to the login screen when either is missing
 * or the login does not return a user. Back presses are ignored throughout.
 */
package com.lanrenia.yyyt.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.bean.UserInfo;
import com.lanrenia.yyyt.request.ParamUtils;
import com.lanrenia.yyyt.request.RequestHelper;
import com.lanrenia.yyyt.request.RequestManager;
import com.lanrenia.yyyt.request.RequestObjectCallBack;
import com.lanrenia.yyyt.util.SharePreUtils;
import com.lanrenia.yyyt.util.ToastUtils;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ActvityWelcome extends BaseActivity {

    private String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS};
    /**
     * onRequestPermissionsResult uses this code to pick out the result of the request made in
     * initView.
     */
    private static final int PERMISSION_CODE_ALL = 1;

    @Override
    public int getContentLay() {
        return R.layout.activity_welcome;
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
        // A false isTaskRoot means other activities already sit below this one in the task, so
        // finishing returns the user to them instead of starting the app again.
        if (!isTaskRoot()) {
            finish();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CALL_PHONE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.CAMERA,
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.READ_PHONE_STATE}, PERMISSION_CODE_ALL);
            } else {
                // Below API 23 the permissions are granted at install time, so the flow goes
                // straight on.
                toMain();
            }
        }
    }

    private void toMain() {
        // java.util.Timer runs the task on its own background thread after 1000 ms. Cancelling the
        // timer inside the task ends that thread after its single run.
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            public void run() {
                postData();
                timer.cancel();
            }
        };
        timer.schedule(task, 1000);
    }

    @Override
    public void dealOtherClick(View v) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (PERMISSION_CODE_ALL == requestCode) {
            boolean hasAll = true;
            // An empty result array, as when the request is cancelled, skips this loop and so
            // counts as all granted.
            for (int grant : grantResults) {
                if (grant != PackageManager.PERMISSION_GRANTED) {
                    hasAll = false;
                    break;
                }
            }
            if (!hasAll) {
                ToastUtils.showToast(mContext, "禁止了部分权限，可能导致某些功能不可用");
            }
            // The flow continues even when permissions are denied; the toast only warns the user.
            toMain();
        }
    }

    /**
     * Left empty so the user cannot leave this screen while the delayed routing is pending.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * 自动登录，请求服务器
     */
    private void postData() {
        // An empty stored user id means no one is logged in.
        if ("".equals(SharePreUtils.getUserId())) {
            //未登录，有保存的账号密码则自动登录，否则跳转到登录页面
            String loginNum = SharePreUtils.getLoginNum();
            String loginPass = SharePreUtils.getLoginPass();
            if ("".equals(loginNum) || "".equals(loginPass)) {
                ActivityLogin.launch(mContext);
                finish();
            } else {
                final String tag = "submitLogin";
                Map<String, String> paramMap = ParamUtils.getParamMap();
                paramMap.put("tel", loginNum);
                paramMap.put("pass", loginPass);
                paramMap.put("mobile", "Android");
                RequestManager.getDataFromServer(mContext, RequestHelper.USER_LOGIN, paramMap,
                        tag, new RequestObjectCallBack<UserInfo>(tag, mContext, UserInfo.class) {
                            @Override
                            public void onSuccessResult(UserInfo bean) {
                                // A successful response with no user still goes to the login
                                // screen.
                                if (bean != null) {
                                    SharePreUtils.saveUserInfo(bean);
                                    Intent toMainIt = new Intent(mContext, MainActivity.class);
                                    startActivity(toMainIt);
                                    finish();
                                } else {
                                    ActivityLogin.launch(mContext);
                                    finish();
                                }
                            }

                            @Override
                            public void onErrorResult(String str) {
                                // Both a server error and a failed request send the user to the
                                // login screen instead of retrying.
                                ActivityLogin.launch(mContext);
                                finish();
                            }

                            @Override
                            public void onFail(Exception e) {
                                ActivityLogin.launch(mContext);
                                finish();
                            }
                        });
            }
        } else {
            Intent toMainIt = new Intent(mContext, MainActivity.class);
            startActivity(toMainIt);
            finish();
        }

    }
}
