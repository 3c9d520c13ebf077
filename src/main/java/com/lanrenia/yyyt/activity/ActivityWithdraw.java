/*
 * Runs a withdrawal screen. On start it shows a loading dialog and fetches the wallet balance for
 * the stored user id, keeping it in mAllMoney and showing it as the amount hint. The user picks
 * Alipay or bank card; bank card also shows a bank-name field. The "all" button copies the balance
 * into the amount field. Submitting checks the fields in a fixed order, then posts the withdrawal
 * with the same loading dialog. On success it posts a RefreshRecordList bus event and closes once
 * the user confirms the result dialog.
 */
package com.lanrenia.yyyt.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.bean.WalletInfo;
import com.lanrenia.yyyt.request.ParamUtils;
import com.lanrenia.yyyt.request.RequestHelper;
import com.lanrenia.yyyt.request.RequestManager;
import com.lanrenia.yyyt.request.RequestObjectCallBack;
import com.lanrenia.yyyt.request.RequestStringCallBack;
import com.lanrenia.yyyt.util.BusEvent;
import com.lanrenia.yyyt.util.DialogUtils;
import com.lanrenia.yyyt.util.ResourceUtils;
import com.lanrenia.yyyt.util.SharePreUtils;
import com.lanrenia.yyyt.util.StringUtils;
import com.lanrenia.yyyt.util.ToastUtils;
import com.lanrenia.yyyt.util.ViewUtils;
import com.lanrenia.yyyt.view.LoadingDialog;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Desc 提现
 */

public class ActivityWithdraw extends BaseActivity {

    // 1 微信 2 支付宝 3 银行卡
    private static final int PLAT_WX = 1;
    private static final int PLAT_ZFB = 2;
    private static final int PLAT_BANK = 3;

    /**
     * Selection starts at Alipay, so the first switch to bank card resets the Alipay icon to
     * unchecked and checks the bank icon.
     */
    private int mPlatType = PLAT_ZFB;
    /**
     * Balance as the server sent it. It stays "0" until the fetch succeeds with a non-null bean.
     * It sets the amount hint, gates the "all" button and is the upper bound checked in
     * submitWithdraw.
     */
    private String mAllMoney = "0";

    private EditText mNameEv;
    private EditText mNumberEv;
    private EditText mMoneyEv;

    private View mBankLay;
    private EditText mBankEv;
    private ImageView mPlatZfbIv;
    private ImageView mPlatBankIv;

    private LoadingDialog mDialog;

    public static void launch(Context context) {
        Intent toIt = new Intent(context, ActivityWithdraw.class);
        context.startActivity(toIt);
    }

    @Override
    public int getContentLay() {
        return R.layout.activity_withdraw;
    }

    @Override
    public String getTitleText() {
        return "提现";
    }

    @Override
    public String getRightText() {
        return "取消";
    }

    @Override
    public void onRightClick(TextView rightTv) {
        super.onRightClick(rightTv);
        onBackPressed();
    }

    @Override
    public void initView() {
        View platAlipayLay = findViewById(R.id.acti_withdraw_plat_alipay_lay);
        View platBankLay = findViewById(R.id.acti_withdraw_plat_bank_lay);
        mPlatZfbIv = findViewById(R.id.acti_withdraw_plat_zfb_iv);
        mPlatBankIv = findViewById(R.id.acti_withdraw_plat_bank_iv);
        platBankLay.setOnClickListener(this);
        platAlipayLay.setOnClickListener(this);

        mNameEv = findViewById(R.id.acti_withdraw_name_ev);
        mNumberEv = findViewById(R.id.acti_withdraw_number_ev);
        mMoneyEv = findViewById(R.id.acti_withdraw_money_ev);
        mBankLay = findViewById(R.id.acti_withdraw_bank_lay);
        mBankEv = findViewById(R.id.acti_withdraw_bank_name_ev);

        View allCheckTv = findViewById(R.id.acti_withdraw_all_tv);
        allCheckTv.setOnClickListener(this);
        View submitTv = findViewById(R.id.acti_withdraw_submit_tv);
        submitTv.setOnClickListener(this);

        // Shown before the balance request starts; every one of the request's three callbacks
        // dismisses it, so the screen is blocked until the balance is known or the request fails.
        mDialog = new LoadingDialog(mContext);
        mDialog.show();
        getUserYue();
    }

