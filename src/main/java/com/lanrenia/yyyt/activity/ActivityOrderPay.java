/*
 * Loads one order by id from the server, shows its patient, address, herbs and amounts, and lets
 * the user pay it with Alipay or WeChat, or, when a doctor is logged in, pass the order's link on
 * to someone else by QR code or WeChat share. Control runs from initView to getOrderDetails, whose
 * success stores mOrderDetails and calls updateDisplay. A pay tap goes through dealOtherClick,
 * showPaySelfPop and requestPayParam, which first saves any newly picked patient or address with
 * saveOrderChoice, then fetches Alipay or WeChat parameters. Alipay answers through mHandler and
 * WeChat through the WxEventBus subscriber; both success paths end in finishPay. EventBus
 * registration in initView is paired with unregistration in onDestroy.
 */
package com.lanrenia.yyyt.activity;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.view.ViewGroup;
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

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 订单支付
 */
public class ActivityOrderPay extends BaseActivity {
    /**
     * Request codes passed to the patient and address pickers, so onActivityResult can tell which
     * picker returned a result.
     */
    private static final int REQUEST_CODE_CHOOSE_PATIENT = 1000;
    private static final int REQUEST_CODE_CHOOSE_ADDRESS = 1001;

    /**
     * Pay type constants. mPayType is set by the self-pay popup just before requestPayParam, and
     * read again when the server's pay parameters arrive.
     */
    private static final int PAY_TYPE_ALIPAY = 1;
    private static final int PAY_TYPE_WX = 2;

    private int mPayType = PAY_TYPE_ALIPAY;

    /*支付宝支付会在此接收回调结果*/
    private static final int SDK_PAY_FLAG = 1;

    /**
     * Starts this screen for one order. initView reads the "orderId" extra under the same key, and
     * an empty id closes the page through a dialog.
     */
    public static void launch(Context context, String orderId) {
        Intent toIt = new Intent(context, ActivityOrderPay.class);
        toIt.putExtra("orderId", orderId);
        context.startActivity(toIt);
    }

    /**
     * One loading dialog shared by every server request and by the avatar download; each callback
     * dismisses it before doing anything else.
     */
    private LoadingDialog mDialog;
    /**
     * Backing list for mHerbAdapter. The adapter holds this same instance, so updateDisplay clears
     * and refills it in place rather than assigning a new list.
     */
    private List<HerbPrescription> mHerbList = new ArrayList<>();
    /*订单编号*/
    private String mOrderId;
    /**
     * Null until getOrderDetails succeeds. The pay, share and save handlers all read it, so they
     * depend on the details having loaded first.
     */
    private OrderDetails mOrderDetails;
    /*标记是否为医生登录*/
    private boolean mIsDoctor = false;
    /*展示视图*/
    private View mShowView;
    /*自我支付popWindow*/
    private PopupWindow mPaySelfPop;
    /*支付他人popWindow*/
    private PopupWindow mPayOtherPop;

    /*医生*/
    private TextView mDoctorNameTv;
    /*就诊人信息*/
    private TextView mPatientInfoTv;
    /*地址信息*/
    private TextView mAddressNameTv;
    /**
     * The address views toggle as a pair with mAddressChooseTv: the filled-in block and the
     * "choose address" prompt are never both visible after updateDisplay or updateAddressDisplay.
     */
    private TextView mAddressPhoneTv;
    private TextView mAddressAddressTv;
    private TextView mAddressChooseTv;
    /*病例*/
    private TextView mReasonTv;
    private TextView mUseTimesTv;
    private TextView mRemarkTv;
    private AdapterOrderDtHerb mHerbAdapter;
    /**
     * Patient and address picked on this page. They stay null until a picker returns RESULT_OK;
     * while null, the ids already stored in the order are used for validation and payment.
     */
    private PatientInfo mPatientInfo;
    private ReceiveAddress mAddressInfo;
    private View mAddressLay;
    /**
     * Built lazily by showSavePresDialog and then reused, so the name field is cleared each time
     * the dialog is shown.
     */
    private EditText mSavePresNameEv;
    private Dialog mSavePresDialog;
    private ItemFloorView mPresFloorView;
    private TextView mHerbTotalMoneyTv;
    private TextView mHerbTotalWeightTv;
    private View mPresMoreLay;
    private TextView mPresMoreTv;
    private ImageView mPresMoreIv;
    private TextView mPresTotalMoneyTv;
    private TextView mDoctorMoneyTv;
    private TextView mOrderMoneyTv;
    private TextView mFreightMoneyTv;
    private TextView mPayMoneyTv;
    private TextView mOrderTimeTv;

