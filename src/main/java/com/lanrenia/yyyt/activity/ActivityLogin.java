/*
 * Login screen with two modes, password and SMS code, switched by two tab views that
 * changeLoginType restyles while showing or hiding their input fields. sendMessageCode asks the
 * server to text a code and keeps the returned code and its target number in mCode and mPhone.
 * submitLogin checks input for the current mode, and in code mode compares the typed code with
 * those two fields before any request. A returned UserInfo goes to SaveUserInfoTask, which stores
 * it on a worker thread, then opens MainActivity and finishes this screen.
 */
package com.lanrenia.yyyt.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.bean.UserInfo;
import com.lanrenia.yyyt.request.ParamUtils;
import com.lanrenia.yyyt.request.RequestHelper;
import com.lanrenia.yyyt.request.RequestManager;
import com.lanrenia.yyyt.request.RequestObjectCallBack;
import com.lanrenia.yyyt.util.AppManager;
import com.lanrenia.yyyt.util.CountDownTimerUtils;
import com.lanrenia.yyyt.util.DialogUtils;
import com.lanrenia.yyyt.util.SharePreUtils;
import com.lanrenia.yyyt.util.StringUtils;
import com.lanrenia.yyyt.util.ToastUtils;
import com.lanrenia.yyyt.view.LoadingDialog;

import java.util.Map;

public class ActivityLogin extends BaseActivity {

    private static final int LOGIN_TYPE_PASS = 0x00; // 密码方式登陆
    private static final int LOGIN_TYPE_YZM = 0x01;  // 验证码方式登陆

    private EditText mNumberEv; // 手机号
    private EditText mPassEv;   // 密码

    /**
     * Current login mode, read by changeLoginType to know which tab to reset, and by submitLogin
     * to pick the checks, URL and error text; only changeLoginType changes it.
     */
    private int mLoginType = LOGIN_TYPE_PASS;
    private EditText mCodeEv;
    private TextView mGetCodeTv;
    /**
     * Code returned by the last successful send, with mPhone the number it was sent to; both stay
     * null until then, so code-mode login is refused before any send.
     */
    private String mCode;
    private String mPhone;
    private TextView mLoginTypeYzmTv;
    private TextView mLoginTypePassTv;
    private LoadingDialog mDialog;

    private static final int REQUEST_CODE_REGISTER = 1000; // 注册界面
    /**
     * Works out to 1001; onActivityResult uses it to recognise a result from the password recovery
     * screen.
     */
    private static final int REQUEST_CODE_FIND = REQUEST_CODE_REGISTER + 1; // 找回密码界面
    private CountDownTimerUtils countDownTimerUtils;

    public static void launch(Context context) {
        Intent toIt = new Intent(context, ActivityLogin.class);
        context.startActivity(toIt);
    }

    @Override
    public int getContentLay() {
        return R.layout.activity_login;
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
        mLoginTypeYzmTv = findViewById(R.id.acti_login_type_yzm_tv);
        mLoginTypePassTv = findViewById(R.id.acti_login_type_pass_tv);
        mLoginTypePassTv.setOnClickListener(this);
        mLoginTypeYzmTv.setOnClickListener(this);

        mNumberEv = findViewById(R.id.acti_login_number_ev);
        mPassEv = findViewById(R.id.acti_login_pass_ev);

        mCodeEv = findViewById(R.id.acti_login_code_ev);
        mGetCodeTv = findViewById(R.id.acti_login_get_code_tv);
        View registerTv = findViewById(R.id.acti_login_register_tv);
        View loginTv = findViewById(R.id.acti_login_submit_tv);
        loginTv.setOnClickListener(this);

        registerTv.setOnClickListener(this);
        mGetCodeTv.setOnClickListener(this);

        mDialog = new LoadingDialog(mContext);
        // Stored user info is cleared whenever this screen is built, so only a later successful
        // login writes it again.
        SharePreUtils.clearUserInfo();
        AppManager.getAppManager().finishOtherActivity(ActivityLogin.class);
        // The timer is bound to the get-code view and started only after a send succeeds.
        countDownTimerUtils = new CountDownTimerUtils(mGetCodeTv);
    }

