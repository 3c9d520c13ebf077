/*
 * Lets the signed-in user change their password. initView binds the three input fields and the
 * submit view, and a click on submit runs submitChange, which checks the inputs locally before
 * posting the change to the server. The single LoadingDialog is shown just before the request and
 * dismissed in each of the three callbacks. A success dialog closes the screen once the user
 * confirms it. initView must run before any click, because it creates the fields and the dialog
 * that submitChange uses.
 */
package com.lanrenia.yyyt.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.request.ParamUtils;
import com.lanrenia.yyyt.request.RequestHelper;
import com.lanrenia.yyyt.request.RequestManager;
import com.lanrenia.yyyt.request.RequestObjectCallBack;
import com.lanrenia.yyyt.util.DialogUtils;
import com.lanrenia.yyyt.util.SharePreUtils;
import com.lanrenia.yyyt.util.ToastUtils;
import com.lanrenia.yyyt.view.LoadingDialog;

import java.util.Map;

/**
 * Activity修改密码
 */
public class ActivityPassChange extends BaseActivity {

    private EditText mOldPassEv;
    private EditText mNewPassEv;
    private EditText mRePassEv;
    private LoadingDialog mDialog;

    /**
     * Starts the screen with no extras, so nothing needs to be prepared by the caller.
     */
    public static void launch(Context context) {
        Intent toIt = new Intent(context, ActivityPassChange.class);
        context.startActivity(toIt);
    }

    @Override
    public int getContentLay() {
        return R.layout.activity_pass_change;
    }

    @Override
    public String getTitleText() {
        return "修改密码";
    }

    @Override
    public String getRightText() {
        // Returns null so no right-side action text is supplied to the base class.
        return null;
    }

    @Override
    public void initView() {
        mOldPassEv = findViewById(R.id.acit_pass_change_old_pass_ev);
        mNewPassEv = findViewById(R.id.acit_pass_change_new_pass_ev);
        mRePassEv = findViewById(R.id.acit_pass_change_re_pass_ev);
        View submitTv = findViewById(R.id.acit_pass_change_submit_tv);
        submitTv.setOnClickListener(this);
        // Created once here and reused for every submit, so repeated submits show and dismiss the
        // same dialog.
        mDialog = new LoadingDialog(mContext);
    }

    @Override
    public void dealOtherClick(View v) {
        // Only the submit view's id is matched here; any other id falls through with no effect.
        if (R.id.acit_pass_change_submit_tv == v.getId()) {
            submitChange();
        }
    }

    /**
     * 提交修改
     */
    private void submitChange() {
        String oldPass = mOldPassEv.getText().toString();
        // Only emptiness is checked, so a password made of spaces passes and is sent as typed.
        if (TextUtils.isEmpty(oldPass)) {
            ToastUtils.showToast(mContext, "请输入原密码");
            mOldPassEv.requestFocus();
            return;
        }

        String newPass = mNewPassEv.getText().toString();
        if (TextUtils.isEmpty(newPass)) {
            ToastUtils.showToast(mContext, "请输入新密码");
            mNewPassEv.requestFocus();
            return;
        }

        String rePass = mRePassEv.getText().toString();
        // newPass is known to be non-empty here, so an empty confirmation field also fails this
        // check.
        if (!newPass.equals(rePass)) {
            ToastUtils.showToast(mContext, "两次输入的新密码不一致");
            mRePassEv.requestFocus();
            // Puts the cursor after the existing text; for a confirmation of length 6 the cursor
            // lands at index 6.
            mRePassEv.setSelection(rePass.length());
            return;
        }

        mDialog.show();
        final String urlAddress = RequestHelper.PASS_CHANGE;
        String tag = "submitChange";
        Map<String, String> paramMap = ParamUtils.getParamMap();
        paramMap.put("uid", SharePreUtils.getUserId());
        paramMap.put("pass",oldPass);
        paramMap.put("newpass",newPass);
        // The server's repeat field gets newPass because the equality check above already
        // guarantees it matches rePass.
        paramMap.put("repeat",newPass);
        RequestManager.getDataFromServer(mContext, urlAddress, paramMap, tag,
                new RequestObjectCallBack<String>(tag, mContext, String.class) {
                    @Override
                    public void onSuccessResult(String response) {
                        // Each callback dismisses the loading dialog first, so it never stays up
                        // whatever the outcome.
                        mDialog.dismiss();
                        DialogUtils.showCustomViewDialog(mContext, "密码修改成功", "确定",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // The screen closes only after the user taps the confirm
                                        // button, not as soon as the request succeeds.
                                        finish();
                                    }
                                });
                    }

                    @Override
                    public void onErrorResult(String message) {
                        mDialog.dismiss();
                        String msg = message;
                        // Falls back to a generic failure text when the server's message is null
                        // or empty.
                        if (TextUtils.isEmpty(msg)) {
                            msg = "提交失败";
                        }
                        DialogUtils.showCustomViewDialog(mContext, msg);
                    }

                    @Override
                    public void onFail(Exception e) {
                        // Transport or parsing exceptions land here; their detail is dropped in
                        // favour of a fixed message.
                        mDialog.dismiss();
                        DialogUtils.showCustomViewDialog(mContext, "提交失败，请求异常");
                    }
                });
    }
}
