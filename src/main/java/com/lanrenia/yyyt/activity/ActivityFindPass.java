/*
 * Resets the password for a phone number in two steps: request an SMS code, then submit that code
 * with a new password. sendMessageCode stores the server's response as mCode and the number it was
 * sent to as mPhone. submitChange checks the entered code and phone against these before sending
 * the update. After a successful update the phone number goes back to the caller as the
 * "phoneNumber" result extra, so the caller must start this screen through launch.
 */
package com.lanrenia.yyyt.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.request.ParamUtils;
import com.lanrenia.yyyt.request.RequestHelper;
import com.lanrenia.yyyt.request.RequestManager;
import com.lanrenia.yyyt.request.RequestObjectCallBack;
import com.lanrenia.yyyt.request.RequestStringCallBack;
import com.lanrenia.yyyt.util.CountDownTimerUtils;
import com.lanrenia.yyyt.util.DialogUtils;
import com.lanrenia.yyyt.util.StringUtils;
import com.lanrenia.yyyt.util.ToastUtils;
import com.lanrenia.yyyt.view.LoadingDialog;

import java.util.Map;

/**
 * 找回密码
 */
@Deprecated
public class ActivityFindPass extends BaseActivity {

    private EditText mPhoneEv;
    private EditText mCodeEv;
    private EditText mPassEv;
    /**
     * Code returned by the server on the last successful send. It stays null until a send
     * succeeds, and while it is null every submit fails the code check.
     */
    private String mCode;
    /**
     * Number that mCode was sent to. A code obtained for one number is rejected if the phone field
     * changes afterwards.
     */
    private String mPhone;
    /**
     * Runs the countdown on the get-code button. It starts only after a successful send.
     */
    private CountDownTimerUtils countDownTimerUtils;

    private LoadingDialog mDialog;

    /**
     * Uses startActivityForResult so the caller receives the phone number when the reset succeeds.
     */
    public static void launch(Activity context, int requestCode) {
        Intent toIt = new Intent(context, ActivityFindPass.class);
        context.startActivityForResult(toIt, requestCode);
    }

    @Override
    public int getContentLay() {
        return R.layout.activity_find_pass;
    }

    @Override
    public String getTitleText() {
        return "找回密码";
    }

    @Override
    public String getRightText() {
        return "";
    }

    @Override
    public void initView() {
        mPhoneEv = findViewById(R.id.acit_pass_find_phone_ev);
        mCodeEv = findViewById(R.id.acit_pass_find_code_ev);
        mPassEv = findViewById(R.id.acit_pass_find_pass_ev);
        TextView getCodeTv = findViewById(R.id.acti_pass_find_get_code_tv);
        View submitTv = findViewById(R.id.acit_pass_find_submit_tv);

        submitTv.setOnClickListener(this);
        getCodeTv.setOnClickListener(this);

        countDownTimerUtils = new CountDownTimerUtils(getCodeTv);

        mDialog = new LoadingDialog(mContext);

    }

    @Override
    public void dealOtherClick(View v) {
        int vId = v.getId();
        if (R.id.acit_pass_find_submit_tv == vId) {
            submitChange();
        } else if (R.id.acti_pass_find_get_code_tv == vId) {
            sendMessageCode();
        }
    }

    private void sendMessageCode() {
        // The number is not trimmed; validation and the request both use the raw field text.
        final String number = mPhoneEv.getText().toString();
        // On an invalid number the cursor moves to the end of the phone field so the user can
        // correct it in place.
        if (StringUtils.isNotRightPhone(number)) {
            ToastUtils.showToast(mContext, "请输入正确的手机号");
            mPhoneEv.requestFocus();
            mPhoneEv.setSelection(number.length());
        } else {
            Map<String, String> paramMap = ParamUtils.getParamMap();
            paramMap.put("mobile", number);
            final String tag = "sendMessageCode";
            RequestManager.getDataFromServer(mContext,
                    RequestHelper.SEND_MSG_CODE,
                    paramMap,
                    tag, new RequestObjectCallBack<String>(tag, mContext, String.class) {
                        @Override
                        public void onSuccessResult(String response) {
                            mDialog.dismiss();
                            ToastUtils.showToast(mContext, "发送成功");
                            // A later successful send overwrites both the code and the number, so
                            // only the most recent code is accepted.
                            mCode = response;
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
    }

    private void submitChange() {
        final String phone = mPhoneEv.getText().toString();
        if (StringUtils.isNotRightPhone(phone)) {
            ToastUtils.showToast(mContext, "请输入正确的手机号");
            mPhoneEv.requestFocus();
            mPhoneEv.setSelection(phone.length());
        } else {
            String code = mCodeEv.getText().toString();
            if (TextUtils.isEmpty(code)) {
                ToastUtils.showToast(mContext, "请输入验证码");
                mCodeEv.requestFocus();
                return;
            } else {
                // Rejects when no code has been received, when the entered code differs, or when
                // it matches but the phone field no longer equals the number it was sent to. For
                // example, a code sent to one number and then entered after editing the phone
                // field fails here.
                if (TextUtils.isEmpty(mCode) || !code.equals(mCode) || (code.equals(mCode) && !phone.equals(mPhone))) {
                    ToastUtils.showToast(mContext, "验证码有误");
                    return;
                }
            }
            // The new password is checked only for emptiness; no length or format rule applies.
            String pass = mPassEv.getText().toString();
            if (TextUtils.isEmpty(pass)) {
                ToastUtils.showToast(mContext, "请输入新密码");
                mPassEv.requestFocus();
            } else {
                mDialog.show();
                final String tag = "submitChange";
                Map<String, String> paramMap = ParamUtils.getParamMap();
                // Sent to the user-info update endpoint, with pass and tel added to the shared
                // parameters from ParamUtils.
                paramMap.put("pass", pass);
                paramMap.put("tel", phone);
                RequestManager.getDataFromServer(mContext,
                        RequestHelper.USER_INFO_UPDATE,
                        paramMap, tag, new RequestStringCallBack(tag, mContext) {
                            @Override
                            public void onSuccessResult(String response) {
                                mDialog.dismiss();
                                DialogUtils.showCustomViewDialog(mContext, "密码修改成功",
                                        "确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                // The activity finishes only when the success dialog
                                                // is confirmed. The result intent carries the phone
                                                // number so the caller can prefill it.
                                                Intent toIt = new Intent();
                                                toIt.putExtra("phoneNumber", phone);
                                                setResult(RESULT_OK, toIt);
                                                finish();
                                            }
                                        });
                            }

                            @Override
                            public void onErrorResult(String errorMsg) {
                                mDialog.dismiss();
                                DialogUtils.showCustomViewDialog(mContext,
                                        "提交失败");
                            }

                            @Override
                            public void onFail(Exception e) {
                                mDialog.dismiss();
                                DialogUtils.showCustomViewDialog(mContext,
                                        "提交失败，请求异常");
                            }
                        });
            }
        }

    }
}
