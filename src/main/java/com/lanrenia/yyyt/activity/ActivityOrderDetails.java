/*
 * Loads one order from the server by the id it was launched with, then shows it and lets the user
 * pay, share, sign off or save its prescription. initView binds the views and calls
 * getOrderDetails. Each successful fetch stores mOrderDetails and runs updateDisplay, which
 * repaints the status steps, patient, address, amounts and herb list, and sets mCanPay; that flag
 * controls the patient and address pickers and what the right button launches. Paying goes through
 * a popup to requestPayParam, which first saves any newly picked patient or address with
 * saveOrderChoice and then asks the server for Alipay or WeChat parameters. The Alipay result
 * comes back through mHandler and the WeChat result through the EventBus method WxEventBus; a
 * success from either ends in finishPay, which fetches the order again. mIsDoctor is read once at
 * start and picks which buttons and columns are shown.
 */
package com.lanrenia.yyyt.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.lanrenia.yyyt.MyApplication;
import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.adapter.AdapterOrderDtHerb;
import com.lanrenia.yyyt.alipay.PayResult;
import com.lanrenia.yyyt.bean.HerbPrescription;
import com.lanrenia.yyyt.bean.OrderDetails;
import com.lanrenia.yyyt.bean.PatientInfo;
import com.lanrenia.yyyt.bean.ReceiveAddress;
import com.lanrenia.yyyt.request.ParamUtils;
import com.lanrenia.yyyt.request.ParseUtils;
import com.lanrenia.yyyt.request.RequestHelper;
import com.lanrenia.yyyt.request.RequestManager;
import com.lanrenia.yyyt.request.RequestObjectCallBack;
import com.lanrenia.yyyt.request.RequestStringCallBack;
import com.lanrenia.yyyt.util.BusEvent;
import com.lanrenia.yyyt.util.DialogUtils;
import com.lanrenia.yyyt.util.FileUtils;
import com.lanrenia.yyyt.util.ImageUtils;
import com.lanrenia.yyyt.util.LogUtils;
import com.lanrenia.yyyt.util.ResourceUtils;
import com.lanrenia.yyyt.util.SharePreUtils;
import com.lanrenia.yyyt.util.StringUtils;
import com.lanrenia.yyyt.util.ToastUtils;
import com.lanrenia.yyyt.util.ViewUtils;
import com.lanrenia.yyyt.view.ItemFloorView;
import com.lanrenia.yyyt.view.LoadingDialog;
import com.lanrenia.yyyt.wxapi.PayParamResult;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 订单详情
 */

public class ActivityOrderDetails extends BaseActivity
{

    /**
     * Message.what value that marks an Alipay result posted from the pay thread to mHandler; no
     * other value is handled there.
     */
    private static final int SDK_PAY_FLAG = 1;

    /**
     * Request codes for the patient picker, the address picker and the order edit screen.
     * onActivityResult tells the results apart by these codes, so they must stay distinct.
     */
    private static final int REQUEST_CODE_CHOOSE_PATIENT = 1000;
    private static final int REQUEST_CODE_CHOOSE_ADDRESS = 1001;
    private static final int REQUEST_CODE_ORDER_EDIT = 1002;

    /**
     * Values of mPayType. The pay-self popup sets one before requestPayParam runs, and the request
     * callbacks read it again when the response arrives.
     */
    private static final int PAY_TYPE_ALIPAY = 1;
    private static final int PAY_TYPE_WX = 2;

    /**
     * WeChat API handle, created lazily by isWeiXinAppInstall, toShare or wxPayOrder. Whichever of
     * these runs first decides how it is built: with the app id, or with null and then registered.
     */
    private IWXAPI api;

    /**
     * Four status steps, each a text and a dot, and all but the last with a divider. updateDisplay
     * colours them together from the order flags.
     */
    private TextView mOrderStatePayTv;
    private View mOrderStatePayIv;
    private View mOrderStatePayDv;
    private TextView mOrderStatePayedTv;
    private View mOrderStatePayedIv;
    private View mOrderStatePayedDv;
    private TextView mOrderStateTransedTv;
    private View mOrderStateTransedIv;
    private View mOrderStateTransedDv;
    private TextView mOrderStateFinishTv;
    private View mOrderStateFinishIv;

    /**
     * Patient line. It is clickable, but it opens the picker only while the order can be paid.
     */
    private TextView mPatientInfoTv;
    private View mPatientInfoIv;
    private TextView mReasonTv;
    private TextView mUseTimesTv;
    private TextView mRemarkTv;

    /**
     * The choose prompt and the filled address block. Exactly one of the two is visible, switched
     * by updateDisplay and updateAddressDisplay.
     */
    private TextView mAddressChooseTv;
    private View mAddressLay;
    private TextView mAddressNameTv;
    private TextView mAddressPhoneTv;
    private TextView mAddressAddressTv;
    private View mAddressRightIv;

    private TextView mDoctorNameTv;

    /**
     * Header above the herb list. Its title carries the dose count and the usage ways.
     */
    private ItemFloorView mPresFloorView;
    private TextView mPresTotalMoneyTv;
    private TextView mHerbTotalWeightTv;
    private TextView mHerbTotalMoneyTv;
    /**
     * Expand row under the herb list. It is shown only when there are more herbs than the adapter
     * shows collapsed.
     */
    private View mPresMoreLay;
    private TextView mPresMoreTv;
    private ImageView mPresMoreIv;

    private TextView mDoctorMoneyTv;
    private TextView mOrderMoneyTv;
    private TextView mFreightMoneyTv;
    private TextView mPayMoneyTv;
    private TextView mOrderTimeTv;

    /**
     * Action buttons. updateDisplay shows each one by role and order state, and dealOtherClick
     * handles their taps.
     */
    private View mOptFinishTv;
    private View mOptPayTv;
    private View mOptPaySelfTv;
    private View mOptPayPatientTv;

    /**
     * Dialog for naming a saved prescription. It is built on first use and reused after that.
     */
    private Dialog mSavePresDialog;
    private EditText mSavePresNameEv;

    /**
     * Bottom popups for paying through someone else and for paying directly. Each is built once,
     * and the screen is dimmed while it is shown.
     */
    private PopupWindow mPayOtherPop;
    private PopupWindow mPaySelfPop;

    /**
     * One loading dialog shared by every request and the avatar download. Each success, error and
     * failure path dismisses it.
     */
    private LoadingDialog mDialog;
    private AdapterOrderDtHerb mHerbAdapter;
    /**
     * Anchor view that both popups are shown against, at the bottom.
     */
    private View mShowView;

