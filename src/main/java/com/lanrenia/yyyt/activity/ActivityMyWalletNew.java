/*
 * Wallet screen that fetches the user's balance, today's reward and total reward and shows them in
 * three text views, above two record lists in one container switched by a pair of tabs. Both list
 * fragments are added once and only shown or hidden, and mCurType tracks the visible one. The
 * activity registers with EventBus in initView and unregisters in onDestroy, and a
 * RefreshRecordList event fetches the figures again. Any failed fetch shows a dialog that closes
 * the screen once confirmed.
 */
package com.lanrenia.yyyt.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.bean.WalletInfo;
import com.lanrenia.yyyt.fragment.FragmentRecordList;
import com.lanrenia.yyyt.request.ParamUtils;
import com.lanrenia.yyyt.request.RequestHelper;
import com.lanrenia.yyyt.request.RequestManager;
import com.lanrenia.yyyt.request.RequestObjectCallBack;
import com.lanrenia.yyyt.util.BusEvent;
import com.lanrenia.yyyt.util.DialogUtils;
import com.lanrenia.yyyt.util.SharePreUtils;
import com.lanrenia.yyyt.util.StatusBarUtils;
import com.lanrenia.yyyt.view.LoadingDialog;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ActivityMyWalletNew extends BaseActivity {

    private TextView mYueTv;
    private TextView mTodayTv;
    private TextView mTotalTv;

    /**
     * Tab ids; mCurType holds one of them and starts on the wallet list.
     */
    private static final int OP_TYPE_WALLET = 0x00;
    private static final int OP_TYPE_WITHDRAW = 0x01;

    private FragmentRecordList mWalletFrag;
    private FragmentRecordList mWithdrawFrag;

    private int mCurType = OP_TYPE_WALLET;
    private View mNavWalletDv;
    private View mNavWithdrawDv;
    private LoadingDialog mDialog;

    public static void launch(Context context) {
        Intent toIt = new Intent(context, ActivityMyWalletNew.class);
        context.startActivity(toIt);
    }

    @Override
    public int getContentLay() {
        return R.layout.activity_my_wallet_new;
    }

    @Override
    public String getTitleText() {
        return "我的钱包";
    }

    @Override
    public String getRightText() {
        return null;
    }

    @Override
    public void initView() {
        // Paired with the unregister in onDestroy so the bus never keeps a finished activity.
        EventBus.getDefault().register(this);
        StatusBarUtils.setLightStatusBar(mActivity, false);
        StatusBarUtils.setStatusBarColor(mActivity, R.color.color_theme);
        mYueTv = findViewById(R.id.acti_my_wallet_yue_tv);
        mTodayTv = findViewById(R.id.acti_my_wallet_today_tv);
        mTotalTv = findViewById(R.id.acti_my_wallet_total_tv);

        View withdrawTv = findViewById(R.id.acti_my_wallet_withdraw_tv);
        withdrawTv.setOnClickListener(this);

        View navWalletLay = findViewById(R.id.acti_my_wallet_wallet_lay);
        mNavWalletDv = findViewById(R.id.acti_my_wallet_wallet_dv);

        View navWithdrawLay = findViewById(R.id.acti_my_wallet_withdraw_lay);
        mNavWithdrawDv = findViewById(R.id.acti_my_wallet_withdraw_dv);

        navWithdrawLay.setOnClickListener(this);
        navWalletLay.setOnClickListener(this);

        // 添加列表fragment
        mWalletFrag = FragmentRecordList.getInstance(false);
        // Same fragment class for both lists, told apart by the flag: false for the wallet list,
        // true for the withdrawal list.
        mWithdrawFrag = FragmentRecordList.getInstance(true);

        // replace empties the container and puts in the wallet list, add places the withdrawal
        // list in the same container, and show and hide leave only the wallet list visible,
        // matching the initial mCurType.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.acti_my_wallet_content_lay, mWalletFrag)
                .add(R.id.acti_my_wallet_content_lay, mWithdrawFrag)
                .show(mWalletFrag)
                .hide(mWithdrawFrag)
                .commit();
        mDialog = new LoadingDialog(mContext);
        // Shown only for this first fetch; every callback of getUserYue dismisses it.
        mDialog.show();
        getUserYue();
    }

    @Override
    public void dealOtherClick(View v) {
        int vId = v.getId();
        if (R.id.acti_my_wallet_withdraw_tv == vId) {// 提现
            ActivityWithdraw.launch(mContext);
        } else if (R.id.acti_my_wallet_wallet_lay == vId) { // 钱包操作记录
            changeOptionsType(OP_TYPE_WALLET);
        } else if (R.id.acti_my_wallet_withdraw_lay == vId) { // 提现操作记录
            changeOptionsType(OP_TYPE_WITHDRAW);
        }
    }

    /**
     * 切换列表类型
     *
     * @param type 列表类型
     */
    private void changeOptionsType(int type) {
        // Choosing the tab already shown does nothing.
        if (mCurType != type) {
            // The old tab's indicator is made INVISIBLE rather than GONE, so it keeps its space
            // and the tab bar does not shift.
            switch (mCurType) {
                case OP_TYPE_WALLET:
                    mNavWalletDv.setVisibility(View.INVISIBLE);
                    break;

                case OP_TYPE_WITHDRAW:
                    mNavWithdrawDv.setVisibility(View.INVISIBLE);
                    break;
            }

            switch (type) {
                case OP_TYPE_WALLET:
                    mNavWalletDv.setVisibility(View.VISIBLE);
                    break;
                case OP_TYPE_WITHDRAW:
                    mNavWithdrawDv.setVisibility(View.VISIBLE);
                    break;
            }
            // mCurType is updated inside changeFragmentShow, not here.
            changeFragmentShow(type);
        }
    }

    /**
     * 切换fragment显示
     */
    private void changeFragmentShow(int type) {
        mCurType = type;
        // Both fragments stay added and only their visibility flips, so each list keeps its state
        // when the other is shown.
        switch (mCurType) {
            case OP_TYPE_WALLET:
                getSupportFragmentManager().beginTransaction()
                        .show(mWalletFrag)
                        .hide(mWithdrawFrag)
                        .commit();
                break;
            case OP_TYPE_WITHDRAW:
                getSupportFragmentManager().beginTransaction()
                        .show(mWithdrawFrag)
                        .hide(mWalletFrag)
                        .commit();
                break;
        }
    }

    /**
     * 更新显示资产信息
     */
    private void updateDisplay(WalletInfo info) {
        // A null result is handled like a server error: the dialog's confirm button closes the
        // screen.
        if (info == null) {
            DialogUtils.showCustomViewDialog(mContext, "钱包信息获取失败，请返回重试", "确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
        } else {
            String yue = info.getYue();
            String todayReward = info.getTodayReward();
            String totalReward = info.getTotalReward();
            // Server strings are shown as received, with no formatting.
            mYueTv.setText(yue);
            mTodayTv.setText(todayReward);
            mTotalTv.setText(totalReward);
        }

    }

    /*** 获取用户余额、今日收益、累计收益*/
    private void getUserYue() {
        Map<String, String> paramMap = ParamUtils.getParamMap();
        // The user id is read from stored preferences, so the request depends on login having
        // saved it.
        paramMap.put("uid", SharePreUtils.getUserId());
        String tag = "getUserYue";
        RequestManager.getDataFromServer(mContext, RequestHelper.WALLET_INFO, paramMap, tag, new RequestObjectCallBack<WalletInfo>(tag, mContext, WalletInfo.class) {
            @Override
            public void onSuccessResult(WalletInfo bean) {
                mDialog.dismiss();
                updateDisplay(bean);
            }

            @Override
            public void onErrorResult(String errorMsg) {
                mDialog.dismiss();
                DialogUtils.showCustomViewDialog(mContext, "钱包信息获取失败，请返回重试", "确定", new DialogInterface.OnClickListener() {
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
                // An exception gets its own message, while an error result uses the same text as a
                // null bean.
                DialogUtils.showCustomViewDialog(mContext, "钱包信息获取失败，请求异常", "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
            }
        });
    }

    // 刷新余额显示
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshYueInfo(BusEvent.RefreshRecordList event) {
        // Delivered on the main thread; it fetches again without showing the loading dialog.
        getUserYue();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the register call in initView.
        EventBus.getDefault().unregister(this);
    }
}