    @Override
    public void dealOtherClick(View v) {
        int vId = v.getId();
        if (R.id.acti_withdraw_plat_alipay_lay == vId) {
            // 支付宝
            changePlatType(PLAT_ZFB);
        } else if (R.id.acti_withdraw_plat_bank_lay == vId) {
            // 银行卡
            changePlatType(PLAT_BANK);
        } else if (R.id.acti_withdraw_all_tv == vId) {
            // 全部
            if (!"".equals(mAllMoney) && !"0".equals(mAllMoney)) {
                // Reached only when a balance was loaded, meaning it is neither "" nor "0". The
                // caret moves to the end of the copied amount and the soft keyboard is hidden.
                mMoneyEv.setText(mAllMoney);
                mMoneyEv.setSelection(mMoneyEv.getText().length());
                ResourceUtils.hiddenSoft(mMoneyEv);
            }
        } else if (R.id.acti_withdraw_submit_tv == vId) {
            submitWithdraw();
        }
    }

    // 修改提现方式
    private void changePlatType(int plat) {
        // Clicking the type that is already selected does nothing. Otherwise the old type's icon
        // is unchecked before the new one is checked. PLAT_WX has no icon on this screen, so both
        // of its cases are no-ops.
        if (mPlatType != plat) {
            // 先取消现在选中的
            switch (mPlatType) {
                case PLAT_WX:
                    break;
                case PLAT_ZFB:
                    mPlatZfbIv.setImageDrawable(getResources().getDrawable(R.drawable.ic_check_normal));
                    break;
                case PLAT_BANK:
                    mPlatBankIv.setImageDrawable(getResources().getDrawable(R.drawable.ic_check_normal));
                    break;
            }

            // 选中要选中的
            switch (plat) {
                case PLAT_WX:
                    break;
                case PLAT_ZFB:
                    mPlatZfbIv.setImageDrawable(getResources().getDrawable(R.drawable.ic_check_checked));
                    break;
                case PLAT_BANK:
                    mPlatBankIv.setImageDrawable(getResources().getDrawable(R.drawable.ic_check_checked));
                    break;
            }

            // The bank-name row is shown only for bank card; its text is kept when hidden.
            ViewUtils.setViewVisible(mBankLay, PLAT_BANK == plat);
            mPlatType = plat;
        }
    }


    private void updateDisplay() {
        // Any balance that converts to zero or less is replaced with "0". The hint then reads
        // 可提现0元 and the "all" button does nothing.
        if (StringUtils.convertHerbMoneyTotal(mAllMoney) <= 0) {
            mAllMoney = "0";
        }

        mMoneyEv.setHint("可提现" + mAllMoney + "元");
    }

    // 获取用户的余额
    private void getUserYue() {
        // The wallet request needs only the user id from shared preferences.
        Map<String, String> paramMap = ParamUtils.getParamMap();
        paramMap.put("uid", SharePreUtils.getUserId());
        String tag = "getUserYue";
        RequestManager.getDataFromServer(mContext,
                RequestHelper.WALLET_INFO,
                paramMap,
                tag,
                new RequestObjectCallBack<WalletInfo>(tag, mContext, WalletInfo.class) {
                    @Override
                    public void onSuccessResult(WalletInfo bean) {
                        mDialog.dismiss();
                        // A null bean keeps the current mAllMoney, which is "0" on first load.
                        if (null != bean) {
                            mAllMoney = bean.getYue();
                        }

                        updateDisplay();
                    }

                    @Override
                    public void onErrorResult(String message) {
                        mDialog.dismiss();
                        // Errors still refresh the hint so it shows the current, usually "0",
                        // balance.
                        updateDisplay();
                    }

                    @Override
                    public void onFail(Exception e) {
                        mDialog.dismiss();
                        updateDisplay();
                    }
                }
        );
    }

