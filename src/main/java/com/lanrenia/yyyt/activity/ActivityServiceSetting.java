/*
 * Shows the user's per-visit service fee and lets them change it through a small input dialog. The
 * fee label is first filled from values stored in preferences. Confirming a non-blank amount sends
 * it to the server with the user's phone number. On success the screen broadcasts a user-info
 * refresh event over EventBus and updates the label with the submitted amount. The loading dialog
 * created in initView must exist before any submission, because updateUserService shows it at
 * once.
 */
package com.lanrenia.yyyt.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.request.ParamUtils;
import com.lanrenia.yyyt.request.RequestHelper;
import com.lanrenia.yyyt.request.RequestManager;
import com.lanrenia.yyyt.request.RequestStringCallBack;
import com.lanrenia.yyyt.util.BusEvent;
import com.lanrenia.yyyt.util.DialogUtils;
import com.lanrenia.yyyt.util.ResourceUtils;
import com.lanrenia.yyyt.util.SharePreUtils;
import com.lanrenia.yyyt.util.StringUtils;
import com.lanrenia.yyyt.util.ToastUtils;
import com.lanrenia.yyyt.view.LoadingDialog;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class ActivityServiceSetting extends BaseActivity {

    /**
     * Built only on the first open and reused afterwards; mServiceMoneyEv lives inside this
     * dialog, so it is null until the dialog has been built.
     */
    private Dialog mServiceMoneyDialog;
    private TextView mServiceMoneyTv;         //服务费
    private EditText mServiceMoneyEv;         //服务费输入框

    private LoadingDialog mDialog;

    public static void launch(Context context) {
        Intent toIt = new Intent(context, ActivityServiceSetting.class);
        context.startActivity(toIt);
    }

    @Override
    public int getContentLay() {
        return R.layout.activity_service_setting;
    }

    @Override
    public String getTitleText() {
        return "服务设置";
    }

    @Override
    public String getRightText() {
        return null;
    }

    @Override
    public void initView() {
        View serviceMoneyLay = findViewById(R.id.acti_service_setting_service_money_lay);
        mServiceMoneyTv = findViewById(R.id.acti_service_setting_service_money_tv);

        serviceMoneyLay.setOnClickListener(this);

        // The stored default fee is formatted through convertHerbMoneyTotal and given a per-visit
        // suffix; updateUserService later writes the label in the same format.
        mServiceMoneyTv.setText(StringUtils.convertHerbMoneyTotal(SharePreUtils.getUserDefService()) + "元/次");

        mDialog = new LoadingDialog(mContext);
    }

    @Override
    public void dealOtherClick(View v) {
        int vId = v.getId();
        if (R.id.acti_service_setting_service_money_lay == vId) {
            showServiceMoneyDialog();
        }
    }

    private void showServiceMoneyDialog() {
        // The layout and both button listeners are set up only once; every later call skips this
        // block and just clears the input and shows the dialog again.
        if (mServiceMoneyDialog == null) {
            mServiceMoneyDialog = new Dialog(mActivity, R.style.my_custom_dialog);
            View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_change_service_money, null);
            mServiceMoneyDialog.setContentView(view);
            // The width is set after setContentView because the view was inflated with a null root
            // and gets layout params only once it is attached. For example, a 1080 px wide screen
            // gives an 810 px wide dialog.
            view.getLayoutParams().width = (int) (ResourceUtils.getScreenWidth() * 0.75f);

            mServiceMoneyEv = view.findViewById(R.id.dialog_change_service_money_ev);
            View cancelTv = view.findViewById(R.id.dialog_change_service_money_cancel_tv);
            View okTv = view.findViewById(R.id.dialog_change_service_money_ok_tv);

            cancelTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mServiceMoneyDialog.dismiss();
                }
            });

            okTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only text that is blank after trimming is rejected here; any other trimmed
                    // text is dismissed and passed on unchanged as the fee.
                    String money = mServiceMoneyEv.getText().toString().trim();
                    if (TextUtils.isEmpty(money)) {
                        ToastUtils.showToast(mContext, "请输入正确的金额");
                        mServiceMoneyEv.setText("");
                    } else {
                        mServiceMoneyDialog.dismiss();
                        // The keyboard is hidden explicitly, since dismissing the dialog alone may
                        // leave it open over the activity.
                        ResourceUtils.hiddenSoft(mServiceMoneyEv);

                        updateUserService(money);
                    }
                }
            });
        }
        // Runs on every open, so an amount typed during an earlier, cancelled attempt is not shown
        // again.
        mServiceMoneyEv.setText("");
        mServiceMoneyDialog.show();
    }


    /**
     * Sends the amount under the key clinic_fee, together with the stored phone number as tel. The
     * loading dialog stays up until one of the three callbacks dismisses it; on either failure
     * path the label keeps its old value.
     */
    private void updateUserService(final String money) {
        mDialog.show();
        Map<String, String> paramMap = ParamUtils.getParamMap();
        paramMap.put("tel", SharePreUtils.getUserTel());
        paramMap.put("clinic_fee", money);

        String tag = "updateUserInfo";
        RequestManager.getDataFromServer(mContext, RequestHelper.USER_INFO_UPDATE, paramMap, tag, new RequestStringCallBack(tag, mContext) {
            @Override
            public void onSuccessResult(String response) {
                mDialog.dismiss();
                // Screens subscribed to RefreshUserInfo can reload the user data, while this label
                // is updated straight from the submitted amount instead of being read back from
                // preferences.
                EventBus.getDefault().post(new BusEvent.RefreshUserInfo());
                mServiceMoneyTv.setText(StringUtils.convertHerbMoneyTotal(money) + "元/次");
            }

            @Override
            public void onErrorResult(String str) {
                mDialog.dismiss();
                DialogUtils.showCustomViewDialog(mContext, "提交失败，请重试");
            }

            @Override
            public void onFail(Exception e) {
                mDialog.dismiss();
                DialogUtils.showCustomViewDialog(mContext, "提交失败，请求异常");
            }
        });
    }

}