    /**
     * Order id read from the launch intent. When it is empty, the screen only shows an error
     * dialog and then finishes.
     */
    private String mOrderId;
    /**
     * Details from the last successful fetch, null until the first one arrives. saveOrderChoice
     * also writes new patient and address ids into it directly.
     */
    private OrderDetails mOrderDetails;
    /**
     * Doctor avatar used as the share thumbnail. It is downloaded on the first share and reused
     * after that; if the download gives null, the next share tries again.
     */
    private Bitmap mShareThumb;

    /**
     * Patient and address picked on this screen. Null means the ids already stored on the order
     * are used.
     */
    private PatientInfo mPatientInfo;
    private ReceiveAddress mAddressInfo;
    /**
     * Payment method for the next requestPayParam. It starts as Alipay and is overwritten by each
     * choice in the pay-self popup.
     */
    private int mPayType = PAY_TYPE_ALIPAY;

    /**
     * Backing list of the herb adapter. It is cleared and refilled in place, so the adapter keeps
     * seeing the same list instance.
     */
    private List<HerbPrescription> mHerbList = new ArrayList<>();

    /**
     * Copy of isCanPay from the last displayed details. It controls the pickers and what the right
     * button launches.
     */
    private boolean mCanPay = false;
    /**
     * Whether the current user is a doctor, read once in initView. It decides the visible columns,
     * money rows and buttons.
     */
    private boolean mIsDoctor = false;

    /**
     * Starts this screen. The order id goes under the key "orderId", which initView reads back.
     */
    public static void launch(Context context, String orderId)
    {
        Intent toIt = new Intent(context, ActivityOrderDetails.class);
        toIt.putExtra("orderId", orderId);
        context.startActivity(toIt);
    }

    @Override
    public int getContentLay()
    {
        return R.layout.activity_order_details;
    }

    @Override
    public String getTitleText()
    {
        return "订单详情";
    }

    @Override
    public String getRightText()
    {
        return null;
    }

    @Override
    public void onRightClick(TextView rightTv)
    {
        // A payable order is edited in place with a request code, so a successful edit fetches the
        // order again in onActivityResult. Otherwise a new record is started from this order and
        // nothing is expected back.
        super.onRightClick(rightTv);
        if (mCanPay) {
            ActivityMedicalRecordEdit.launchOrderEdit(mActivity, mOrderId, mPatientInfo, mAddressInfo, REQUEST_CODE_ORDER_EDIT);
        } else {
            ActivityMedicalRecordEdit.launchOrderNew(mActivity, mOrderId);
        }
    }