    /**
     * Doctor avatar downloaded by SaveHeadIcTask for the WeChat share thumbnail. Once it is set,
     * later shares skip the download.
     */
    private Bitmap mShareThumb;
    /**
     * WeChat API handle, created on first use by whichever of isWeiXinAppInstall, toShare or
     * wxPayOrder runs first; the pay path creates it with a null app id and then registers the app
     * id.
     */
    private IWXAPI api;

    @Override
    public int getContentLay() {
        return R.layout.activity_order_pay;
    }

    @Override
    public String getTitleText() {
        return "订单支付";
    }

    @Override
    public String getRightText() {
        return null;
    }

    @Override
    public void initView() {
        // Registered before the order id is checked, so the WeChat pay result subscriber is live
        // even when the page closes early; onDestroy always unregisters.
        EventBus.getDefault().register(this);
        // The doctor flag is read once here and decides which columns, amount rows and pay buttons
        // are shown below.
        mIsDoctor = SharePreUtils.isUserDoctor();
        mOrderId = getIntent().getStringExtra("orderId");
        // With no order id, no view is bound and no request is sent. The dialog's button finishes
        // the activity.
        if (TextUtils.isEmpty(mOrderId)) {
            DialogUtils.showCustomViewDialog(mContext, "订单信息有误，请返回重试",
                    "确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
            return;
        }
        mShowView = findViewById(R.id.acti_order_details_show_view);
        View doctorLay = findViewById(R.id.acti_order_details_doctor_lay);
        View doctorDv = findViewById(R.id.acti_order_details_doctor_dv);
        mDoctorNameTv = findViewById(R.id.acti_order_details_doctor_name_tv);
        // The doctor line is shown only to non-doctor users.
        ViewUtils.setViewVisible(doctorDv, !mIsDoctor);
        ViewUtils.setViewVisible(doctorLay, !mIsDoctor);
        mPatientInfoTv = findViewById(R.id.acti_order_details_patient_info_tv);
        /*病历*/
        mReasonTv = findViewById(R.id.acti_order_details_reason_tv);
        mUseTimesTv = findViewById(R.id.acti_order_details_usetime_tv);
        mRemarkTv = findViewById(R.id.acti_order_details_remark_tv);
        /*就诊人点击*/
        mPatientInfoTv.setOnClickListener(this);
        /*地址*/
        View addressMainLay = findViewById(R.id.acti_order_details_address_main_lay);
        mAddressChooseTv = findViewById(R.id.acti_order_details_address_choose_tv);
        mAddressLay = findViewById(R.id.acti_order_details_address_lay);
        mAddressNameTv = findViewById(R.id.acti_order_details_patient_name_tv);
        mAddressPhoneTv= findViewById(R.id.acti_order_details_patient_phone_tv);
        mAddressAddressTv = findViewById(R.id.acti_order_details_patient_address_tv);
        addressMainLay.setOnClickListener(this);
        /*治疗方法*/
        mPresFloorView = findViewById(R.id.acti_order_details_pres_tips_tv);
        /*保存常用处方*/
        View savePresTv = findViewById(R.id.acti_order_details_pres_save_tv);
        /*列表*/
        /*列表头部*/
        View herbNavSpecTv = findViewById(R.id.acti_order_dt_herb_nav_spec_tv);
        TextView herbNavWeightTv = findViewById(R.id.acti_order_dt_herb_nav_weight_tv);
        View herbNavPriceTv = findViewById(R.id.acti_order_dt_herb_nav_price_tv);
        /*列表*/
        RecyclerView mHerbRv = findViewById(R.id.acti_order_details_pres_herb_rv);
        mHerbTotalWeightTv = findViewById(R.id.acti_order_details_pres_herb_total_weight_tv);
        mHerbTotalMoneyTv = findViewById(R.id.acti_order_details_pres_herb_total_price_tv);
        /*列表底部*/
        View herbTotalSpecTv = findViewById(R.id.acti_order_details_pres_herb_total_spec_tv);
        /*查看全部*/
        mPresMoreLay = findViewById(R.id.acti_order_details_pres_more_lay);
        mPresMoreTv = findViewById(R.id.acti_order_details_pres_more_tv);
        mPresMoreIv = findViewById(R.id.acti_order_details_pres_more_iv);
        /*列表头部，医生登录和普通用户有区别*/
        herbNavWeightTv.setGravity(mIsDoctor ? Gravity.CENTER : Gravity.RIGHT);
        mHerbTotalWeightTv.setGravity(mIsDoctor ? Gravity.CENTER : Gravity.RIGHT);
        // Doctors get the save-prescription button, the price header and the money total. Other
        // users get the spec header and spec total instead.
        ViewUtils.setViewVisible(savePresTv, mIsDoctor);
        ViewUtils.setViewVisible(herbNavSpecTv, !mIsDoctor);
        ViewUtils.setViewVisible(herbNavPriceTv, mIsDoctor);
        ViewUtils.setViewVisible(herbTotalSpecTv, !mIsDoctor);
        ViewUtils.setViewVisible(mHerbTotalMoneyTv, mIsDoctor);
        /*点击*/
        savePresTv.setOnClickListener(this);
        mPresMoreTv.setOnClickListener(this);
        mPresMoreIv.setOnClickListener(this);
        /*金额*/
        View doctorMoneyLay = findViewById(R.id.acti_order_details_doctor_money_lay);
        View orderMoneyLay = findViewById(R.id.acti_order_details_order_money_lay);
        /*处方金额*/
        mPresTotalMoneyTv = findViewById(R.id.acti_order_details_pres_money_tv);
        /*医生费用*/
        mDoctorMoneyTv = findViewById(R.id.acti_order_details_doctor_money_tv);
        /*订单总价*/
        mOrderMoneyTv = findViewById(R.id.acti_order_details_order_money_tv);
        /*运费*/
        mFreightMoneyTv = findViewById(R.id.acti_order_details_freight_money_tv);
        /*支付总价*/
        mPayMoneyTv = findViewById(R.id.acti_order_details_pay_money_tv);
        /*时间*/
        mOrderTimeTv = findViewById(R.id.acti_order_details_time_tv);
        /*医生和普通用户区分*/
        ViewUtils.setViewVisible(doctorMoneyLay, mIsDoctor);
        ViewUtils.setViewVisible(orderMoneyLay, !mIsDoctor);

        /*操作*/
        View mOptPayTv = findViewById(R.id.acti_order_details_opt_pay_tv);
        View mOptPaySelfTv = findViewById(R.id.acti_order_details_opt_pay_self_tv);
        View optPayPatientTv = findViewById(R.id.acti_order_details_opt_pay_patient_tv);
        optPayPatientTv.setOnClickListener(this);
        mOptPaySelfTv.setOnClickListener(this);
        mOptPayTv.setOnClickListener(this);
        // Doctors get two actions, pay for someone else (opt_pay) and pay themselves
        // (opt_pay_self). Other users get only the patient pay button. All three have listeners
        // attached, so which ones the user can reach depends on the visibility set here and in the
        // layout.
        if (mIsDoctor) {
            mOptPayTv.setVisibility(View.VISIBLE);
            mOptPaySelfTv.setVisibility(View.VISIBLE);
        } else {
            optPayPatientTv.setVisibility(View.VISIBLE);
        }
        // Nested scrolling is turned off so the herb list scrolls with the outer page instead of
        // by itself. Making it unfocusable keeps it from grabbing focus and moving the page when
        // its data changes.
        mHerbRv.setNestedScrollingEnabled(false);
        mHerbRv.setFocusable(false);
        mHerbRv.setLayoutManager(new LinearLayoutManager(mContext));
        // The adapter and mHerbList share one list, which updateDisplay fills once the order
        // arrives.
        mHerbAdapter = new AdapterOrderDtHerb(mContext, mHerbList);
        mHerbRv.setAdapter(mHerbAdapter);
        // The dialog must exist before getOrderDetails runs, because that method shows it straight
        // away.
        mDialog = new LoadingDialog(mContext);
        getOrderDetails();
    }

    @Override
    public void dealOtherClick(View v) {
        int vId = v.getId();
        if (R.id.acti_order_details_patient_info_tv == vId) {
            // Opens the patient picker with the current choice. The result comes back in
            // onActivityResult under REQUEST_CODE_CHOOSE_PATIENT.
            ActivityPatientList.launch(mActivity, mPatientInfo, REQUEST_CODE_CHOOSE_PATIENT);
            return;
        }
        if (R.id.acti_order_details_address_main_lay == vId) {
            ActivityReceiveAddressList.launch(mActivity, mAddressInfo, REQUEST_CODE_CHOOSE_ADDRESS);
            return;
        }
        if (R.id.acti_order_details_opt_pay_patient_tv == vId) {
            // A patient counts as missing only when nothing was picked here and the order's pat_id
            // is empty or "0". For example, pat_id "0" with no pick shows the toast, while pat_id
            // "12" passes. The address check below follows the same rule with addressid.
            if (mPatientInfo == null && (TextUtils.isEmpty(mOrderDetails.getPat_id()) || "0".equals(mOrderDetails.getPat_id()))) {
                ToastUtils.showToast(mContext, "请选择就诊人");
                return;
            }
            if (mAddressInfo == null && (TextUtils.isEmpty(mOrderDetails.getAddressid()) || "0".equals(mOrderDetails.getAddressid()))) {
                ToastUtils.showToast(mContext, "请选择收货地址");
                return;
            }
            // Patients and doctors paying for themselves share the same popup and the same pay
            // flow.
            showPaySelfPop();
            return;
        }
        if (R.id.acti_order_details_opt_pay_self_tv == vId) {
            if (mPatientInfo == null && (TextUtils.isEmpty(mOrderDetails.getPat_id()) || "0".equals(mOrderDetails.getPat_id()))) {
                ToastUtils.showToast(mContext, "请选择就诊人");
                return;
            }
            if (mAddressInfo == null && (TextUtils.isEmpty(mOrderDetails.getAddressid()) || "0".equals(mOrderDetails.getAddressid()))) {
                ToastUtils.showToast(mContext, "请选择收货地址");
                return;
            }
            showPaySelfPop();
            return;
        }
        if (R.id.acti_order_details_opt_pay_tv == vId) {
            showPayOtherPop();
            return;
        }
        // Flips the adapter's expand state first, then reads it back so the label and arrow show
        // the new state: "收起" with an up arrow when expanded, "展开" with a down arrow when
        // collapsed.
        if (R.id.acti_order_details_pres_more_tv == vId || R.id.acti_order_details_pres_more_iv == vId) {
            if (mHerbAdapter != null) {
                mHerbAdapter.changeExpandState();
                /*编辑文本和图标改变*/
                boolean isExpand = mHerbAdapter.getExpandState();
                mPresMoreTv.setText(isExpand ? "收起" : "展开");
                mPresMoreIv.setImageDrawable(getResources().getDrawable(isExpand ? R.drawable.ic_arrow_up_theme : R.drawable.ic_arrow_down_theme));
            }
            return;
        }
        if (R.id.acti_order_details_pres_save_tv == vId) {
            // Saving a prescription needs at least one herb; an empty list only shows a toast.
            int count = mHerbList.size();
            if (count == 0) {
                ToastUtils.showToast(mContext, "没有药材信息");
            } else {
                showSavePresDialog();
            }
        }
    }

    /**
     * 保存常用处方
     */
    private void showSavePresDialog() {
        // Built on first use only. The dialog width is three quarters of the screen width, for
        // example 810 px on a 1080 px screen, cast down to an int.
        if (mSavePresDialog == null) {
            mSavePresDialog = new Dialog(mActivity, R.style.my_custom_dialog);
            View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_save_prescription, null);
            mSavePresDialog.setContentView(view);
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.width = (int) (ResourceUtils.getScreenWidth() * 0.75f);
            mSavePresNameEv = view.findViewById(R.id.dialog_save_pres_name_ev);
            View cancelTv = view.findViewById(R.id.dialog_save_pres_cancel_tv);
            View okTv = view.findViewById(R.id.dialog_save_pres_ok_tv);
            /*取消*/
            cancelTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSavePresDialog.dismiss();
                }
            });
            /*确定*/
            okTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The name is trimmed, so input made only of spaces counts as empty: the field
                    // is cleared and the dialog stays open. A valid name closes the dialog before
                    // the request is sent.
                    String name = mSavePresNameEv.getText().toString().trim();
                    if (TextUtils.isEmpty(name)) {
                        ToastUtils.showToast(mContext, "请输入正确的处方名称");
                        mSavePresNameEv.setText("");
                    } else {
                        mSavePresDialog.dismiss();
                        savePrescription(name);
                    }
                }
            });
        }
        // Runs on every show, so a name typed earlier is not offered again.
        mSavePresNameEv.setText("");
        mSavePresDialog.show();
    }

    /**
     * Popup for doctors to hand the order to someone else, either as a QR code of the order link
     * or as a WeChat share. lightOff dims the screen when the popup opens, and the dismiss
     * listener restores it with lightOn, so every way of closing the popup undims the screen.
     */
    private void showPayOtherPop() {
        if (mPayOtherPop == null) {
            mPayOtherPop = new PopupWindow(mContext);
            View view = LayoutInflater.from(mContext).inflate(R.layout.lay_pop_pay_other, null);
            mPayOtherPop.setContentView(view);
            // A non-null background drawable is what lets an outside touch dismiss a PopupWindow
            // on older Android versions. Together with focusable, a tap outside or the back key
            // closes it.
            mPayOtherPop.setBackgroundDrawable(new BitmapDrawable());
            mPayOtherPop.setOutsideTouchable(true);
            mPayOtherPop.setFocusable(true);
            mPayOtherPop.setWidth(ResourceUtils.getScreenWidth());
            mPayOtherPop.setAnimationStyle(R.style.pop_medicine_use_anim);
            mPayOtherPop.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    ResourceUtils.lightOn(mActivity);
                }
            });
            View wxLay = view.findViewById(R.id.lay_pop_pay_other_wx_lay);
            View codeLay = view.findViewById(R.id.lay_pop_pay_other_code_lay);
            /*二维码分享*/
            codeLay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPayOtherPop.dismiss();
                    // The QR screen receives the same link that the WeChat share sends.
                    ActivityShowQrCode.launch(mActivity, mOrderDetails.getLink());
                }
            });
            /*微信分享*/
            wxLay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPayOtherPop.dismiss();
                    toShare();
                }
            });
        }
        ResourceUtils.lightOff(mActivity);
        mPayOtherPop.showAtLocation(mShowView, Gravity.BOTTOM, 0, 0);
    }

    /**
     * 自我支付弹窗
     */
    private void showPaySelfPop() {
        String phoneStatePermiss = Manifest.permission.READ_PHONE_STATE;
        if (!EasyPermissions.hasPermissions(mContext, phoneStatePermiss)) {
            /*申请权限*/
            EasyPermissions.requestPermissions(mActivity, "需要该权限，禁止可能会导致本功能不可用",
                    100, phoneStatePermiss);
        } else {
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
                    public void onDismiss() {
                        ResourceUtils.lightOn(mActivity);
                    }
                });
                View wxLay = view.findViewById(R.id.lay_pop_pay_self_wx_lay);
                View alipayLay = view.findViewById(R.id.lay_pop_pay_self_alipay_lay);
                /*支付宝支付*/
                alipayLay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mPaySelfPop.dismiss();
                        // The pay type is stored before the request because the response callbacks
                        // read mPayType again to decide which SDK to launch.
                        mPayType = PAY_TYPE_ALIPAY;
                        requestPayParam();
                    }
                });
                /*微信支付*/
                wxLay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mPaySelfPop.dismiss();
                        mPayType = PAY_TYPE_WX;
                        requestPayParam();
                    }
                });
            }
            ResourceUtils.lightOff(mActivity);
            mPaySelfPop.showAtLocation(mShowView, Gravity.BOTTOM, 0, 0);
        }
    }

    /**
     * 检查微信是否安装
     */
    public boolean isWeiXinAppInstall() {
        if (api == null) {
            api = WXAPIFactory.createWXAPI(this, MyApplication.WX_APP_ID);
        }
        boolean isWxInstall = api.isWXAppInstalled();
        if (!isWxInstall) {
            ToastUtils.showToast(mContext, "请先安装最新版微信APP");
        }
        return isWxInstall;
    }

    private void toShare() {
        if (!isWeiXinAppInstall()) {
            return;
        }
        if (api == null) {
            api = WXAPIFactory.createWXAPI(this, MyApplication.WX_APP_ID);
        }
        // The first share downloads the doctor's avatar in the background under the loading
        // dialog, and SaveHeadIcTask then calls shareInfo. Later shares use the cached bitmap
        // directly.
        if (mShareThumb == null) {
            mDialog.show();
            new SaveHeadIcTask().execute();
        } else {
            shareInfo();
        }
    }

    /**
     * Builds a WeChat webpage message for the order link. The title is the doctor's name and the
     * description is the name followed directly by the doctor's text, with no separator.
     */
    private void shareInfo() {
        /*将要分享的网页url*/
        String shareUrl = mOrderDetails.getLink();
        String doctorName = mOrderDetails.getDocName();
        String doctorDesc = mOrderDetails.getDocText();
        Bitmap thumbBmp;
        // If the avatar download produced nothing, the launcher icon is used instead. That decoded
        // icon is recycled once the thumbnail has been derived from it.
        if (mShareThumb == null) {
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
        // WXSceneSession sends the card to a WeChat chat rather than to the timeline.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }

    /**
     * Downloads the doctor image, after converting its URL with ImageUtils, on a background thread
     * and stores it in mShareThumb. onPostExecute runs on the UI thread, closes the loading dialog
     * and shares. A failed download still reaches shareInfo, which then falls back to the launcher
     * icon.
     */
    private class SaveHeadIcTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            String doctorHead = mOrderDetails.getDocImg();
            mShareThumb = RequestManager.getHttpBitmap(ImageUtils.convertImageUrl(doctorHead));
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            mDialog.dismiss();
            shareInfo();
        }
    }

    //支付宝回调handler
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // The pay thread puts the Map returned by payV2 into msg.obj, so this
                    // unchecked cast matches what alipayPayOrder sends.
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
                    break;
                }
                default:
                    break;
            }
        }
    };

    /*支付宝支付*/
    private void alipayPayOrder(final String orderInfo) {
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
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

    /*微信支付*/
    private void wxPayOrder(PayParamResult orderInfo) {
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
            // WeChat app payments use the fixed package value "Sign=WXPay" instead of a server
            // field.
            req.packageValue = "Sign=WXPay";
            req.sign = orderInfo.getSign();
            Toast.makeText(mContext, "启动微信", Toast.LENGTH_SHORT).show();
            api.sendReq(req);
        } catch (Exception e) {
            Toast.makeText(mContext, "支付异常，请稍后重试" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /*支付成功处理*/
    private void finishPay() {
        ToastUtils.showToast(mContext, "支付成功");
        EventBus.getDefault().post(new BusEvent.RefreshOrderList());
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Fills every section from mOrderDetails. A null bean, for example a success response that
     * parsed to nothing, shows a dialog that closes the page.
     */
    private void updateDisplay() {
        if (mOrderDetails == null) {
            DialogUtils.showCustomViewDialog(mContext, "信息获取失败，请返回重试",
                    "确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
            return;
        }
        /*就诊人*/
        String patName = mOrderDetails.getPat_name();
        String patAge = mOrderDetails.getPat_age();
        String patSex = mOrderDetails.getGenderText();
        // The patient line is shown only when name, age and sex are all present, in the form name,
        // three spaces, age followed by 岁, three spaces, sex; otherwise it is blank.
        if (TextUtils.isEmpty(patName) || TextUtils.isEmpty(patAge) || TextUtils.isEmpty(patSex)) {
            mPatientInfoTv.setText("");
        } else {
            mPatientInfoTv.setText(patName + "   " + patAge + "岁   " + patSex);
        }
        /*病历*/
        String docName = mOrderDetails.getDocName();
        String reason = mOrderDetails.getReason();
        String useTime = mOrderDetails.getTimes();
        String remark = mOrderDetails.getRemark();
        mDoctorNameTv.setText(docName);
        mReasonTv.setText(reason);
        mUseTimesTv.setText(useTime);
        mRemarkTv.setText(remark);
        /*地址*/
        String addressName = mOrderDetails.getAddressname();
        String addressPhone = mOrderDetails.getAddresstel();
        String addressInfo = mOrderDetails.getAddress();
        // The address block appears only when name, phone and address are all non-empty. Otherwise
        // the "choose address" prompt is shown in its place.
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
        /*处方金额*/
        String presTotalMoney = mOrderDetails.getMedi_money();
        /*医生费用*/
        String doctorMoney = mOrderDetails.getMoney();
        /*运费*/
        String freightMoney = mOrderDetails.getFreight();
        /*支付总价*/
        String payMoney = mOrderDetails.getTotal_money();
        /*时间*/
        String time = mOrderDetails.getTimeText();
        String orderMoney = mOrderDetails.getOrderMoney();
        // Every amount goes through convertHerbMoneyTotal and gets a ¥ prefix. Which of the
        // order-total and doctor-fee rows is visible was decided in initView.
        mPresTotalMoneyTv.setText("¥" + StringUtils.convertHerbMoneyTotal(presTotalMoney));
        mDoctorMoneyTv.setText("¥" + StringUtils.convertHerbMoneyTotal(doctorMoney));
        mOrderMoneyTv.setText("¥" + StringUtils.convertHerbMoneyTotal(orderMoney));
        mFreightMoneyTv.setText("¥" + StringUtils.convertHerbMoneyTotal(freightMoney));
        mPayMoneyTv.setText("¥" + StringUtils.convertHerbMoneyTotal(payMoney));
        mOrderTimeTv.setText(time);
        /*药材信息*/
        List<HerbPrescription> herbList = mOrderDetails.getHerbs();
        // Refills the shared list in place so the adapter, which holds the same list, sees the new
        // herbs after the notify call.
        mHerbList.clear();
        mHerbList.addAll(herbList);
        mHerbAdapter.notifyDataSetChanged();
        /*超过默认展开数目*/
        ViewUtils.setViewVisible(mPresMoreLay, herbList.size() > AdapterOrderDtHerb.EXPAND_SHOW_COUNT);
        /*药方名称*/
        String count = mOrderDetails.getNum();
        String ways = mOrderDetails.getWays();
        // Floor title such as "处方(7剂)" followed by the ways text, for an order whose num is "7".
        mPresFloorView.setFloorName("处方(" + count + "剂)" + ways);
        /*价格总价*/
        BigDecimal allPriceBd = new BigDecimal(Float.toString(0));
        BigDecimal allWeightBd = new BigDecimal(Float.toString(0));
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

    /**
     * 服务器请求，生成支付参数*/
    private void requestPayParam() {
        // A patient or address picked on this page is first saved into the order.
        String patientId = mPatientInfo == null ? mOrderDetails.getPat_id() : mPatientInfo.getPatientId();
        String addressId = mAddressInfo == null ? mOrderDetails.getAddressid() : mAddressInfo.getAddressId();
        if (!patientId.equals(mOrderDetails.getPat_id()) || !addressId.equals(mOrderDetails.getAddressid())) {
            saveOrderChoice(patientId, addressId);
            return;
        }
        // Dispatches on the stored pay type. Any value other than the two known types skips the
        // server and goes straight to finishPay.
        if (PAY_TYPE_ALIPAY == mPayType) {
            requestAliPayParam();
        } else if (PAY_TYPE_WX == mPayType) {
            requestWxPayParam();
        } else {
            finishPay();
        }
    }

    /**
     * 保存本页选择的就诊人和收货地址到订单，成功后继续支付*/
    private void saveOrderChoice(final String patientId, final String addressId) {
        mDialog.show();
        String tag = "saveOrderChoice";
        Map<String, String> paramMap = ParamUtils.getOrderEditParamMap(mOrderDetails, patientId, addressId);
        RequestManager.getDataFromServer(mActivity, RequestHelper.ORDER_EDIT, paramMap, tag, new RequestObjectCallBack<String>(tag, mActivity, String.class) {
            @Override
            public void onSuccessResult(String response) {
                mDialog.dismiss();
                mOrderDetails.pat_id = patientId;
                mOrderDetails.addressid = addressId;
                requestPayParam();
            }

            @Override
            public void onErrorResult(String message) {
                mDialog.dismiss();
                String showMsg = TextUtils.isEmpty(message) ? "提交失败" : message;
                DialogUtils.showCustomViewDialog(mContext, showMsg,
                        "确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            }

            @Override
            public void onFail(Exception e) {
                mDialog.dismiss();
                DialogUtils.showCustomViewDialog(mContext, "请求异常，请重试",
                        "确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            }
        });
    }

    /**
     * Asks the server for the Alipay order string for this order_num, with null turned into a safe
     * value by convertNull. The response string is handed to the Alipay SDK unchanged.
     */
    private void requestAliPayParam() {
        mDialog.show();
        String tag = "requestAliPayParam";
        Map<String, String> paramMap = ParamUtils.getParamMap();
        paramMap.put("order_num", StringUtils.convertNull(mOrderDetails.getOrder_num()));
        RequestManager.getDataFromServer(mActivity, RequestHelper.ORDER_PAY_ALIPAY, paramMap, tag, new RequestObjectCallBack<String>(tag, mActivity, String.class) {
            @Override
            public void onSuccessResult(String response) {
                mDialog.dismiss();
                // mPayType is read again when the response arrives. Only the Alipay type launches
                // the SDK; any other value goes to finishPay.
                if (PAY_TYPE_ALIPAY == mPayType) {
                    ToastUtils.showToast(mContext, "启动支付宝");
                    alipayPayOrder(response);
                } else {
                    finishPay();
                }
            }

            @Override
            public void onErrorResult(String message) {
                mDialog.dismiss();
                String showMsg = TextUtils.isEmpty(message) ? "提交失败" : message;
                DialogUtils.showCustomViewDialog(mContext, showMsg,
                        "确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            }

            @Override
            public void onFail(Exception e) {
                mDialog.dismiss();
                DialogUtils.showCustomViewDialog(mContext, "请求异常，请重试",
                        "确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            }
        });
    }

    /**
     * Asks the server for the WeChat pay parameters, parsed into PayParamResult. A null result
     * shows a retry dialog. For a non-null result, only the WeChat pay type opens WeChat; any
     * other type goes to finishPay.
     */
    private void requestWxPayParam() {
        mDialog.show();
        String tag = "requestWxPayParam";
        Map<String, String> paramMap = ParamUtils.getParamMap();
        paramMap.put("order_num", StringUtils.convertNull(mOrderDetails.getOrder_num()));
        RequestManager.getDataFromServer(mActivity, RequestHelper.ORDER_PAY_WXPAY, paramMap, tag, new RequestObjectCallBack<PayParamResult>(tag, mActivity, PayParamResult.class) {
            @Override
            public void onSuccessResult(PayParamResult response) {
                mDialog.dismiss();
                if (response != null) {
                    if (PAY_TYPE_WX == mPayType) {
                        ToastUtils.showToast(mContext, "启动微信");
                        wxPayOrder(response);
                    } else {
                        finishPay();
                    }
                } else {
                    DialogUtils.showCustomViewDialog(mContext, "提交失败，请重试",
                            "确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                }
            }

            @Override
            public void onErrorResult(String message) {
                mDialog.dismiss();
                String showMsg = TextUtils.isEmpty(message) ? "提交失败" : message;
                DialogUtils.showCustomViewDialog(mContext, showMsg,
                        "确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            }

            @Override
            public void onFail(Exception e) {
                mDialog.dismiss();
                DialogUtils.showCustomViewDialog(mContext, "请求异常，请重试",
                        "确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            }
        });
    }

    /**
     * 保存处方*/
    private void savePrescription(String name) {

        mDialog.show();
        String tag = "submitPresEdit";
        Map<String, String> paramMap = ParamUtils.getParamMap();
        paramMap.put("pname", name);
        paramMap.put("uid", SharePreUtils.getUserId());
        paramMap.put("pctx", "");
        paramMap.put("midstext", ParseUtils.toJsonString(ParamUtils.getHerbParamList(mHerbList)));
        RequestManager.getDataFromServer(mActivity, RequestHelper.MY_PRESCRIPTION_ADD, paramMap, tag, new RequestStringCallBack(tag, mActivity) {
            @Override
            public void onSuccessResult(String response) {
                mDialog.dismiss();
                DialogUtils.showCustomViewDialog(mContext, "提交成功",
                        "确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            }

            @Override
            public void onErrorResult(String message) {
                mDialog.dismiss();
                String showMsg = TextUtils.isEmpty(message) ? "提交失败" : message;
                DialogUtils.showCustomViewDialog(mContext, showMsg,
                        "确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            }

            @Override
            public void onFail(Exception e) {
                mDialog.dismiss();
                DialogUtils.showCustomViewDialog(mContext, "请求异常，请重试",
                        "确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            }
        });
    }

    /**
     * Fetches the order by the id from the intent. Success stores the bean and redraws, while
     * updateDisplay handles a null bean. Both error and failure show a dialog that closes the
     * page, because nothing on it works without the order.
     */
    private void getOrderDetails() {
        mDialog.show();
        String tag = "getOrderDetails";
        Map<String, String> paramMap = ParamUtils.getParamMap();
        paramMap.put("id", mOrderId);
        RequestManager.getDataFromServer(mContext, RequestHelper.ORDER_DETAILS, paramMap,
                tag, new RequestObjectCallBack<OrderDetails>(tag, mContext, OrderDetails.class) {
                    @Override
                    public void onSuccessResult(OrderDetails bean) {
                        mDialog.dismiss();
                        mOrderDetails = bean;
                        updateDisplay();
                    }

                    @Override
                    public void onErrorResult(String message) {
                        mDialog.dismiss();
                        String showMsg = TextUtils.isEmpty(message) ? "信息获取失败，请返回重试" : message;
                        DialogUtils.showCustomViewDialog(mContext, showMsg,
                                "确定", new DialogInterface.OnClickListener() {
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
                        DialogUtils.showCustomViewDialog(mContext, "请求异常",
                                "确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                });
                    }
                });
    }

    /**
     * Shows a patient picked here in the same format updateDisplay uses. Unlike updateDisplay, it
     * does not check for empty fields, and a null pick blanks the line.
     */
    private void updatePatientDisplay() {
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
     * Shows a picked address and hides the "choose" prompt; a null pick swaps them back.
     */
    private void updateAddressDisplay() {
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (REQUEST_CODE_CHOOSE_PATIENT == requestCode) {
            if (RESULT_OK == resultCode && data != null) {
                mPatientInfo = (PatientInfo) data.getSerializableExtra("patientInfo");
                updatePatientDisplay();
            }
        } else if (REQUEST_CODE_CHOOSE_ADDRESS == requestCode) {
            if (RESULT_OK == resultCode && data != null) {
                mAddressInfo = (ReceiveAddress) data.getSerializableExtra("addressInfo");
                updateAddressDisplay();
            }
        }
    }

    /**
     * WeChat pay result delivered on the main thread. ERR_OK finishes the payment and
     * ERR_USER_CANCEL shows a cancel notice. A null event or any other code shows the failure
     * notice, and the page stays open so the user can try again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void WxEventBus(BusEvent.EventWxResult event) {
        LogUtils.showLog("testweixinpay", "WxEventBus------SubOrder---" + mContext.getClass().getName());
        /*是否有数据或者支付失败*/
        if (event == null) {
            DialogUtils.showCustomViewDialog(mContext, "温馨提示！", "微信付款失败！", null, "确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            return;
        }
        if (event.getCode() == BaseResp.ErrCode.ERR_OK) {
            finishPay();
        } else if (event.getCode() == BaseResp.ErrCode.ERR_USER_CANCEL) {
            DialogUtils.showCustomViewDialog(mContext, "温馨提示！", "已取消付款！", null, "确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        } else {
            DialogUtils.showCustomViewDialog(mContext, "温馨提示！", "微信付款失败！", null, "确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
