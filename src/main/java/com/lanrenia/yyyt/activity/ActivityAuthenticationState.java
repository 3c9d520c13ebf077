/*
 * Shows the signed-in user's verification status. initView binds the views, shows a loading dialog
 * and asks the server for the user's record. The request callback passes the record to
 * updateUserInfo. If no known state combination matches, updateUserInfo sends the user to
 * ActivityAuthentication. Otherwise it fills in the status, name, ID number and up to four
 * document images. The image URLs it keeps in fields are read again by onImageClick, which opens a
 * viewer only for a non-empty URL. Every failure path ends in a dialog whose button closes this
 * screen.
 */
package com.lanrenia.yyyt.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.bean.UserInfo;
import com.lanrenia.yyyt.interfa.AutherClickListener;
import com.lanrenia.yyyt.request.ParamUtils;
import com.lanrenia.yyyt.request.RequestHelper;
import com.lanrenia.yyyt.request.RequestManager;
import com.lanrenia.yyyt.request.RequestObjectCallBack;
import com.lanrenia.yyyt.util.DialogUtils;
import com.lanrenia.yyyt.util.ImageUtils;
import com.lanrenia.yyyt.util.SharePreUtils;
import com.lanrenia.yyyt.view.AuthenticationImageView;
import com.lanrenia.yyyt.view.LoadingDialog;

import java.util.Map;

/**
 * 认证状态
 *
 */
public class ActivityAuthenticationState extends BaseActivity implements AutherClickListener {

    /**
     * Status icon and text; updateUserInfo picks which icon and message to show from two state
     * codes.
     */
    private ImageView mStateIv;
    private TextView mStateTv;
    private TextView mNameEv;
    private TextView mIDCardEv;
    /**
     * Front and back ID card image views; like the two document views below, they report taps to
     * onImageClick because this activity is registered as their listener.
     */
    private AuthenticationImageView mIDCardFgIv;
    private AuthenticationImageView mIDCardBgIv;

    private AuthenticationImageView mSeniorityIv;
    private AuthenticationImageView mPracticeIv;

    /**
     * Image URLs written by updateUserInfo and read by onImageClick. An empty string, or null
     * before the record arrives, means there is nothing to open.
     */
    private String mIDCardFgImg;
    private String mIDCardBgImg;
    private String mSeniorityImg;
    private String mPracticeImg;

    /**
     * Loading dialog; it is shown just before the user-info request and dismissed first thing in
     * each of that request's three callbacks.
     */
    private LoadingDialog mDialog;

    /**
     * Starts the screen with no extras, because everything shown comes from stored preferences and
     * the server.
     */
    public static void launch(Context context) {
        Intent toIt = new Intent(context, ActivityAuthenticationState.class);
        context.startActivity(toIt);
    }

    @Override
    public int getContentLay() {
        return R.layout.activity_authentication_state;
    }

    @Override
    public String getTitleText() {
        return "认证状态";
    }

    @Override
    public String getRightText() {
        return null;
    }

    /**
     * initView gives this button a label only when the stored user is not in the not-authenticated
     * state. Tapping it opens the verification form and finishes this screen, so pressing back
     * does not come back here.
     */
    @Override
    public void onRightClick(TextView rightTv) {
        super.onRightClick(rightTv);
        ActivityAuthentication.launch(mContext);
        finish();
    }

    @Override
    public void initView() {
        mStateIv = findViewById(R.id.acti_auther_state_iv);
        mStateTv = findViewById(R.id.acti_auther_state_tv);
        mNameEv = findViewById(R.id.acti_auther_state_name_ev);
        mIDCardEv = findViewById(R.id.acti_auther_state_idcart_ev);
        mIDCardFgIv = findViewById(R.id.acti_auther_state_idcart_fg_iv);
        mIDCardBgIv = findViewById(R.id.acti_auther_state_idcart_bg_iv);

        View doctorLay = findViewById(R.id.acti_auther_state_doctor_lay);
        mSeniorityIv = findViewById(R.id.acti_auther_state_seniority_iv);
        mPracticeIv = findViewById(R.id.acti_auther_state_practice_iv);

        mIDCardFgIv.setClickListener(this);
        mIDCardBgIv.setClickListener(this);
        mSeniorityIv.setClickListener(this);
        mPracticeIv.setClickListener(this);

        // The doctor section is made visible only for doctor accounts. For other users it keeps
        // the visibility the layout gives it.
        if (SharePreUtils.isUserDoctor()) {
            doctorLay.setVisibility(View.VISIBLE);
        }

        if (!SharePreUtils.isUserNotAuth()) {
            setRightText("重新认证");
        }

        // The request is started last, after every view and listener above exists, because its
        // callback writes to them.
        mDialog = new LoadingDialog(mContext);
        mDialog.show();
        getUserInfo();
    }

    @Override
    public void dealOtherClick(View v) {

    }

