/*
 * Registers a new account by phone number after an SMS code check. It then saves the login and the
 * returned user and moves on to the profile screen and then the main screen. Getting a code is a
 * chain of two requests: a check that the number is not taken, then sending the code, which stores
 * the returned code and the phone it went to in mCode and mPhone. submitRegister checks the inputs
 * locally and posts the registration only when the typed code and phone match those stored values.
 * A successful registration runs SaveUserInfoTask, which opens ActivityUserInfo for a result, and
 * onActivityResult then launches MainActivity.
 */
package com.lanrenia.yyyt.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.activity.patient.Activity_fu_WebView;
import com.lanrenia.yyyt.bean.UserInfo;
import com.lanrenia.yyyt.request.ParamUtils;
import com.lanrenia.yyyt.request.RequestHelper;
import com.lanrenia.yyyt.request.RequestManager;
import com.lanrenia.yyyt.request.RequestObjectCallBack;
import com.lanrenia.yyyt.request.RequestStringCallBack;
import com.lanrenia.yyyt.util.CountDownTimerUtils;
import com.lanrenia.yyyt.util.DialogUtils;
import com.lanrenia.yyyt.util.SharePreUtils;
import com.lanrenia.yyyt.util.StringUtils;
import com.lanrenia.yyyt.util.ToastUtils;
import com.lanrenia.yyyt.view.LoadingDialog;

import java.util.Map;

/**
 * 介绍：注册账号页面
 */
public class ActivityRegister extends BaseActivity {

    /**
     * Started for a result so the calling screen learns when registration finishes.
     */
    public static void launch(Activity activity, int requestCode) {
        Intent toIt = new Intent(activity, ActivityRegister.class);
        activity.startActivityForResult(toIt, requestCode);
    }

    /**
     * The selected type goes to the server as "type", so a doctor account sends "2" and a normal
     * account "1"; doctor is preselected.
     */
    private static final int TYPE_NORMAL = 1;
    private static final int TYPE_DOCTOR = 2;
    private int mType = TYPE_DOCTOR;

    private TextView mTypeDoctorTv;
    private TextView mTypeNormalTv;
    private EditText mNumberEv;
    private EditText mCodeEv;
    private EditText mPassEv;
    private EditText mInviteEv;
    private TextView mGetCodeTv;
    private LoadingDialog mDialog;
    /**
     * Bound to the get-code view and started only after a code is sent successfully.
     */
    private CountDownTimerUtils countDownTimerUtils;
    private TextView agreement;
    /**
     * Code returned by the send-code request and the phone it was sent to; both stay null until a
     * send succeeds, which blocks submitting.
     */
    private String mCode;
    private String mPhone;

    @Override
    public int getContentLay() {
        return R.layout.activity_register;
    }

    @Override
    public String getTitleText() {
        return "注册账号";
    }

    @Override
    public String getRightText() {
        return null;
    }

    @Override
    public void initView() {
        mTypeDoctorTv = findViewById(R.id.acti_register_type_doctor_tv);
        mTypeNormalTv = findViewById(R.id.acti_register_type_normal_tv);
        mTypeNormalTv.setOnClickListener(this);
        mTypeDoctorTv.setOnClickListener(this);
        agreement = findViewById(R.id.agreement);
        mNumberEv = findViewById(R.id.acti_register_number_ev);
        mCodeEv = findViewById(R.id.acti_register_code_ev);
        mGetCodeTv = findViewById(R.id.acti_register_get_code_tv);
        mPassEv = findViewById(R.id.acti_register_pass_ev);
        mInviteEv = findViewById(R.id.acti_register_invite_ev);
        View submitTv = findViewById(R.id.acti_register_submit_tv);
        agreement.setOnClickListener(this);
        mGetCodeTv.setOnClickListener(this);
        submitTv.setOnClickListener(this);

        mDialog = new LoadingDialog(mContext);

        countDownTimerUtils = new CountDownTimerUtils(mGetCodeTv);
    }