    // 提交提现申请
    private void submitWithdraw() {
        // Checks run in this order: name, account number, bank name (bank card only), amount not
        // above balance, then amount not empty and at least 100. The first failure focuses its
        // field, shows a toast and returns without sending anything.
        String name = mNameEv.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            mNameEv.requestFocus();
            // Input that was only whitespace trims to empty, so the field is cleared here.
            mNameEv.setText("");
            ToastUtils.showToast(mContext, "请输入姓名");
            return;
        }

        String number = mNumberEv.getText().toString().trim();
        if (TextUtils.isEmpty(number)) {
            mNumberEv.requestFocus();
            mNumberEv.setText("");
            ToastUtils.showToast(mContext, "请输入账号");
            return;
        }

        String bankName = mBankEv.getText().toString().trim();
        // The bank name is required only for bank card, but it is read and sent as "bank" for any
        // type, even when empty.
        if (TextUtils.isEmpty(bankName) && PLAT_BANK == mPlatType) {
            mBankEv.requestFocus();
            mBankEv.setText("");
            ToastUtils.showToast(mContext, "请输入开户行");
            return;
        }

        // Unlike the other fields, the amount is not trimmed before checking or sending.
        String money = mMoneyEv.getText().toString();
        // The balance check runs before the minimum check. With a balance of "50", an input of
        // "80" gets the balance toast, while "30" passes here and then fails the minimum of 100.
        if (StringUtils.convertHerbMoneyTotal(money)
                > StringUtils.convertHerbMoneyTotal(mAllMoney)) {
            mMoneyEv.requestFocus();
            mMoneyEv.setSelection(money.length());
            ToastUtils.showToast(mContext, "可提现金额为" + mAllMoney + "元");
            return;
        }

        if (TextUtils.isEmpty(money)
                || StringUtils.convertString2Count(money) < 100) {
            mMoneyEv.requestFocus();
            mMoneyEv.setSelection(money.length());
            ToastUtils.showToast(mContext, "提现金额不能小于100");
            return;
        }

        // Reuses the dialog created in initView; each callback below dismisses it.
        mDialog.show();
        Map<String, String> paramMap = ParamUtils.getParamMap();
        paramMap.put("uid", SharePreUtils.getUserId());
        // Sent as the numeric string "2" or "3", the only types this screen can select.
        paramMap.put("type", "" + mPlatType);
        paramMap.put("money", money);
        paramMap.put("wnumber", number);
        paramMap.put("wname", name);
        paramMap.put("bank", bankName);
        paramMap.put("wtel", SharePreUtils.getUserTel());
        String tag = "submitWithdraw";
        RequestManager.getDataFromServer(mContext,
                RequestHelper.WITHDRAW_ADD,
                paramMap,
                tag,
                new RequestStringCallBack(tag, mContext) {
                    @Override
                    public void onSuccessResult(String response) {
                        mDialog.dismiss();
                        // 提交成功
                        EventBus.getDefault().post(new BusEvent.RefreshRecordList());
                        DialogUtils.showCustomViewDialog(mContext, "提交成功", "确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The screen closes only after the user taps 确定.
                                finish();
                            }
                        });
                    }

                    @Override
                    public void onErrorResult(String message) {
                        // On an error or a failed request the screen stays open with the input
                        // kept, so the user can submit again.
                        mDialog.dismiss();
                        DialogUtils.showCustomViewDialog(mContext, "提交失败");
                    }

                    @Override
                    public void onFail(Exception e) {
                        mDialog.dismiss();
                        DialogUtils.showCustomViewDialog(mContext, "提交失败，请求异常");
                    }
                });
    }
}