    @Override
    public void initView()
    {
        // Registration happens before the id check, so the unregister in onDestroy always has a
        // matching register, even on the error-only path.
        EventBus.getDefault().register(this);

        mIsDoctor = SharePreUtils.isUserDoctor();
        mOrderId = getIntent().getStringExtra("orderId");
        // With no id, no views are bound and nothing is fetched. The only way out is the dialog
        // button, which finishes the activity.
        if (TextUtils.isEmpty(mOrderId)) {
            DialogUtils.showCustomViewDialog(mContext, "订单信息有误，请返回重试", "确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    finish();
                }
            });
        } else {
            mShowView = findViewById(R.id.acti_order_details_show_view);
            mOrderStatePayIv = findViewById(R.id.acti_order_details_state_pay_iv);
            mOrderStatePayTv = findViewById(R.id.acti_order_details_state_pay_tv);
            mOrderStatePayDv = findViewById(R.id.acti_order_details_state_pay_dv);
            mOrderStatePayedIv = findViewById(R.id.acti_order_details_state_payed_iv);
            mOrderStatePayedTv = findViewById(R.id.acti_order_details_state_payed_tv);
            mOrderStatePayedDv = findViewById(R.id.acti_order_details_state_payed_dv);
            mOrderStateTransedIv = findViewById(R.id.acti_order_details_state_transed_iv);
            mOrderStateTransedTv = findViewById(R.id.acti_order_details_state_transed_tv);
            mOrderStateTransedDv = findViewById(R.id.acti_order_details_state_transed_dv);
            mOrderStateFinishIv = findViewById(R.id.acti_order_details_state_finish_iv);
            mOrderStateFinishTv = findViewById(R.id.acti_order_details_state_finish_tv);

            View doctorLay = findViewById(R.id.acti_order_details_doctor_lay);
            View doctorDv = findViewById(R.id.acti_order_details_doctor_dv);
            mDoctorNameTv = findViewById(R.id.acti_order_details_doctor_name_tv);

            // The doctor row is hidden for doctors and shown to everyone else.
            ViewUtils.setViewVisible(doctorDv, !mIsDoctor);
            ViewUtils.setViewVisible(doctorLay, !mIsDoctor);

            mPatientInfoTv = findViewById(R.id.acti_order_details_patient_info_tv);
            mPatientInfoIv = findViewById(R.id.acti_order_details_patient_info_right_iv);
            mReasonTv = findViewById(R.id.acti_order_details_reason_tv);
            mUseTimesTv = findViewById(R.id.acti_order_details_usetime_tv);
            mRemarkTv = findViewById(R.id.acti_order_details_remark_tv);

            mPatientInfoTv.setOnClickListener(this);

            View addressMainLay = findViewById(R.id.acti_order_details_address_main_lay);
            mAddressChooseTv = findViewById(R.id.acti_order_details_address_choose_tv);
            mAddressLay = findViewById(R.id.acti_order_details_address_lay);
            mAddressNameTv = findViewById(R.id.acti_order_details_patient_name_tv);
            mAddressPhoneTv = findViewById(R.id.acti_order_details_patient_phone_tv);
            mAddressAddressTv = findViewById(R.id.acti_order_details_patient_address_tv);
            mAddressRightIv = findViewById(R.id.acti_order_details_patient_address_right_iv);

            addressMainLay.setOnClickListener(this);

            mPresFloorView = findViewById(R.id.acti_order_details_pres_tips_tv);
            View savePresTv = findViewById(R.id.acti_order_details_pres_save_tv);

            View herbNavSpecTv = findViewById(R.id.acti_order_dt_herb_nav_spec_tv);
            TextView herbNavWeightTv = findViewById(R.id.acti_order_dt_herb_nav_weight_tv);
            View herbNavPriceTv = findViewById(R.id.acti_order_dt_herb_nav_price_tv);
            RecyclerView mHerbRv = findViewById(R.id.acti_order_details_pres_herb_rv);
            mHerbTotalWeightTv = findViewById(R.id.acti_order_details_pres_herb_total_weight_tv);
            mHerbTotalMoneyTv = findViewById(R.id.acti_order_details_pres_herb_total_price_tv);
            View herbTotalSpecTv = findViewById(R.id.acti_order_details_pres_herb_total_spec_tv);

            mPresMoreLay = findViewById(R.id.acti_order_details_pres_more_lay);
            mPresMoreTv = findViewById(R.id.acti_order_details_pres_more_tv);
            mPresMoreIv = findViewById(R.id.acti_order_details_pres_more_iv);

            // Doctors see the price column and the total price, and other users see the spec
            // columns. The weight text is centred for doctors and right-aligned for others, to
            // match the columns around it.
            herbNavWeightTv.setGravity(mIsDoctor ? Gravity.CENTER : Gravity.RIGHT);
            mHerbTotalWeightTv.setGravity(mIsDoctor ? Gravity.CENTER : Gravity.RIGHT);

            ViewUtils.setViewVisible(herbNavSpecTv, !mIsDoctor);
            ViewUtils.setViewVisible(herbNavPriceTv, mIsDoctor);
            ViewUtils.setViewVisible(herbTotalSpecTv, !mIsDoctor);
            ViewUtils.setViewVisible(mHerbTotalMoneyTv, mIsDoctor);
            ViewUtils.setViewVisible(savePresTv, mIsDoctor);

            savePresTv.setOnClickListener(this);
            mPresMoreTv.setOnClickListener(this);
            mPresMoreIv.setOnClickListener(this);

            View doctorMoneyLay = findViewById(R.id.acti_order_details_doctor_money_lay);
            View orderMoneyLay = findViewById(R.id.acti_order_details_order_money_lay);
            mPresTotalMoneyTv = findViewById(R.id.acti_order_details_pres_money_tv);
            mDoctorMoneyTv = findViewById(R.id.acti_order_details_doctor_money_tv);
            mOrderMoneyTv = findViewById(R.id.acti_order_details_order_money_tv);
            mFreightMoneyTv = findViewById(R.id.acti_order_details_freight_money_tv);
            mPayMoneyTv = findViewById(R.id.acti_order_details_pay_money_tv);
            mOrderTimeTv = findViewById(R.id.acti_order_details_time_tv);

            // Doctors see the doctor-fee row, and other users see the order-total row instead.
            ViewUtils.setViewVisible(doctorMoneyLay, mIsDoctor);
            ViewUtils.setViewVisible(orderMoneyLay, !mIsDoctor);

            mOptPayTv = findViewById(R.id.acti_order_details_opt_pay_tv);
            mOptPaySelfTv = findViewById(R.id.acti_order_details_opt_pay_self_tv);
            mOptFinishTv = findViewById(R.id.acti_order_details_opt_finish_tv);
            mOptPayPatientTv = findViewById(R.id.acti_order_details_opt_pay_patient_tv);

            mOptPayPatientTv.setOnClickListener(this);
            mOptFinishTv.setOnClickListener(this);
            mOptPaySelfTv.setOnClickListener(this);
            mOptPayTv.setOnClickListener(this);

            // With nested scrolling off, the list scrolls as part of the outer page. Making it
            // non-focusable stops it from taking focus and pulling the page to itself when it
            // fills.
            mHerbRv.setNestedScrollingEnabled(false);
            mHerbRv.setFocusable(false);
            mHerbRv.setLayoutManager(new LinearLayoutManager(mContext));
            // The adapter is given mHerbList itself, which is why updateDisplay refills that list
            // instead of replacing it.
            mHerbAdapter = new AdapterOrderDtHerb(mContext, mHerbList);
            mHerbRv.setAdapter(mHerbAdapter);

            mDialog = new LoadingDialog(mContext);

            // First fetch. The views are filled later, when the request callback calls
            // updateDisplay.
            getOrderDetails();
        }
    }

    @Override
    public void dealOtherClick(View v)
    {
        int vId = v.getId();
        if (R.id.acti_order_details_patient_info_tv == vId) {
            // Both pickers open only while the order can be paid. Their results come back through
            // onActivityResult with the matching request code.
            if (mCanPay) {
                ActivityPatientList.launch(mActivity, mPatientInfo, REQUEST_CODE_CHOOSE_PATIENT);
            }
        } else if (R.id.acti_order_details_address_main_lay == vId) {
            if (mCanPay) {
                ActivityReceiveAddressList.launch(mActivity, mAddressInfo, REQUEST_CODE_CHOOSE_ADDRESS);
            }
        } else if (R.id.acti_order_details_opt_pay_self_tv == vId) {
            // A patient is required: one picked here, or a stored pat_id that is neither empty nor
            // "0". For example, pat_id "0" with nothing picked shows the choose-patient toast and
            // the popup does not open. The address check follows the same rule.
            if (mPatientInfo == null && (TextUtils.isEmpty(mOrderDetails.getPat_id()) || "0".equals(mOrderDetails.getPat_id()))) {
                ToastUtils.showToast(mContext, "请选择就诊人");
            } else if (mAddressInfo == null && (TextUtils.isEmpty(mOrderDetails.getAddressid()) || "0".equals(mOrderDetails.getAddressid()))) {
                ToastUtils.showToast(mContext, "请选择收货地址");
            } else {
                showPaySelfPop();
            }
        } else if (R.id.acti_order_details_opt_pay_tv == vId) {
            // Paying through someone else needs no patient or address check; it only uses the
            // order link.
            showPayOtherPop();
        } else if (R.id.acti_order_details_opt_pay_patient_tv == vId) {
            // The non-doctor pay button uses the same checks and opens the same popup as the
            // doctor's pay-self button.
            if (mPatientInfo == null && (TextUtils.isEmpty(mOrderDetails.getPat_id()) || "0".equals(mOrderDetails.getPat_id()))) {
                ToastUtils.showToast(mContext, "请选择就诊人");
            } else if (mAddressInfo == null && (TextUtils.isEmpty(mOrderDetails.getAddressid()) || "0".equals(mOrderDetails.getAddressid()))) {
                ToastUtils.showToast(mContext, "请选择收货地址");
            } else {
                showPaySelfPop();
            }
        } else if (R.id.acti_order_details_pres_more_tv == vId || R.id.acti_order_details_pres_more_iv == vId) {
            if (mHerbAdapter != null) {
                // The state is toggled first and read back afterwards, so the label and arrow show
                // the new state: "收起" with an up arrow when expanded.
                mHerbAdapter.changeExpandState();
                boolean isExpand = mHerbAdapter.getExpandState();
                mPresMoreTv.setText(isExpand ? "收起" : "展开");
                mPresMoreIv.setImageDrawable(getResources().getDrawable(isExpand ? R.drawable.ic_arrow_up_theme : R.drawable.ic_arrow_down_theme));
            }
        } else if (R.id.acti_order_details_pres_save_tv == vId) {
            // Saving a prescription needs at least one herb in the current list.
            if (mHerbList.size() == 0) {
                ToastUtils.showToast(mContext, "没有药材信息");
            } else {
                showSavePresDialog();
            }
        } else if (R.id.acti_order_details_opt_finish_tv == vId) {
            // Sign-off runs only after the user confirms. Cancel just closes the dialog.
            DialogUtils.showCustomViewDialog(mContext, "签收", "签收该订单", "确定",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            finishOrder();
                        }
                    }, "取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
        }
    }

    /**
     * Builds the naming dialog once. The name field is cleared on every show, so text from an
     * earlier save does not carry over.
     */
    private void showSavePresDialog()
    {
        if (mSavePresDialog == null) {
            mSavePresDialog = new Dialog(mActivity, R.style.my_custom_dialog);
            View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_save_prescription, null);
            mSavePresDialog.setContentView(view);
            // setContentView gives the content view its layout params, so this line must come
            // after it. The width is then 75% of the screen, for example 810 px on a 1080 px
            // screen.
            view.getLayoutParams().width = (int) (ResourceUtils.getScreenWidth() * 0.75f);

            mSavePresNameEv = view.findViewById(R.id.dialog_save_pres_name_ev);
            View cancelTv = view.findViewById(R.id.dialog_save_pres_cancel_tv);
            View okTv = view.findViewById(R.id.dialog_save_pres_ok_tv);

            cancelTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    mSavePresDialog.dismiss();
                }
            });

            okTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // The name is trimmed, so input of only spaces counts as empty; the field is
                    // then cleared and the dialog stays open.
                    String name = mSavePresNameEv.getText().toString().trim();
                    if (TextUtils.isEmpty(name)) {
                        ToastUtils.showToast(mContext, "请输入正确的处方名称");
                        mSavePresNameEv.setText("");
                    } else {
                        // The dialog closes before the request starts, so the loading dialog is
                        // the one on screen while it runs.
                        mSavePresDialog.dismiss();
                        savePrescription(name);
                    }
                }
            });
        }
        mSavePresNameEv.setText("");
        mSavePresDialog.show();
    }

    private void showPayOtherPop()
    {
        // Built on first use only. The background drawable together with outside-touch and
        // focusable lets a tap outside the popup, or the back key, close it.
        if (mPayOtherPop == null) {
            mPayOtherPop = new PopupWindow(mContext);
            View view = LayoutInflater.from(mContext).inflate(R.layout.lay_pop_pay_other, null);
            mPayOtherPop.setContentView(view);
            mPayOtherPop.setBackgroundDrawable(new BitmapDrawable());
            mPayOtherPop.setOutsideTouchable(true);
            mPayOtherPop.setFocusable(true);
            mPayOtherPop.setWidth(ResourceUtils.getScreenWidth());
            mPayOtherPop.setAnimationStyle(R.style.pop_medicine_use_anim);
            // Every way of closing the popup passes through here, which undoes the dimming applied
            // by lightOff just before it was shown.
            mPayOtherPop.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss()
                {
                    ResourceUtils.lightOn(mActivity);
                }
            });

            View wxLay = view.findViewById(R.id.lay_pop_pay_other_wx_lay);
            View codeLay = view.findViewById(R.id.lay_pop_pay_other_code_lay);

            codeLay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    mPayOtherPop.dismiss();
                    // The QR code screen is given the order's link.
                    ActivityShowQrCode.launch(mActivity, mOrderDetails.getLink());
                }
            });

            wxLay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    mPayOtherPop.dismiss();
                    // Sends the order link to a WeChat chat.
                    toShare();
                }
            });
        }
        // Dims the screen first; the dismiss listener turns it back on when the popup closes.
        ResourceUtils.lightOff(mActivity);
        mPayOtherPop.showAtLocation(mShowView, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Creates the API with the app id if needed and returns whether WeChat is installed. When it
     * is not, a toast asks the user to install it and the method returns false.
     */
    public boolean isWeiXinAppInstall()
    {
        boolean result = false;
        if (api == null) {
            api = WXAPIFactory.createWXAPI(this, MyApplication.WX_APP_ID);
        }
        if (api.isWXAppInstalled()) {
            result = true;
        } else {
            ToastUtils.showToast(mContext, "请先安装最新版微信APP");
        }
        return result;
    }

    private void toShare()
    {
        if (isWeiXinAppInstall()) {
            if (api == null) {
                api = WXAPIFactory.createWXAPI(this, MyApplication.WX_APP_ID);
            }
            // The first share downloads the avatar on an AsyncTask behind the loading dialog, and
            // shareInfo runs from onPostExecute. Later shares reuse the stored bitmap and call
            // shareInfo directly.
            if (mShareThumb == null) {
                mDialog.show();
                new SaveHeadIcTask().execute();
            } else {
                shareInfo();
            }
        }
    }

    /**
     * Builds a web-page message for the order link. The title is the doctor's name, the
     * description is the name followed by the doctor text, and the thumbnail comes from the avatar
     * or, failing that, the launcher icon.
     */
    private void shareInfo()
    {
        String shareUrl = mOrderDetails.getLink();
        String doctorName = mOrderDetails.getDocName();
        String doctorDesc = mOrderDetails.getDocText();
        Bitmap thumbBmp;
        if (mShareThumb == null) {
            // The decoded launcher icon is only a source for the thumbnail, and it is recycled as
            // soon as the thumbnail has been made from it.
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            thumbBmp = FileUtils.getShareThumbBitmap(bmp);
            bmp.recycle();
        } else {
            thumbBmp = FileUtils.getShareThumbBitmap(mShareThumb);
        }

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = shareUrl;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = doctorName;
        msg.description = doctorName + doctorDesc;
        msg.thumbData = FileUtils.bmpToByteArray(thumbBmp, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = FileUtils.buildTransaction("webpage");
        req.message = msg;
        // Session scene: the link goes to a single chat.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }

    private void showPaySelfPop()
    {
        // Built on first use only. Each method row closes the popup, records the chosen method and
        // starts requestPayParam.
        if (mPaySelfPop == null) {
            mPaySelfPop = new PopupWindow(mContext);
            View view = LayoutInflater.from(mContext).inflate(R.layout.lay_pop_pay_self, null);
            mPaySelfPop.setContentView(view);
            mPaySelfPop.setBackgroundDrawable(new BitmapDrawable());
            mPaySelfPop.setOutsideTouchable(true);
            mPaySelfPop.setFocusable(true);
            mPaySelfPop.setWidth(ResourceUtils.getScreenWidth());
            mPaySelfPop.setAnimationStyle(R.style.pop_medicine_use_anim);
            mPaySelfPop.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss()
                {
                    ResourceUtils.lightOn(mActivity);
                }
            });

            View wxLay = view.findViewById(R.id.lay_pop_pay_self_wx_lay);
            View alipayLay = view.findViewById(R.id.lay_pop_pay_self_alipay_lay);

            alipayLay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    mPaySelfPop.dismiss();
                    // mPayType is set before the request so that requestPayParam and its callbacks
                    // dispatch to this method.
                    mPayType = PAY_TYPE_ALIPAY;
                    requestPayParam();
                }
            });

            wxLay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    mPaySelfPop.dismiss();
                    mPayType = PAY_TYPE_WX;
                    requestPayParam();
                }
            });
        }
        ResourceUtils.lightOff(mActivity);
        mPaySelfPop.showAtLocation(mShowView, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Fills a PayReq from the parameters the server returned, keeping the fixed package value the
     * SDK expects for app payment, and hands it to WeChat. The outcome is handled later in
     * WxEventBus, not here.
     */
    private void wxPayOrder(PayParamResult orderInfo)
    {
        // When no handle exists yet, one is created without an app id and then registered with it.
        if (api == null) {
            api = WXAPIFactory.createWXAPI(mContext, null);
            api.registerApp(MyApplication.WX_APP_ID);
        }
        try {
            PayReq req = new PayReq();
            req.appId = orderInfo.getAppid();
            req.partnerId = orderInfo.getPartnerid();
            req.prepayId = orderInfo.getPrepayid();
            req.nonceStr = orderInfo.getNoncestr();
            req.timeStamp = orderInfo.getTimestamp();
            req.packageValue = "Sign=WXPay";
            req.sign = orderInfo.getSign();

            Toast.makeText(mContext, "启动微信", Toast.LENGTH_SHORT).show();
            api.sendReq(req);
        } catch (Exception e) {
            Toast.makeText(mContext, "支付异常，请稍后重试" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();
                    LogUtils.showLog("testPay", "alipayResult=" + resultInfo);
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        finishPay();
                    } else {
                        ToastUtils.showToast(mActivity, "支付失败");
                    }
                }
                break;
                default:
                    break;
            }
        }
    };

    /**
     * payV2 blocks until the user leaves the Alipay screen, so it runs on its own thread and its
     * result map is posted back to mHandler. The second argument asks the SDK to show its own
     * loading indicator.
     */
    private void alipayPayOrder(final String orderInfo)
    {
        Runnable payRunnable = new Runnable() {

            @Override
            public void run()
            {
                PayTask alipay = new PayTask(mActivity);
                Map<String, String> result = alipay.payV2(orderInfo, true);

                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    //支付成功
    private void finishPay()
    {
        ToastUtils.showToast(mContext, "支付成功");
        EventBus.getDefault().post(new BusEvent.RefreshOrderList());
        getOrderDetails();
    }

    private void updateDisplay()
    {
        // A null bean, which means no usable details came back, leads to an error dialog that
        // finishes the screen.
        if (mOrderDetails == null) {
            DialogUtils.showCustomViewDialog(mContext, "信息获取失败，请返回重试", "确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    finish();
                }
            });
        } else {
            boolean isCanPay = mOrderDetails.isCanPay();
            boolean isCanEdit = mOrderDetails.isCanEdit();
            boolean isCanFinish = mOrderDetails.isCanFinish();
            boolean isCanNew = mOrderDetails.isCanNew();
            boolean isFinish = mOrderDetails.isFinish();
            // Kept in a field so that click handlers and the right button can check it later
            // without the bean.
            mCanPay = isCanPay;

            // The right button offers editing first, then a new prescription, and is hidden when
            // neither is allowed.
            if (isCanEdit) {// 可编辑
                setRightText("调方");
            } else if (isCanNew) {// 可重新开方
                setRightText("再开一方");
            } else {
                setRightVisible(false);
            }

            // Steps light up in order: the first when payable, awaiting sign-off or finished; the
            // second when awaiting sign-off or finished; the last two only when finished. For
            // example, with only isCanFinish true, the first two steps use the theme colour and
            // the last two stay grey.
            mOrderStatePayTv.setTextColor(getResources().getColor(isCanPay || isFinish || isCanFinish ? R.color.color_theme : R.color.color_tv_normal));
            mOrderStatePayIv.setBackgroundDrawable(getResources().getDrawable(isCanPay || isFinish || isCanFinish ? R.drawable.circle_theme_bg : R.drawable.circle_grey_bg));
            mOrderStatePayDv.setBackgroundColor(getResources().getColor(isCanPay || isFinish || isCanFinish ? R.color.color_theme : R.color.color_grey));

            mOrderStatePayedTv.setTextColor(getResources().getColor(isCanFinish || isFinish ? R.color.color_theme : R.color.color_tv_normal));
            mOrderStatePayedIv.setBackgroundDrawable(getResources().getDrawable(isCanFinish || isFinish ? R.drawable.circle_theme_bg : R.drawable.circle_grey_bg));
            mOrderStatePayedDv.setBackgroundColor(getResources().getColor(isCanFinish || isFinish ? R.color.color_theme : R.color.color_grey));

            mOrderStateTransedTv.setTextColor(getResources().getColor(isFinish ? R.color.color_theme : R.color.color_tv_normal));
            mOrderStateTransedIv.setBackgroundDrawable(getResources().getDrawable(isFinish ? R.drawable.circle_theme_bg : R.drawable.circle_grey_bg));
            mOrderStateTransedDv.setBackgroundColor(getResources().getColor(isFinish ? R.color.color_theme : R.color.color_grey));

            mOrderStateFinishTv.setTextColor(getResources().getColor(isFinish ? R.color.color_theme : R.color.color_tv_normal));
            mOrderStateFinishIv.setBackgroundDrawable(getResources().getDrawable(isFinish ? R.drawable.circle_theme_bg : R.drawable.circle_grey_bg));

            // INVISIBLE keeps the space the arrows take, so the text does not move when the arrows
            // hide on orders that cannot be paid.
            ViewUtils.setViewVisibility(mPatientInfoIv, isCanPay ? View.VISIBLE : View.INVISIBLE);
            ViewUtils.setViewVisibility(mAddressRightIv, isCanPay ? View.VISIBLE : View.INVISIBLE);

            // Doctors get pay-self and pay-through-someone-else. Other users get a single pay
            // button, and a sign-off button while the order awaits sign-off.
            ViewUtils.setViewVisible(mOptPaySelfTv, mIsDoctor && isCanPay);
            ViewUtils.setViewVisible(mOptPayTv, mIsDoctor && isCanPay);
            ViewUtils.setViewVisible(mOptPayPatientTv, !mIsDoctor && isCanPay);
            ViewUtils.setViewVisible(mOptFinishTv, !mIsDoctor && isCanFinish);

            String patName = mOrderDetails.getPat_name();
            String patAge = mOrderDetails.getPat_age();
            String patSex = mOrderDetails.getGenderText();
            // The patient line is filled only when name, age and gender are all present, for
            // example "name   30岁   gender". Otherwise it is left blank.
            if (TextUtils.isEmpty(patName) || TextUtils.isEmpty(patAge) || TextUtils.isEmpty(patSex)) {
                mPatientInfoTv.setText("");
            } else {
                mPatientInfoTv.setText(patName + "   " + patAge + "岁   " + patSex);
            }

            String docName = mOrderDetails.getDocName();
            String reason = mOrderDetails.getReason();
            String useTime = mOrderDetails.getTimes();
            String remark = mOrderDetails.getRemark();
            mDoctorNameTv.setText(docName);
            mReasonTv.setText(reason);
            mUseTimesTv.setText(useTime);
            mRemarkTv.setText(remark);

            String addressName = mOrderDetails.getAddressname();
            String addressPhone = mOrderDetails.getAddresstel();
            String addressInfo = mOrderDetails.getAddress();
            // This shows the address stored on the order, not mAddressInfo. All three parts must
            // be present, or the choose prompt is shown instead.
            if (TextUtils.isEmpty(addressName) || TextUtils.isEmpty(addressPhone) || TextUtils.isEmpty(addressInfo)) {
                mAddressLay.setVisibility(View.GONE);
                mAddressChooseTv.setVisibility(View.VISIBLE);
            } else {
                mAddressLay.setVisibility(View.VISIBLE);
                mAddressChooseTv.setVisibility(View.GONE);
                mAddressNameTv.setText(addressName);
                mAddressPhoneTv.setText(addressPhone);
                mAddressAddressTv.setText(addressInfo);
            }

            String presTotalMoney = mOrderDetails.getMedi_money();// 处方费
            String doctorMoney = mOrderDetails.getMoney();// 诊金总额
            String payMoney = mOrderDetails.getTotal_money();// 需要支付总额
            String freightMoney = mOrderDetails.getFreight();// 运费
            String time = mOrderDetails.getTimeText();// 订单时间
            String orderMoney = mOrderDetails.getOrderMoney();// 订单总额
            // Each amount is formatted by convertHerbMoneyTotal and given a ¥ prefix.
            mPresTotalMoneyTv.setText("¥" + StringUtils.convertHerbMoneyTotal(presTotalMoney));
            mDoctorMoneyTv.setText("¥" + StringUtils.convertHerbMoneyTotal(doctorMoney));
            mOrderMoneyTv.setText("¥" + StringUtils.convertHerbMoneyTotal(orderMoney));
            mFreightMoneyTv.setText("¥" + StringUtils.convertHerbMoneyTotal(freightMoney));
            mPayMoneyTv.setText("¥" + StringUtils.convertHerbMoneyTotal(payMoney));
            mOrderTimeTv.setText(time);

            List<HerbPrescription> herbList = mOrderDetails.getHerbs();
            mHerbList.clear();
            // Copied into the adapter's own list instead of replacing it, then the adapter is
            // notified so it redraws from that list.
            mHerbList.addAll(herbList);
            mHerbAdapter.notifyDataSetChanged();

            // The expand row appears only when the count is above EXPAND_SHOW_COUNT; a list
            // exactly that long needs no toggle.
            ViewUtils.setViewVisible(mPresMoreLay, herbList.size() > AdapterOrderDtHerb.EXPAND_SHOW_COUNT);

            String count = mOrderDetails.getNum();
            String ways = mOrderDetails.getWays();
            // Title in the form "处方(N剂)" followed by the ways text; for example num "7" gives
            // "处方(7剂)" plus the ways.
            mPresFloorView.setFloorName("处方(" + count + "剂)" + ways);

            // Totals use BigDecimal built from the string fields, so decimal prices do not pick up
            // float rounding. For example, herbs (price "0.5", num "10") and (price "1.2", num
            // "5") give weight 15.0 and money 5.0 + 6.0 = 11.0. The unit is taken from the first
            // herb that has a non-empty unit.
            BigDecimal allPriceBd = new BigDecimal(Float.toString(0.0f));
            BigDecimal allWeightBd = new BigDecimal(Float.toString(0.0f));
            String unit = "";
            for (HerbPrescription info : mHerbList) {
                if (TextUtils.isEmpty(unit)) {
                    unit = info.getUnit();
                }
                BigDecimal priceBd = new BigDecimal(info.getPrice());
                BigDecimal weightBd = new BigDecimal(info.getNum());
                allWeightBd = allWeightBd.add(weightBd);
                allPriceBd = allPriceBd.add(priceBd.multiply(weightBd));
            }
            mHerbTotalWeightTv.setText(StringUtils.convertHerbWeight(allWeightBd.floatValue()) + unit);
            mHerbTotalMoneyTv.setText("¥" + StringUtils.convertHerbMoneyItem(allPriceBd.toString()));
        }
    }

    /**
     * Compares the chosen ids with those stored on the order. If either differs, saveOrderChoice
     * stores them and calls this method again, which then finds them equal and goes on to payment.
     * For example, stored pat_id "12" with patient "15" picked saves first and then pays.
     */
    private void requestPayParam()
    {
        // A patient or address picked on this screen is first saved into the order.
        String patientId = mPatientInfo == null ? mOrderDetails.getPat_id() : mPatientInfo.getPatientId();
        String addressId = mAddressInfo == null ? mOrderDetails.getAddressid() : mAddressInfo.getAddressId();
        if (!patientId.equals(mOrderDetails.getPat_id()) || !addressId.equals(mOrderDetails.getAddressid())) {
            saveOrderChoice(patientId, addressId);
            return;
        }
        // Dispatch on the method chosen in the popup. Any other value goes straight to finishPay
        // without asking the server.
        if (PAY_TYPE_ALIPAY == mPayType) {
            requestAliPayParam();
        } else if (PAY_TYPE_WX == mPayType) {
            requestWxPayParam();
        } else {
            finishPay();
        }
    }

    /**
     * 保存本页选择的就诊人和收货地址到订单，成功后继续支付
     */
    private void saveOrderChoice(final String patientId, final String addressId)
    {
        mDialog.show();
        String tag = "saveOrderChoice";
        // The edit parameters are built from the current details plus the two new ids.
        Map<String, String> paramMap = ParamUtils.getOrderEditParamMap(mOrderDetails, patientId, addressId);
        RequestManager.getDataFromServer(mActivity, RequestHelper.ORDER_EDIT, paramMap, tag, new RequestObjectCallBack<String>(tag, mActivity, String.class) {
            @Override
            public void onSuccessResult(String response)
            {
                mDialog.dismiss();
                // Updating the local copy is what lets the next requestPayParam call find the ids
                // equal. Without it, every call would save again instead of paying.
                mOrderDetails.pat_id = patientId;
                mOrderDetails.addressid = addressId;
                requestPayParam();
            }

            // On an error or a failure the local ids stay unchanged, so the next pay attempt tries
            // the save again.
            @Override
            public void onErrorResult(String str)
            {
                mDialog.dismiss();
                str = TextUtils.isEmpty(str) ? "提交失败" : str;
                DialogUtils.showCustomViewDialog(mContext, str, "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
            }

            @Override
            public void onFail(Exception e)
            {
                mDialog.dismiss();
                DialogUtils.showCustomViewDialog(mContext, "请求异常，请重试", "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    private void requestAliPayParam()
    {
        mDialog.show();

        String tag = "requestAliPayParam";
        Map<String, String> paramMap = ParamUtils.getParamMap();
        // Only the order number is sent. The response string is the signed order info, and it is
        // passed unchanged to payV2.
        paramMap.put("order_num", StringUtils.convertNull(mOrderDetails.getOrder_num()));

        RequestManager.getDataFromServer(mActivity, RequestHelper.ORDER_PAY_ALIPAY, paramMap, tag, new RequestObjectCallBack<String>(tag, mActivity, String.class) {
            @Override
            public void onSuccessResult(String response)
            {
                mDialog.dismiss();
                // The method is checked again when the response arrives, so Alipay starts only
                // while Alipay is still the chosen method.
                if (PAY_TYPE_ALIPAY == mPayType) {
                    ToastUtils.showToast(mContext, "启动支付宝");
                    alipayPayOrder(response);
                } else {
                    finishPay();
                }
            }

            @Override
            public void onErrorResult(String str)
            {
                mDialog.dismiss();
                str = TextUtils.isEmpty(str) ? "提交失败" : str;
                DialogUtils.showCustomViewDialog(mContext, str, "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
            }

            @Override
            public void onFail(Exception e)
            {
                mDialog.dismiss();
                DialogUtils.showCustomViewDialog(mContext, "请求异常，请重试", "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    private void requestWxPayParam()
    {
        mDialog.show();

        String tag = "requestWxPayParam";
        Map<String, String> paramMap = ParamUtils.getParamMap();
        // Same request shape as the Alipay call. Here the response is parsed into PayParamResult,
        // which carries the fields PayReq needs.
        paramMap.put("order_num", StringUtils.convertNull(mOrderDetails.getOrder_num()));

        RequestManager.getDataFromServer(mActivity, RequestHelper.ORDER_PAY_WXPAY, paramMap, tag, new RequestObjectCallBack<PayParamResult>(tag, mActivity, PayParamResult.class) {
            @Override
            public void onSuccessResult(PayParamResult response)
            {
                mDialog.dismiss();
                // A parsed result of null is treated as a failed submission and shown as an error
                // dialog.
                if (response != null) {
                    if (PAY_TYPE_WX == mPayType) {
                        ToastUtils.showToast(mContext, "启动微信");
                        wxPayOrder(response);
                    } else {
                        finishPay();
                    }
                } else {
                    DialogUtils.showCustomViewDialog(mContext, "提交失败，请重试", "确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
                }
            }

            @Override
            public void onErrorResult(String str)
            {
                mDialog.dismiss();
                str = TextUtils.isEmpty(str) ? "提交失败" : str;
                DialogUtils.showCustomViewDialog(mContext, str, "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
            }

            @Override
            public void onFail(Exception e)
            {
                mDialog.dismiss();
                DialogUtils.showCustomViewDialog(mContext, "请求异常，请重试", "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    private void savePrescription(String name)
    {
        // One entry per herb with id, weight and usage, sent as JSON in midstext.

        mDialog.show();
        String tag = "submitPresEdit";

        Map<String, String> paramMap = ParamUtils.getParamMap();
        // The name comes from the dialog, uid is the current user and pctx is sent empty. The
        // herbs come from the list currently displayed.
        paramMap.put("pname", name);
        paramMap.put("uid", SharePreUtils.getUserId());
        paramMap.put("pctx", "");
        paramMap.put("midstext", ParseUtils.toJsonString(ParamUtils.getHerbParamList(mHerbList)));

        // The outcome is only reported in a dialog. The order itself is not changed and is not
        // fetched again.
        RequestManager.getDataFromServer(mActivity, RequestHelper.MY_PRESCRIPTION_ADD, paramMap, tag, new RequestStringCallBack(tag, mActivity) {
            @Override
            public void onSuccessResult(String response)
            {
                mDialog.dismiss();
                DialogUtils.showCustomViewDialog(mContext, "提交成功", "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
            }

            @Override
            public void onErrorResult(String str)
            {
                mDialog.dismiss();
                str = TextUtils.isEmpty(str) ? "提交失败" : str;
                DialogUtils.showCustomViewDialog(mContext, str, "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
            }

            @Override
            public void onFail(Exception e)
            {
                mDialog.dismiss();
                DialogUtils.showCustomViewDialog(mContext, "请求异常，请重试", "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    private void finishOrder()
    {
        mDialog.show();
        String tag = "finishOrder";

        Map<String, String> paramMap = ParamUtils.getParamMap();
        // The order is identified by the id this screen was launched with.
        paramMap.put("id", StringUtils.convertNull(mOrderId));

        RequestManager.getDataFromServer(mContext, RequestHelper.ORDER_FINISH, paramMap, tag, new RequestStringCallBack(tag, mContext) {
            @Override
            public void onSuccessResult(String response)
            {
                mDialog.dismiss();
                // Order lists refresh at once, but this screen fetches again only after the
                // success dialog is confirmed.
                EventBus.getDefault().post(new BusEvent.RefreshOrderList());
                DialogUtils.showCustomViewDialog(mContext, "签收成功", "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        getOrderDetails();
                    }
                });
            }

            @Override
            public void onErrorResult(String str)
            {
                mDialog.dismiss();
                str = TextUtils.isEmpty(str) ? "签收失败" : str;
                DialogUtils.showCustomViewDialog(mContext, str, "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
            }

            @Override
            public void onFail(Exception e)
            {
                mDialog.dismiss();
                DialogUtils.showCustomViewDialog(mContext, "签收失败，请求异常", "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Downloads the doctor avatar off the main thread. onPostExecute runs on the main thread after
     * doInBackground finishes, so shareInfo sees either the bitmap or null, and null falls back to
     * the launcher icon.
     */
    private class SaveHeadIcTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... voids)
        {
            String doctorHead = mOrderDetails.getDocImg();
            // The avatar path goes through convertImageUrl before it is fetched, and the result is
            // stored even when it is null.
            mShareThumb = RequestManager.getHttpBitmap(ImageUtils.convertImageUrl(doctorHead));
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);
            mDialog.dismiss();
            shareInfo();
        }
    }

    /**
     * This is called on start, after sign-off, after payment and after a successful edit. Any
     * error or failure finishes the activity, because the screen cannot work without the details.
     */
    private void getOrderDetails()
    {
        mDialog.show();
        String tag = "getOrderDetails";

        Map<String, String> paramMap = ParamUtils.getParamMap();
        // mOrderId goes in as it is. initView calls this only after checking the id is non-empty,
        // and later calls use the same id.
        paramMap.put("id", mOrderId);

        RequestManager.getDataFromServer(mContext, RequestHelper.ORDER_DETAILS, paramMap, tag, new RequestObjectCallBack<OrderDetails>(tag, mContext, OrderDetails.class) {
            @Override
            public void onSuccessResult(OrderDetails bean)
            {
                mDialog.dismiss();
                // The whole bean is replaced, so ids written locally by saveOrderChoice give way
                // to the server's copy.
                mOrderDetails = bean;
                updateDisplay();
            }

            @Override
            public void onErrorResult(String str)
            {
                mDialog.dismiss();
                str = TextUtils.isEmpty(str) ? "信息获取失败，请返回重试" : str;
                DialogUtils.showCustomViewDialog(mContext, str, "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        finish();
                    }
                });
            }

            @Override
            public void onFail(Exception e)
            {
                mDialog.dismiss();
                DialogUtils.showCustomViewDialog(mContext, "请求异常", "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        finish();
                    }
                });
            }
        });
    }

    /**
     * Shows a patient chosen in the picker in the same three-part format as updateDisplay. Here
     * the parts are not checked for empty values, and a null patient clears the line.
     */
    private void updatePatientDisplay()
    {
        if (mPatientInfo != null) {
            String name = mPatientInfo.getPatientName();
            String sex = mPatientInfo.getPatientSexName();
            String age = mPatientInfo.getPatientAge();
            mPatientInfoTv.setText(name + "   " + age + "岁   " + sex);
        } else {
            mPatientInfoTv.setText("");
        }
    }

    /**
     * Shows a chosen address and hides the choose prompt; a null address switches back to the
     * prompt.
     */
    private void updateAddressDisplay()
    {
        if (mAddressInfo != null) {
            String name = mAddressInfo.getUserName();
            String phone = mAddressInfo.getUserMobile();
            String address = mAddressInfo.getUserAddress();
            mAddressNameTv.setText(name);
            mAddressPhoneTv.setText(phone);
            mAddressAddressTv.setText(address);
            mAddressLay.setVisibility(View.VISIBLE);
            mAddressChooseTv.setVisibility(View.GONE);
        } else {
            mAddressLay.setVisibility(View.GONE);
            mAddressChooseTv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles WeChat pay results on the main thread. ERR_OK calls finishPay, a user cancel shows a
     * cancelled notice, and a null event or any other code shows the payment-failed dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void WxEventBus(BusEvent.EventWxResult wr)
    {
        // Logs which screen received the event.
        LogUtils.showLog("testweixinpay", "WxEventBus------SubOrder---" + mContext.getClass().getName());
        if (wr == null) {
            DialogUtils.showCustomViewDialog(mContext, "温馨提示！", "微信付款失败！", null, "确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int arg1)
                {
                    dialog.dismiss();
                }
            });
        } else if (wr.getCode() == BaseResp.ErrCode.ERR_OK) {
            finishPay();
        } else if (wr.getCode() == BaseResp.ErrCode.ERR_USER_CANCEL) {// 取消
            DialogUtils.showCustomViewDialog(mContext, "温馨提示！", "已取消付款！", null, "确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int arg1)
                {
                    dialog.dismiss();
                }
            });
        } else {//支付失败
            DialogUtils.showCustomViewDialog(mContext, "温馨提示！", "微信付款失败！", null, "确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int arg1)
                {
                    dialog.dismiss();
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A picked patient or address is only stored and shown here. It reaches the server when
        // the user pays, through requestPayParam and saveOrderChoice.
        if (REQUEST_CODE_CHOOSE_PATIENT == requestCode) {
            if (Activity.RESULT_OK == resultCode && data != null) {
                // The picker returns its choice as a Serializable extra under "patientInfo", and
                // the address picker under "addressInfo". A cancelled pick or missing data leaves
                // the earlier choice in place.
                mPatientInfo = (PatientInfo) data.getSerializableExtra("patientInfo");
                updatePatientDisplay();
            }
        } else if (REQUEST_CODE_CHOOSE_ADDRESS == requestCode) {
            if (Activity.RESULT_OK == resultCode && data != null) {
                mAddressInfo = (ReceiveAddress) data.getSerializableExtra("addressInfo");
                updateAddressDisplay();
            }
        } else if (REQUEST_CODE_ORDER_EDIT == requestCode) {
            // The edit result needs only RESULT_OK, and its data is not read; the new state comes
            // from a fresh fetch.
            if (Activity.RESULT_OK == resultCode) {
                // 刷新订单详情
                getOrderDetails();
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Matches the register in initView, so the bus stops delivering WeChat results to this
        // screen once it is destroyed.
        EventBus.getDefault().unregister(this);
    }

}