    @Override
    public void dealOtherClick(View v) {
        int vId = v.getId();
        if (R.id.acti_login_register_tv == vId) {// 注册
            ActivityRegister.launch(mActivity, REQUEST_CODE_REGISTER);
        } else if (R.id.acti_login_get_code_tv == vId) {// 获取验证码
            sendMessageCode();
        } else if (R.id.acti_login_type_yzm_tv == vId) {// 验证码方式登陆
            changeLoginType(LOGIN_TYPE_YZM);
        } else if (R.id.acti_login_type_pass_tv == vId) {// 密码方式登陆
            changeLoginType(LOGIN_TYPE_PASS);
        } else if (R.id.acti_login_submit_tv == vId) { // 提交登录
            submitLogin();
        }

    }

    /**
     * 切换登录方式
     *
     * @param type 登录方式
     */
    private void changeLoginType(int type) {
        // Choosing the mode already in use does nothing.
        if (mLoginType != type) {
            // First the old tab goes back to theme-colored text on a transparent background and
            // its fields are hidden, then the new tab is drawn white on its rounded background and
            // its fields shown. For example, PASS to YZM hides the password field and shows the
            // code field and its button.
            switch (mLoginType) {
                case LOGIN_TYPE_PASS:
                    mLoginTypePassTv.setTextColor(getResources().getColor(R.color.color_theme));
                    mLoginTypePassTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.drawable_trans));
                    mPassEv.setVisibility(View.GONE);
                    break;
                case LOGIN_TYPE_YZM:
                    mLoginTypeYzmTv.setTextColor(getResources().getColor(R.color.color_theme));
                    mLoginTypeYzmTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.drawable_trans));
                    mGetCodeTv.setVisibility(View.GONE);
                    mCodeEv.setVisibility(View.GONE);
                    break;
            }

            switch (type) {
                case LOGIN_TYPE_PASS:
                    mLoginTypePassTv.setTextColor(getResources().getColor(R.color.color_white));
                    mLoginTypePassTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_right_theme_bg));
                    mPassEv.setVisibility(View.VISIBLE);
                    break;
                case LOGIN_TYPE_YZM:
                    mLoginTypeYzmTv.setTextColor(getResources().getColor(R.color.color_white));
                    mLoginTypeYzmTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_left_theme_bg));
                    mGetCodeTv.setVisibility(View.VISIBLE);
                    mCodeEv.setVisibility(View.VISIBLE);
                    break;
            }
            mLoginType = type;
        }
    }

    /**
     * 发送手机验证码
     */
    private void sendMessageCode() {
        final String number = mNumberEv.getText().toString();
        // The number is checked as typed, without trimming, and on failure the cursor is put at
        // the end of the field.
        if (StringUtils.isNotRightPhone(number)) {
            ToastUtils.showToast(mContext, "请输入正确的手机号");
            mNumberEv.requestFocus();
            mNumberEv.setSelection(number.length());
            return;
        }

        Map<String, String> paramMap = ParamUtils.getParamMap();
        paramMap.put("mobile", number);
        String tag = "sendMessageCode";
        RequestManager.getDataFromServer(mContext, RequestHelper.SEND_MSG_CODE, paramMap, tag, new RequestObjectCallBack<String>(tag, mContext, String.class) {
            @Override
            public void onSuccessResult(String response) {
                mDialog.dismiss();
                ToastUtils.showToast(mContext, "发送成功");

                // Kept so submitLogin can compare the typed code and number against what the
                // server sent.
                mCode = response;
                mPhone = number;
                countDownTimerUtils.start(); // 开始倒计时
            }

            @Override
            public void onErrorResult(String errorMsg) {
                mDialog.dismiss();
                ToastUtils.showToast(mContext, "发送失败");
            }

            @Override
            public void onFail(Exception e) {
                mDialog.dismiss();
                ToastUtils.showToast(mContext, "发送失败");
            }
        });
    }

    /**
     * 提交登陆
     */
    private void submitLogin() {
        // Trimmed here; an input of spaces only counts as empty and the field is cleared.
        final String number = mNumberEv.getText().toString().trim();
        if (TextUtils.isEmpty(number)) {
            ToastUtils.showToast(mContext, "请输入账号");
            mNumberEv.setText("");
            mNumberEv.requestFocus();
            return;
        }
        // Read in both modes; in code mode it may be empty and is still passed to
        // SaveUserInfoTask.
        final String pass = mPassEv.getText().toString().trim();
        if (TextUtils.isEmpty(pass) && LOGIN_TYPE_PASS == mLoginType) {
            ToastUtils.showToast(mContext, "请输入密码");
            mPassEv.setText("");
            mPassEv.requestFocus();
            return;
        }

        String code = mCodeEv.getText().toString().trim();
        if (TextUtils.isEmpty(code) && LOGIN_TYPE_YZM == mLoginType) {
            ToastUtils.showToast(mContext, "请输入短信验证码");
            mCodeEv.setText("");
            mCodeEv.requestFocus();
            return;
        }

        // In code mode the login is refused when no code has been received, the code differs, or
        // the code matches but the number differs from mPhone. For example, a code sent to one
        // number and then typed with another number in the field fails here.
        if (LOGIN_TYPE_YZM == mLoginType && (TextUtils.isEmpty(mCode) || !code.equals(mCode) || (code.equals(mCode) && !number.equals(mPhone)))) {
            ToastUtils.showToast(mContext, "验证码有误");
            return;
        }

        mDialog.show();
        String tag = "submitLogin";
        Map<String, String> paramMap = ParamUtils.getParamMap();
        paramMap.put("tel", number);
        String url;
        // Password mode sends tel, pass and mobile set to Android to USER_LOGIN; code mode sends
        // only tel to USER_INFO_BY_TEL.
        if (mLoginType == LOGIN_TYPE_PASS) {
            paramMap.put("pass", pass);
            paramMap.put("mobile", "Android");
            url = RequestHelper.USER_LOGIN;
        } else {
            url = RequestHelper.USER_INFO_BY_TEL;
        }
        RequestManager.getDataFromServer(mContext, url,
                paramMap, tag, new RequestObjectCallBack<UserInfo>(tag, mContext, UserInfo.class) {
                    @Override
                    public void onSuccessResult(UserInfo bean) {
                        // The loading dialog stays up on success and is dismissed only in
                        // SaveUserInfoTask.onPostExecute; a null bean counts as a failure.
                        if (bean != null) {
                            // 保存登陆信息
                            new SaveUserInfoTask(number, pass).execute(bean);
                        } else {
                            mDialog.dismiss();
                            DialogUtils.showCustomViewDialog(mContext, "登录失败，请重试");
                        }
                    }

                    @Override
                    public void onErrorResult(String errorMsg) {
                        mDialog.dismiss();
                        String message;
                        // The message follows the mode at the moment the error arrives.
                        if (LOGIN_TYPE_YZM == mLoginType) {
                            message = "账号未注册或验证码错误";
                        } else {
                            message = "账号或密码错误";
                        }
                        DialogUtils.showCustomViewDialog(mContext, message);
                    }

                    @Override
                    public void onFail(Exception e) {
                        mDialog.dismiss();
                        DialogUtils.showCustomViewDialog(mContext, "登录失败，请重试");
                    }
                });
    }

    // 保存登陆信息子线程
    private class SaveUserInfoTask extends AsyncTask<UserInfo, Void, Void> {
        private String number;
        private String pass;

        public SaveUserInfoTask(String number, String pass) {
            this.number = number;
            this.pass = pass;
        }

        @Override
        protected Void doInBackground(UserInfo... userInfos) {
            // Runs on a worker thread so preference writes stay off the main thread.
            SharePreUtils.saveLoginInfo(number, pass);
            // 保存用户信息
            SharePreUtils.saveUserInfo(userInfos[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Back on the main thread, MainActivity is started before this screen is finished.
            mDialog.dismiss();
            ToastUtils.showToast(mContext, "登录成功");
            Intent toMainIt = new Intent(mContext, MainActivity.class);
            startActivity(toMainIt);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 找回密码
        if (requestCode == REQUEST_CODE_FIND) {
            // Only an OK result that carries data copies the returned phone number into the number
            // field.
            if (RESULT_OK == resultCode && data != null) {
                String phone = data.getStringExtra("phoneNumber");
                mNumberEv.setText(StringUtils.convertNull(phone));
            }
        }

    }

}