    @Override
    public void dealOtherClick(View v) {
        // Click handler for the views registered in initView, chosen by view id.
        int vId = v.getId();
        if (R.id.acti_register_type_doctor_tv == vId) {
            changeLoginType(TYPE_DOCTOR);
        } else if (R.id.acti_register_type_normal_tv == vId) {
            changeLoginType(TYPE_NORMAL);
        } else if (R.id.acti_register_get_code_tv == vId) {
            checkMobile();
        } else if (R.id.acti_register_submit_tv == vId) {
            submitRegister();
        } else if (R.id.agreement == vId) {
            Intent intent = new Intent(this, Activity_fu_WebView.class);
            startActivity(intent);
        }
    }

    private void changeLoginType(int type) {
        // Clicking the tab already selected does nothing; otherwise the old tab goes back to theme
        // text on a transparent background before the new one is highlighted.
        if (mType != type) {
            switch (mType) {
                case TYPE_DOCTOR:
                    mTypeDoctorTv.setTextColor(getResources().getColor(R.color.color_theme));
                    mTypeDoctorTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.drawable_trans));
                    break;
                case TYPE_NORMAL:
                    mTypeNormalTv.setTextColor(getResources().getColor(R.color.color_theme));
                    mTypeNormalTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.drawable_trans));
                    break;
            }
            switch (type) {
                case TYPE_DOCTOR:
                    mTypeDoctorTv.setTextColor(getResources().getColor(R.color.color_white));
                    mTypeDoctorTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_left_theme_bg));
                    break;
                case TYPE_NORMAL:
                    mTypeNormalTv.setTextColor(getResources().getColor(R.color.color_white));
                    mTypeNormalTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_right_theme_bg));
                    break;
            }
            mType = type;
        }
    }

    /**
     * 检查电话号码是否有效并已被注册
     */
    private void checkMobile() {
        final String number = mNumberEv.getText().toString();
        // An invalid number is rejected here with no request made, and the cursor is moved to the
        // end of the field.
        if (StringUtils.isNotRightPhone(number)) {
            ToastUtils.showToast(mContext, "请输入正确的手机号");
            mNumberEv.requestFocus();
            mNumberEv.setSelection(number.length());
        } else {
            mDialog.show();
            Map<String, String> paramMap = ParamUtils.getParamMap();
            paramMap.put("tel", number);
            String tag = "checkMobile";
            RequestManager.getDataFromServer(mContext, RequestHelper.MOBILE_CHECK,
                    paramMap, tag, new RequestStringCallBack(tag, mContext) {
                        @Override
                        public void onSuccessResult(String response) {
                            mDialog.dismiss();
                            ToastUtils.showToast(mContext, "该手机号已被注册");
                        }

                        @Override
                        public void onErrorResult(String errorMsg) {
                            // An error from the check is taken to mean the number is free, and the
                            // loading dialog stays shown through the send-code request that
                            // follows.
                            sendMessageCode();
                        }

                        @Override
                        public void onFail(Exception e) {
                            mDialog.dismiss();
                            ToastUtils.showToast(mContext, "发送失败");
                        }
                    });
        }
    }

    /**
     * 发送信息验证码
     */
    private void sendMessageCode() {
        // The number is read from the field again rather than passed in, so an edit made during
        // the check request is what gets the code.
        final String number = mNumberEv.getText().toString();
        Map<String, String> paramMap = ParamUtils.getParamMap();
        paramMap.put("mobile", number);
        String tag = "sendMessageCode";
        RequestManager.getDataFromServer(mContext, RequestHelper.SEND_MSG_CODE,
                paramMap, tag, new RequestObjectCallBack<String>(tag, mContext, String.class) {
                    @Override
                    public void onSuccessResult(String response) {
                        mDialog.dismiss();
                        ToastUtils.showToast(mContext, "发送成功");
                        mCode = response;
                        // The phone is stored with the code so a later change to the number field
                        // makes submitting fail with the code-mismatch message.
                        mPhone = number;
                        countDownTimerUtils.start();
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
     * 注册账号
     */
    private void submitRegister() {
        // Checks run in order (phone format, non-empty code, password length, then code and phone
        // match) and only the first failure is shown.
        final String number = mNumberEv.getText().toString();
        if (StringUtils.isNotRightPhone(number)) {
            ToastUtils.showToast(mContext, "请输入正确的手机号");
            mNumberEv.requestFocus();
            mNumberEv.setSelection(number.length());
        } else {
            final String code = mCodeEv.getText().toString().trim();
            if (TextUtils.isEmpty(code)) {
                ToastUtils.showToast(mContext, "请输入短信验证码");
                mCodeEv.setText("");
                mCodeEv.requestFocus();
            } else {
                final String pass = mPassEv.getText().toString();
                // Length bounds are inclusive: 5 characters are rejected, 6 and 16 are accepted,
                // 17 is rejected.
                if (pass.length() >= 6 && pass.length() <= 16) {
                    String inviteCode = mInviteEv.getText().toString().trim();
                    // Registration proceeds only if a code was received, the trimmed input equals
                    // it, and the phone matches the one it was sent to.
                    if (!TextUtils.isEmpty(mCode) && code.equals(mCode) && number.equals(mPhone)) {
                        mDialog.show();
                        String tag = "submitRegister";
                        Map<String, String> paramMap = ParamUtils.getParamMap();
                        paramMap.put("tel", number);
                        paramMap.put("pass", pass);
                        paramMap.put("type", mType + "");
                        paramMap.put("invite", inviteCode);
                        RequestManager.getDataFromServer(mContext, RequestHelper.USER_REGISTER,
                                paramMap, tag, new RequestObjectCallBack<UserInfo>(tag, mContext, UserInfo.class) {
                                    @Override
                                    public void onSuccessResult(UserInfo bean) {
                                        mDialog.dismiss();
                                        ToastUtils.showToast(mContext, "注册成功");
                                        // Saving runs on a background thread; the activity changes
                                        // screens only after it has finished.
                                        new SaveUserInfoTask(number, pass).execute(bean);
                                    }

                                    @Override
                                    public void onErrorResult(String errorMsg) {
                                        mDialog.dismiss();
                                        DialogUtils.showCustomViewDialog(mContext, "注册失败，请重试");
                                    }

                                    @Override
                                    public void onFail(Exception e) {
                                        mDialog.dismiss();
                                        DialogUtils.showCustomViewDialog(mContext, "注册失败，请重试");
                                    }
                                });
                    }else{
                        ToastUtils.showToast(mContext, "验证码有误");
                    }
                } else {
                    ToastUtils.showToast(mContext, "密码为6~16位字符");
                    mPassEv.requestFocus();
                    mPassEv.setSelection(pass.length());
                }
            }
        }
    }

    /**
     * 保存用户信息
     */
    private class SaveUserInfoTask extends AsyncTask<UserInfo, Void, Void> {
        /**
         * Credentials are captured when the task is built, because the callback has the typed
         * values, not the server bean.
         */
        private String number;
        private String pass;

        public SaveUserInfoTask(String number, String pass) {
            this.number = number;
            this.pass = pass;
        }

        @Override
        protected Void doInBackground(UserInfo... userInfos) {
            // Writes the login pair and the first UserInfo passed to execute; execute is only
            // called with the registered bean.
            SharePreUtils.saveLoginInfo(number, pass);
            SharePreUtils.saveUserInfo(userInfos[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the main thread after saving, then opens the profile screen whose result
            // leads on to the main screen.
            mDialog.dismiss();
            ActivityUserInfo.launch(mActivity, REQUEST_CODE_INFO);
        }
    }

    //完善信息
    public static final int REQUEST_CODE_INFO = 1000;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result from the profile screen, including a cancel, launches the main screen.
        if (REQUEST_CODE_INFO == requestCode) {
            MainActivity.launch(mContext);
        }
    }
}