    /**
     * A null record is treated like a request failure: the dialog's button closes the screen.
     */
    private void updateUserInfo(UserInfo mUserInfo) {
        if (null == mUserInfo) {
            DialogUtils.showCustomViewDialog(mContext, "信息获取失败，请返回重试", "确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
        } else {
            boolean hasAuthed = true;

            // The two codes are tested in order, so the in-progress check wins. docState "1" with
            // card state "2" shows in progress, and so does docState "2" with card state "0".
            // Success needs both docState "2" and card state "1". Any other pair, such as both
            // null, falls through and clears hasAuthed.
            String docState = mUserInfo.getState();
            String state = mUserInfo.getCardstate();

            if ("1".equals(docState) || "0".equals(state)) {
                mStateIv.setBackgroundDrawable(getResources().getDrawable(R.drawable.state_doing));
                mStateTv.setText("审核进行中请耐心等待...");
            } else if ("3".equals(docState) || "2".equals(state)) {
                mStateIv.setBackgroundDrawable(getResources().getDrawable(R.drawable.state_fial));
                mStateTv.setText("审核未通过，点击此处重新提交...");
            } else if ("2".equals(docState) && "1".equals(state)){
                mStateIv.setBackgroundDrawable(getResources().getDrawable(R.drawable.state_success));
                mStateTv.setText("审核已通过...");
            } else {
                hasAuthed = false;
            }

            // With no recognised status the user goes straight to the verification form, and none
            // of the fields below are filled.
            if (!hasAuthed) {
                ActivityAuthentication.launch(mContext);
                finish();
            } else {
                String name = mUserInfo.getName();
                String idcart = mUserInfo.getCardid();
                mNameEv.setText(name);
                mIDCardEv.setText(idcart);

                // The card image value holds both sides joined by ";". For example, "a.jpg;b.jpg"
                // gives front a.jpg and back b.jpg. A value with no separator or with another
                // piece count, such as "a;b;c", leaves both empty. String.split drops trailing
                // empty pieces, so "a.jpg;" yields one piece and also clears both.
                String idcartImg = mUserInfo.getCardimg();
                if (TextUtils.isEmpty(idcartImg) || !idcartImg.contains(";")) {
                    mIDCardFgImg = "";
                    mIDCardBgImg = "";
                } else {
                    String[] cartImgStr = idcartImg.split(";");
                    if (2 == cartImgStr.length) {
                        mIDCardFgImg = cartImgStr[0];
                        mIDCardBgImg = cartImgStr[1];
                    } else {
                        mIDCardFgImg = "";
                        mIDCardBgImg = "";
                    }
                }

                // A view receives a URL and a drawable resource only when its URL is non-empty.
                // Otherwise the view is left untouched.
                if (!TextUtils.isEmpty(mIDCardFgImg)) {
                    mIDCardFgIv.setAuthImageUrl(mIDCardFgImg, R.drawable.ic_auth_idcard_f);
                }
                if (!TextUtils.isEmpty(mIDCardBgImg)) {
                    mIDCardBgIv.setAuthImageUrl(mIDCardBgImg, R.drawable.ic_auth_idcard_b);
                }

                // The certificate and practice photo values are each used whole as one URL, with
                // no splitting.
                mSeniorityImg = mUserInfo.getCertificate();
                if (!TextUtils.isEmpty(mSeniorityImg)) {
                    mSeniorityIv.setAuthImageUrl(mSeniorityImg, R.drawable.ic_auth_card);
                }

                mPracticeImg = mUserInfo.getCert_photo();
                if (!TextUtils.isEmpty(mPracticeImg)) {
                    mPracticeIv.setAuthImageUrl(mPracticeImg, R.drawable.ic_auth_card);
                }
            }

        }
    }

    /**
     * Fetches the record for the stored user id. Each outcome dismisses the loading dialog before
     * it acts.
     */
    private void getUserInfo() {
        String tag = "getUserInfo";

        Map<String, String> paramMap = ParamUtils.getParamMap();
        paramMap.put("uid", SharePreUtils.getUserId());

        RequestManager.getDataFromServer(mContext, RequestHelper.USER_INFO, paramMap, tag,
                new RequestObjectCallBack<UserInfo>(tag, mContext, UserInfo.class) {
                    @Override
                    public void onSuccessResult(UserInfo bean) {
                        mDialog.dismiss();
                        updateUserInfo(bean);
                    }

                    @Override
                    public void onErrorResult(String msg) {
                        mDialog.dismiss();
                        DialogUtils.showCustomViewDialog(mContext, "信息获取失败，请返回重试", "确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                    }

                    @Override
                    public void onFail(Exception e) {
                        mDialog.dismiss();
                        DialogUtils.showCustomViewDialog(mContext, "信息获取异常，请返回重试", "确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                    }
                });
    }

    @Override
    public void onTextClick(View v) {

    }

    @Override
    public void onImageClick(View v) {
        // Maps the tapped view's id to its stored URL. The URL is passed through
        // ImageUtils.convertImageUrl before MultiImgShowActivity is launched. A tap on a view
        // whose URL is empty or not yet loaded does nothing.
        int vId = v.getId();
        if (R.id.acti_auther_state_idcart_fg_iv == vId) {
            if (!TextUtils.isEmpty(mIDCardFgImg)) {
                MultiImgShowActivity.launch(mActivity, ImageUtils.convertImageUrl(mIDCardFgImg));
            }
        } else if (R.id.acti_auther_state_idcart_bg_iv == vId) {
            if (!TextUtils.isEmpty(mIDCardBgImg)) {
                MultiImgShowActivity.launch(mActivity, ImageUtils.convertImageUrl(mIDCardBgImg));
            }
        } else if (R.id.acti_auther_state_seniority_iv == vId) {
            if (!TextUtils.isEmpty(mSeniorityImg)) {
                MultiImgShowActivity.launch(mActivity, ImageUtils.convertImageUrl(mSeniorityImg));
            }
        } else if (R.id.acti_auther_state_practice_iv == vId) {
            if (!TextUtils.isEmpty(mPracticeImg)) {
                MultiImgShowActivity.launch(mActivity, ImageUtils.convertImageUrl(mPracticeImg));
            }
        }
    }
}
