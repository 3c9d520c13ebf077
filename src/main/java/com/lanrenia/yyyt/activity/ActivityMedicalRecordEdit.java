/*
 * Lets the user build or revise an herbal prescription order and send it to the server as a new
 * order or as an edit. The order covers the herb list, dose count, frequency, take type,
 * diagnosis, fee, advice, patient and delivery address. Four static launchers set the intent
 * extras that initView reads. With an order id the form is filled from the server's order details;
 * without one, a locally saved draft may be restored. The herb list, the one-dose price
 * mAllPriceBd and the chosen patient and address are shared state, kept in step by
 * onActivityResult, the two fill methods and submitEdit. Submitting may first save a named common
 * prescription and then calls submitOrder, while pressing back always offers to keep the form as a
 * local draft through SavePresTask.
 */
package com.lanrenia.yyyt.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.adapter.AdapterMedicalRecordHerb;
import com.lanrenia.yyyt.adapter.AdapterNormalSheet;
import com.lanrenia.yyyt.bean.HerbInfo;
import com.lanrenia.yyyt.bean.HerbParam;
import com.lanrenia.yyyt.bean.HerbPrescription;
import com.lanrenia.yyyt.bean.OrderDetails;
import com.lanrenia.yyyt.bean.PatientInfo;
import com.lanrenia.yyyt.bean.ReceiveAddress;
import com.lanrenia.yyyt.bean.SavedPresOrder;
import com.lanrenia.yyyt.request.ParamUtils;
import com.lanrenia.yyyt.request.ParseUtils;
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
import com.lanrenia.yyyt.view.LoadingDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 *
 * 电子处方界面
 *
 */

public class ActivityMedicalRecordEdit extends BaseActivity  {

    /**
     * Request codes for the screens started from here; onActivityResult tells the three results
     * apart by these values, so they must stay distinct.
     */
    private static final int REQUEST_CODE_CHOOSE_PATIENT = 1001;
    private static final int REQUEST_CODE_ADD_PRESCRIPTION = 1000;
    private static final int REQUEST_CODE_CHOOSE_ADDRESS = 1002;

    // 接收传递的参数
    private String mOrderId;
    /**
     * Patient passed in by the list launcher or picked on the patient screen. When set, it takes
     * precedence over the patient id taken from order details or a restored draft.
     */
    private PatientInfo mPatientInfo;
    /**
     * Delivery address passed in or picked on the address screen. Like mPatientInfo, it overrides
     * the address id stored from order details or a draft.
     */
    private ReceiveAddress mAddressInfo;

    /**
     * mPresHerbTv shows the herb count and total weight; mChangePresTv reads "添加" when the list is
     * empty and "修改" otherwise.
     */
    private TextView mPresHerbTv,mChangePresTv;
    private RecyclerView mPresHerbRv;

    /**
     * Dose count, diagnosis and consultation fee inputs. A change to the count text recomputes the
     * displayed total through the watcher in initView.
     */
    private EditText mPresCountEv, mReasonEv, mMoneyEv;
    private TextView mHerbTotalTv,mTimesTv;

    /**
     * The three take-type buttons. Exactly one is drawn as checked by changeDrinkType, matching
     * mDrinkType.
     */
    private TextView mDrinkTypeInnerTv,mDrinkTypeOuterTv,mDrinkTypeOtherTv;

    private ImageView mSaveToIv;
    private EditText mPresNameEv,mRemarkEv;

    /**
     * The patient line is also the tap target for choosing a patient. mAddressLay and
     * mAddressChooseTv are shown alternately: the filled address block when an address is known,
     * the "choose" prompt when it is not.
     */
    private TextView mPatientInfoTv,mAddressChooseTv;
    private View mAddressLay;
    private TextView mPatientNameTv,mPatientPhoneTv,mPatientAddressTv;

    /**
     * Backing list for the herb RecyclerView. It is cleared and refilled in place, never replaced,
     * because the adapter was built over this same list object.
     */
    private AdapterMedicalRecordHerb mHerbAdapter;
    private List<HerbInfo> mHerbList = new ArrayList<>();

    /**
     * Take-type codes. They are mapped to and from the strings "内服", "外用" and "灌肠" in submitEdit,
     * SavePresTask and both fill methods; -1 is used for an unknown string and leaves no type
     * selected.
     */
    private static final int DRINK_TYPE_INNER = 0;
    private static final int DRINK_TYPE_OUTER = 1;
    private static final int DRINK_TYPE_OTHER = 2;
    private int mDrinkType = DRINK_TYPE_INNER;

    /**
     * Whether a named common prescription should also be saved on submit; toggled only through
     * changeSaveState so the checkbox icon and name field follow it.
     */
    private boolean mIsSavePres = false;

    /**
     * One loading dialog shared by the order-detail fetch, the submit requests and the draft save;
     * each path shows it and every callback dismisses it.
     */
    private LoadingDialog mDialog;

    // 总价
    private BigDecimal mAllPriceBd;
    /**
     * Set by launchSubscribeOrder: the patient and address are then fixed, success refreshes the
     * subscribe list, and the pay screen opens with mOrderId.
     */
    private boolean mIsSubscribe = false;
    /**
     * Set by launchOrderNew: the existing order only pre-fills the form, and submit goes to
     * ORDER_ADD even though mOrderId is not empty.
     */
    private boolean mIsNewOrder = false;

    // 从Fragment跳转到此界面，编辑订单
    public static void launchOrderEdit(Fragment fragment, String orderId) {
        // Plain startActivity, so the fragment gets no result; the form fetches and edits the
        // order with the given id.
        Intent toIt = new Intent(fragment.getContext(), ActivityMedicalRecordEdit.class);
        toIt.putExtra("orderId", orderId);
        fragment.startActivity(toIt);
    }

    // 列表界面跳转到此界面(若orderId不空，表示编辑未付款订单；若orderId为空，表示“下单”操作)
    public static void launchOrderEdit(Activity activity, String orderId, PatientInfo patientInfo, ReceiveAddress addressInfo, int requestCode) {
        // Started for a result; submitOrder sets RESULT_OK before finishing so the caller can
        // refresh. The patient and address extras may be null, and when set they win over the
        // order's own values.
        Intent toIt = new Intent(activity, ActivityMedicalRecordEdit.class);
        toIt.putExtra("orderId", orderId);
        toIt.putExtra("patientInfo", patientInfo);
        toIt.putExtra("addressInfo",addressInfo);
        activity.startActivityForResult(toIt, requestCode);
    }

    // 以已有订单为基础新建订单
    public static void launchOrderNew(Activity activity, String orderId) {
        // The order id is sent only to load its details as a template. mIsNewOrder makes
        // submitEdit post to ORDER_ADD and submitOrder open the pay screen with the id the server
        // returns.
        Intent toIt = new Intent(activity, ActivityMedicalRecordEdit.class);
        toIt.putExtra("orderId", orderId);
        toIt.putExtra("isNewOrder", true);
        activity.startActivity(toIt);
    }

    // 预约订单跳转到此界面：下单
    public static void launchSubscribeOrder(Activity activity, String orderId) {
        // The order id stays the target of ORDER_EDIT on submit, and after success the same id is
        // handed to the pay screen.
        Intent toIt = new Intent(activity, ActivityMedicalRecordEdit.class);
        toIt.putExtra("orderId", orderId);
        toIt.putExtra("isSubscribe", true);
        activity.startActivity(toIt);
    }

    // 新建处方
    public static void launch(Context context) {
        // No extras: the form starts empty and initView offers to restore a saved draft if one
        // exists.
        Intent toIt = new Intent(context, ActivityMedicalRecordEdit.class);
        context.startActivity(toIt);
    }

    @Override
    public int getContentLay() {
        return R.layout.activity_medical_record_edit;
    }

    @Override
    public String getTitleText() {
        return "电子处方";
    }

    @Override
    public String getRightText() {
        return null;
    }

    @Override
    public void initView() {
        // Missing extras read as null or false here, which is how the bare launch() variant ends
        // up in the new-order path.
        mOrderId = getIntent().getStringExtra("orderId");
        mPatientInfo = (PatientInfo) getIntent().getSerializableExtra("patientInfo");
        mAddressInfo = (ReceiveAddress) getIntent().getSerializableExtra("addressInfo");
        mIsSubscribe = getIntent().getBooleanExtra("isSubscribe", mIsSubscribe);
        mIsNewOrder = getIntent().getBooleanExtra("isNewOrder", mIsNewOrder);

        mPresHerbTv = findViewById(R.id.acti_medical_record_pres_count_tv); // 描述
        mChangePresTv = findViewById(R.id.acti_medical_record_pres_change_tv); // 修改
        mPresHerbRv = findViewById(R.id.acti_medical_record_pres_herb_rv); // 药材列表
        mChangePresTv.setOnClickListener(this);
        View addCountTv = findViewById(R.id.acti_medical_record_count_add_tv); // 加号
        View reduceCountTv = findViewById(R.id.acti_medical_record_count_reduce_tv); // 减号
        mPresCountEv = findViewById(R.id.acti_medical_record_count_ev); // 数量
        mTimesTv = findViewById(R.id.acti_medical_record_times_tv);// 频次
        mHerbTotalTv = findViewById(R.id.acti_medical_record_herb_total_tv); // 费用
        mTimesTv.setOnClickListener(this);
        reduceCountTv.setOnClickListener(this);
        addCountTv.setOnClickListener(this);
        // Only onTextChanged acts: every edit of the count, typed or set from code, reprices the
        // total through multiplyAllPrice.
        mPresCountEv.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                multiplyAllPrice();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mDrinkTypeInnerTv = findViewById(R.id.acti_medical_record_drink_type_inner_tv); // 内服
        mDrinkTypeOuterTv = findViewById(R.id.acti_medical_record_drink_type_outer_tv); // 外用
        mDrinkTypeOtherTv = findViewById(R.id.acti_medical_record_drink_type_other_tv); // 灌肠
        mReasonEv = findViewById(R.id.acti_medical_record_reason_tv); // 诊断信息
        mMoneyEv = findViewById(R.id.acti_medical_record_money_tv); // 诊费
        mRemarkEv = findViewById(R.id.acti_medical_record_remark_tv); // 医嘱
        mSaveToIv = findViewById(R.id.acti_medical_record_save_pres_iv);
        View saveToTv = findViewById(R.id.acti_medical_record_save_pres_tv);
        mPresNameEv = findViewById(R.id.acti_medical_record_save_pres_ev);
        saveToTv.setOnClickListener(this);
        mSaveToIv.setOnClickListener(this);
        mDrinkTypeOtherTv.setOnClickListener(this);
        mDrinkTypeOuterTv.setOnClickListener(this);
        mDrinkTypeInnerTv.setOnClickListener(this);
        mPatientInfoTv = findViewById(R.id.acti_medical_record_patient_info_tv); // 病人信息
        mAddressChooseTv = findViewById(R.id.acti_medical_record_address_choose_tv); // 地址选择
        View addressMainLay = findViewById(R.id.acti_medical_record_address_main_lay); // 地址主界面
        mAddressLay = findViewById(R.id.acti_medical_record_address_lay); // 地址
        mPatientNameTv = findViewById(R.id.acti_medical_record_patient_name_tv); // 姓名
        mPatientPhoneTv = findViewById(R.id.acti_medical_record_patient_phone_tv); // 手机
        mPatientAddressTv = findViewById(R.id.acti_medical_record_patient_address_tv); // 地址
        addressMainLay.setOnClickListener(this);
        mPatientInfoTv.setOnClickListener(this);
        View patientRightIv = findViewById(R.id.acti_medical_record_patient_info_right_iv); // 箭头
        View addressRightIv = findViewById(R.id.acti_medical_record_patient_address_right_iv); // 地址箭头
        View submitTv = findViewById(R.id.acti_medical_record_submit_tv); // 提交
        submitTv.setOnClickListener(this);

        // 药材列表
        mPresHerbRv.setNestedScrollingEnabled(false);
        mPresHerbRv.setLayoutManager(new LinearLayoutManager(mContext));
        mPresHerbRv.setFocusable(false);
        mHerbAdapter = new AdapterMedicalRecordHerb(mContext,mHerbList);
        mPresHerbRv.setAdapter(mHerbAdapter);

        // A subscribe order cannot change patient or address (dealOtherClick ignores those taps),
        // so the arrows that hint at a choice are hidden.
        if (mIsSubscribe){
            patientRightIv.setVisibility(View.GONE);
            addressRightIv.setVisibility(View.GONE);
        }

        // Fee defaults to the user's stored service fee; updateOrderDisplay or updateSavedPresInfo
        // may overwrite it later.
        mMoneyEv.setText(SharePreUtils.getUserDefService());

        // Created before getOrderDetails below, which shows it at once; moving this line after
        // that call would make the fetch use a null dialog.
        mDialog = new LoadingDialog(mContext);

        // 有传进来的订单id，那么就获取订单信息进行更新； 没有orderid就查看是否有保存的订单处方，是否恢复
        if (!TextUtils.isEmpty(mOrderId)){
            getOrderDetails();
        }else {
            if (SharePreUtils.getLastPresInfo() != null){
                showRestoreDialog();
            }
        }
    }

    /**
     * Handles the clicks registered in initView, matched by view id; the icon and the label of the
     * save option both toggle the same state.
     */
    @Override
    public void dealOtherClick(View v) {
        int vId = v.getId();
        if (R.id.acti_medical_record_pres_change_tv == vId){
            // Opens the herb editor with the current list; the edited list comes back under
            // REQUEST_CODE_ADD_PRESCRIPTION.
            ActivityHerbMedicineEdit.launch(mActivity,mHerbList,REQUEST_CODE_ADD_PRESCRIPTION);
        }else if (R.id.acti_medical_record_count_add_tv == vId){ // 数量加号
            changePresCount(true);
        }else if (R.id.acti_medical_record_count_reduce_tv == vId){ // 数量减号
            changePresCount(false);
        }else if (R.id.acti_medical_record_times_tv == vId){ // 点击频次
            showChooseTime();
        }else if (R.id.acti_medical_record_drink_type_inner_tv == vId){ // 内服
            changeDrinkType(DRINK_TYPE_INNER);
        }else if (R.id.acti_medical_record_drink_type_outer_tv == vId){ // 外用
            changeDrinkType(DRINK_TYPE_OUTER);
        }else if (R.id.acti_medical_record_drink_type_other_tv == vId){ // 灌肠
            changeDrinkType(DRINK_TYPE_OTHER);
        }else if (R.id.acti_medical_record_save_pres_iv == vId || R.id.acti_medical_record_save_pres_tv == vId){ // 保存处方切换状态
            changeSaveState();
        }else if (R.id.acti_medical_record_patient_info_tv == vId) { // 就诊人信息
            if (!mIsSubscribe){
                ActivityPatientList.launch(mActivity, mPatientInfo,REQUEST_CODE_CHOOSE_PATIENT);
            }

        }else if (R.id.acti_medical_record_address_main_lay == vId){ // 收货地址
            if (!mIsSubscribe){
                ActivityReceiveAddressList.launch(mActivity, mAddressInfo, REQUEST_CODE_CHOOSE_ADDRESS);
            }
        }else if (R.id.acti_medical_record_submit_tv == vId){ // 提交修改
            submitEdit();
        }

    }

    // 用量选择
    private Dialog mUseTimeDialog;
    private String mUseTime;
    private List<String> mUseTimeList = new ArrayList<>();
    private void showChooseTime() {
        // The options are added inside this branch, so they go into mUseTimeList only once even
        // though the dialog is shown many times.
        if (mUseTimeDialog == null){
            mUseTimeDialog = new Dialog(mContext,R.style.my_custom_dialog);
            View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_lv_with_cancel, null);
            mUseTimeDialog.setContentView(view);
            View cancelTv = view.findViewById(R.id.dialog_lv_with_cancel_tv);
            cancelTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mUseTimeDialog.dismiss();
                }
            });
            ListView lv = view.findViewById(R.id.dialog_lv_with_cancel_lv);
            lv.setFocusable(false);

            mUseTimeList.add("一日一次");
            mUseTimeList.add("一日两次");
            mUseTimeList.add("一日三次");
            mUseTimeList.add("一日四次");
            // Caps the list at five and a half rows of 50dp when there are more than five options,
            // so a long list scrolls and hints that more rows follow.
            if (mUseTimeList.size() > 5) {
                int itemHeight = ResourceUtils.dpToPx(50);
                lv.getLayoutParams().height = (int) (itemHeight * 5.5f);
            }
            AdapterNormalSheet adapter = new AdapterNormalSheet(mContext, mUseTimeList);
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Guards against a position outside the list before the choice is stored and
                    // shown.
                    if (position >= 0 && position < mUseTimeList.size()){
                        mUseTime = mUseTimeList.get(position);
                        mTimesTv.setText(mUseTime);
                        mUseTimeDialog.dismiss();
                    }
                }
            });

            // Full screen width, pinned to the bottom with a slide animation, so the picker
            // appears as a bottom sheet.
            view.getLayoutParams().width = ResourceUtils.getScreenWidth();
            Window window = mUseTimeDialog.getWindow();
            if (window != null){
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.gravity = Gravity.BOTTOM;
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(lp);
                window.setWindowAnimations(R.style.dialog_anim_bot_top);
            }

        }
        mUseTimeDialog.show();
    }

    // 选择或者放弃保存常用处方
    private void changeSaveState() {
        // Flips the flag, then swaps the checkbox icon and shows or hides the name field.
        // INVISIBLE rather than GONE keeps the field's space, so the layout does not shift.
        mIsSavePres = !mIsSavePres;
        mSaveToIv.setImageDrawable(getResources().getDrawable(mIsSavePres ? R.drawable.ic_check_checked : R.drawable.ic_check_normal));
        mPresNameEv.setVisibility(mIsSavePres ? View.VISIBLE : View.INVISIBLE);
    }

    // 修改服药方式
    private void changeDrinkType(int type) {
        // Returns early when the type is already selected, so the previous button is not reset and
        // then redrawn.
        if (mDrinkType == type){
            return;
        }

        // First clears the look of the current selection, then checks the new one. The default
        // branch handles -1 from the fill methods by clearing all three buttons; mDrinkType then
        // becomes -1 and submitEdit asks the user to choose a type.
        switch (mDrinkType){
            case DRINK_TYPE_INNER:
                mDrinkTypeInnerTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_drink_type_normal));
                mDrinkTypeInnerTv.setTextColor(getResources().getColor(R.color.color_tv_grey));
                break;
            case DRINK_TYPE_OUTER:
                mDrinkTypeOuterTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_drink_type_normal));
                mDrinkTypeOuterTv.setTextColor(getResources().getColor(R.color.color_tv_grey));
                break;
            case DRINK_TYPE_OTHER:
                mDrinkTypeOtherTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_drink_type_normal));
                mDrinkTypeOtherTv.setTextColor(getResources().getColor(R.color.color_tv_grey));
                break;

        }

        switch (type){
            case DRINK_TYPE_INNER:
                mDrinkTypeInnerTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_drink_type_checked));
                mDrinkTypeInnerTv.setTextColor(getResources().getColor(R.color.color_white));
                break;
            case DRINK_TYPE_OUTER:
                mDrinkTypeOuterTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_drink_type_checked));
                mDrinkTypeOuterTv.setTextColor(getResources().getColor(R.color.color_white));
                break;
            case DRINK_TYPE_OTHER:
                mDrinkTypeOtherTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_drink_type_checked));
                mDrinkTypeOtherTv.setTextColor(getResources().getColor(R.color.color_white));
                break;
            default:
                mDrinkTypeInnerTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_drink_type_normal));
                mDrinkTypeInnerTv.setTextColor(getResources().getColor(R.color.color_tv_grey));
                mDrinkTypeOuterTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_drink_type_normal));
                mDrinkTypeOuterTv.setTextColor(getResources().getColor(R.color.color_tv_grey));
                mDrinkTypeOtherTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_drink_type_normal));
                mDrinkTypeOtherTv.setTextColor(getResources().getColor(R.color.color_tv_grey));
                break;
        }

        mDrinkType = type;
    }

    // 修改处方数量
    private void changePresCount(boolean isAdd) {
        // Decreasing stops at 1: from a count of 1, count - 1 is 0, so the toast shows and the
        // text is left as it is.
        int count = StringUtils.convertString2Count(mPresCountEv.getText().toString());
        if (!isAdd && count - 1 <= 0){
            ToastUtils.showToast(mContext,"请选择正确的剂量");
        }else {
            if (isAdd) {
                // Setting the text fires the watcher, and the cursor is moved to the end so
                // further typing appends.
                mPresCountEv.setText("" + (count + 1));
                mPresCountEv.setSelection(mPresCountEv.getText().length());
            } else {
                mPresCountEv.setText("" + (count - 1));
                mPresCountEv.setSelection(mPresCountEv.getText().length());
            }

            multiplyAllPrice();
        }
    }

    // 处方数量变化时候刷新总价
    private void multiplyAllPrice() {
        // Nothing is shown until mAllPriceBd exists, which happens only after a herb list is
        // loaded, restored or returned. An empty count is treated as 1. For example, a one-dose
        // price of 11 and a count of 3 shows ¥ of 33.
        if (mAllPriceBd != null) {
            String presCount = mPresCountEv.getText().toString();
            if (TextUtils.isEmpty(presCount)) {
                presCount = "1";
            }
            BigDecimal presCountBd = new BigDecimal(presCount);
            presCountBd = presCountBd.multiply(mAllPriceBd);
            mHerbTotalTv.setText("¥"+ StringUtils.convertHerbMoneyTotal(presCountBd.floatValue()));
        }
    }

    // 更改就诊人信息
    private void updatePatientDisplay() {
        // Shows "name   age岁   sex", or clears the line when the picked patient is null.
        if (mPatientInfo != null){
            String name = mPatientInfo.getPatientName();
            String sex = mPatientInfo.getPatientSexName();
            String age = mPatientInfo.getPatientAge();
            mPatientInfoTv.setText(name+"   "+age+"岁   "+sex);
        }else {
            mPatientInfoTv.setText("");
        }
    }

    // 更改病人地址
    private void updateAddressDisplay() {
        // Fills the address block and hides the prompt, or shows the prompt alone when no address
        // was returned.
        if (mAddressInfo != null){
            String name = mAddressInfo.getUserName();
            String phone = mAddressInfo.getUserMobile();
            String address = mAddressInfo.getUserAddress();
            mPatientNameTv.setText(name);
            mPatientPhoneTv.setText(phone);
            mPatientAddressTv.setText(address);

            mAddressLay.setVisibility(View.VISIBLE);
            mAddressChooseTv.setVisibility(View.GONE);
        }else {
            mAddressLay.setVisibility(View.GONE);
            mAddressChooseTv.setVisibility(View.VISIBLE);
        }
    }

    // 提交处方修改
    private String mOrderAddressId,mOrderPatientId;
    /**
     * Checks the inputs in a fixed order and stops at the first failure with a toast: herbs, count
     * above zero, frequency, take type, diagnosis, fee, advice, and, only when saving a common
     * prescription, its name. Only when all pass does it build the request map and send it.
     */
    private void submitEdit() {
        // 药材
        if (mHerbList.size() == 0){
            ToastUtils.showToast(mContext, "请选择处方");
        }else  {
            // 药材
            List<HerbParam> herbParamList = new ArrayList<>(mHerbList.size());
            for (HerbInfo herbInfo : mHerbList) {
                HerbParam herbParam = new HerbParam();
                herbParam.herbId = herbInfo.getId();
                herbParam.herbWeight = herbInfo.getHerbWeight();
                herbParam.herbUses = herbInfo.getHerbDesc();
                herbParamList.add(herbParam);
            }
            // 剂量
            String count = mPresCountEv.getText().toString().trim();
            if (StringUtils.convertString2Count(count) <= 0){
                ToastUtils.showToast(mContext,"请选择剂量");
            }else if (TextUtils.isEmpty(mUseTime)) {
                ToastUtils.showToast(mContext,"请选择用量");
            }else { // 服用方式
                String takeType = "";
                if (mDrinkType == DRINK_TYPE_INNER) {
                    takeType = "内服";
                } else if (DRINK_TYPE_OUTER == mDrinkType) {
                    takeType = "外用";
                } else if (DRINK_TYPE_OTHER == mDrinkType) {
                    takeType = "灌肠";
                }
                if (TextUtils.isEmpty(takeType)) {
                    ToastUtils.showToast(mContext,"请选择服用方式");
                }else {
                    String reason = mReasonEv.getText().toString().trim();
                    if (TextUtils.isEmpty(reason)) {
                        ToastUtils.showToast(mContext,"请输入诊断信息");
                        // Clearing the field after focusing it removes whitespace-only input,
                        // which trim made count as empty.
                        mReasonEv.requestFocus();
                        mReasonEv.setText("");
                    }else {
                        String money = mMoneyEv.getText().toString().trim();
                        if (TextUtils.isEmpty(money)) {
                            ToastUtils.showToast(mContext,"请输入诊费");
                            mMoneyEv.requestFocus();
                            mMoneyEv.setText("");
                        }else {
                            String remark = mRemarkEv.getText().toString().trim();
                            if (TextUtils.isEmpty(remark)) {
                                ToastUtils.showToast(mContext,"请输入医嘱信息");
                                mRemarkEv.requestFocus();
                                mRemarkEv.setText("");
                            }else {
                                // Starts from the fallback ids and replaces each with the picked
                                // object's id when one exists, so a newly chosen patient or
                                // address always wins.
                                String patientId = StringUtils.convertNull(mOrderPatientId),addressId = StringUtils.convertNull(mOrderAddressId) ;
                                if (mPatientInfo != null){
                                    patientId = mPatientInfo.getPatientId();
                                }
                                if (mAddressInfo != null){
                                    addressId = mAddressInfo.getAddressId();
                                }
                                String presName = mPresNameEv.getText().toString().trim();
                                if (mIsSavePres && TextUtils.isEmpty(presName)){
                                    ToastUtils.showToast(mContext,"请输入处方名称");
                                    mPresNameEv.requestFocus();
                                    mPresNameEv.setText("");
                                }else {
                                    Map<String, String> paramMap = ParamUtils.getParamMap();
                                    paramMap.put("uid", SharePreUtils.getUserId()); // 用户id
                                    paramMap.put("herbs",ParseUtils.toJsonString(herbParamList)); // 处方药材列表
                                    paramMap.put("count", count); // 处方剂量
                                    paramMap.put("frequency", StringUtils.convertNull(mUseTime)); // 用量
                                    paramMap.put("taketype", takeType);//服用方式
                                    paramMap.put("reason",reason); // 诊断信息
                                    paramMap.put("money",money); // 诊费
                                    paramMap.put("remark",remark); // 医嘱信息
                                    paramMap.put("patientId",patientId);
                                    paramMap.put("addressId",addressId);

                                    // 获取请求， 如果orderId不空且不是新建订单，代表编辑订单 ； 否则代表下单
                                    String url;
                                    // Editing needs both an order id and mIsNewOrder false. The
                                    // "id" parameter is added only in this branch, so ORDER_ADD
                                    // never carries the template order's id.
                                    if (!TextUtils.isEmpty(mOrderId) && !mIsNewOrder){ // 编辑订单
                                        paramMap.put("id", mOrderId);
                                        url = RequestHelper.ORDER_EDIT;
                                    }else { // 提交订单
                                        url = RequestHelper.ORDER_ADD;
                                    }
                                    final String tag = "submitEdit";
                                    // Shown once here for the whole chain; submitOrder's callbacks
                                    // or the prescription-save error paths dismiss it.
                                    mDialog.show();
                                    // When saving is on, the common prescription is stored first
                                    // and the order is submitted only from its success callback.
                                    // If that save fails, no order is sent and the user stays on
                                    // the form.
                                    if (mIsSavePres){ // 保存常用处方
                                        Map<String, String> herbParamMap = ParamUtils.getParamMap();
                                        herbParamMap.put("pname",presName); // 处方名称
                                        herbParamMap.put("uid",SharePreUtils.getUserId()); // 用户id
                                        herbParamMap.put("pctx","");
                                        herbParamMap.put("midstext",ParseUtils.toJsonString(herbParamList)); // 药材列表

                                        // Copied into a final local because the anonymous callback
                                        // below cannot capture the reassigned url variable.
                                        final String orderUrl = url;
                                        RequestManager.getDataFromServer(mActivity, RequestHelper.MY_PRESCRIPTION_ADD, herbParamMap, tag, new RequestStringCallBack(tag,mActivity) {
                                            @Override
                                            public void onSuccessResult(String response) {
                                                // 直接提交订单吧
                                                submitOrder(orderUrl,paramMap);
                                            }

                                            @Override
                                            public void onErrorResult(String errorMessage) {
                                                mDialog.dismiss();
                                                // Uses the server's message when present, else a
                                                // generic "save failed" text.
                                                String message = TextUtils.isEmpty(errorMessage)?"常用处方保存失败":errorMessage;
                                                DialogUtils.showCustomViewDialog(mContext,message,"确定", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onFail(Exception e) {
                                                mDialog.dismiss();
                                                DialogUtils.showCustomViewDialog(mContext,"请求异常，请重试","确定", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                            }
                                        });
                                    }else { // 无需保存常用处方，直接提交订单
                                        submitOrder(url,paramMap);
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }
    }

    // 订单提交
    private void submitOrder(String url,Map<String, String> paramMap) {
        final String tag = "submitOrder";
        // Expects a String result. On success that string is read as the new order's id for the
        // pay screen.
        RequestManager.getDataFromServer(mContext, url, paramMap, tag, new RequestObjectCallBack<String>(tag,mContext,String.class) {
            @Override
            public void onSuccessResult(final String response) {
                mDialog.dismiss();
                // Tells the matching list screen, through the event bus, to reload.
                if (mIsSubscribe){  // 预约
                    EventBus.getDefault().post(new BusEvent.RefreshSubscribeList());
                }else {
                    EventBus.getDefault().post(new BusEvent.RefreshOrderList());
                }
                DialogUtils.showCustomViewDialog(mContext,"提交成功", "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Only new orders and subscribe orders go on to payment. A plain edit of
                        // an existing order just returns. A new order whose response is empty
                        // skips the pay screen but still finishes.
                        if (TextUtils.isEmpty(mOrderId) || mIsSubscribe || mIsNewOrder){
                            if (mIsSubscribe){ // 预约的订单跳转到支付界面
                                ActivityOrderPay.launch(mContext, mOrderId);
                            }else if (!TextUtils.isEmpty(response)){ // 提交订单的id跳转到支付界面
                                ActivityOrderPay.launch(mContext, response);
                            }
                        }
                        // Runs whichever branch was taken, so a caller started through
                        // startActivityForResult always sees RESULT_OK after a successful submit.
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                });
            }

            // Both failure paths leave the form open with its contents so the user can retry.
            @Override
            public void onErrorResult(String str) {
                mDialog.dismiss();
                DialogUtils.showCustomViewDialog(mContext,"提交失败", "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                });
            }

            @Override
            public void onFail(Exception e) {
                mDialog.dismiss();
                DialogUtils.showCustomViewDialog(mContext,"请求异常", "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    // 恢复处方上次保存的内容
    private void updateSavedPresInfo() {
        // Fills the form from the draft stored by SavePresTask, in the same steps as
        // updateOrderDisplay but from SavedPresOrder. The draft's patient and address ids become
        // the fallbacks for submitEdit.
        SavedPresOrder presInfo = SharePreUtils.getLastPresInfo();
        if (presInfo != null){
            // 病人信息
            String patName ="", patAge = "", patSex = "";
            SavedPresOrder.SavedPatient savedPatient = presInfo.getPatientInfo();
            if (savedPatient != null){
                mOrderPatientId = savedPatient.getId();
                patName = savedPatient.getName();
                patAge = savedPatient.getAge();
                patSex = savedPatient.getSexText();
            }
            // Any missing part of name, age or sex blanks the patient line instead of showing a
            // partial text.
            if (TextUtils.isEmpty(patName) || TextUtils.isEmpty(patAge) || TextUtils.isEmpty(patSex)){
                mPatientInfoTv.setText("");
            }else {
                mPatientInfoTv.setText(patName + "   " + patAge + "岁   " + patSex);
            }

            // 信息
            String reason  = presInfo.getReason();
            String remark = presInfo.getRemark();
            String money = presInfo.getMoney();
            mUseTime = presInfo.getFrequency();
            mReasonEv.setText(reason);
            mRemarkEv.setText(remark);
            mTimesTv.setText(mUseTime);
            mMoneyEv.setText(StringUtils.convertHerbWeight(money));
            // Toggles only when the stored flag differs, so the checkbox, name field and
            // mIsSavePres stay consistent.
            if (presInfo.isSavePres() != mIsSavePres){
                changeSaveState();
            }
            mPresNameEv.setText(presInfo.getPresName());

            // 地址
            String addressName = "", addressPhone = "", addressInfo = "";
            SavedPresOrder.SavedAddress savedAddress = presInfo.getAddressInfo();
            if (savedAddress != null){
                mOrderAddressId = savedAddress.getId();
                addressName = savedAddress.getName();
                addressPhone = savedAddress.getPhone();
                addressInfo = savedAddress.getAddress();
            }

            // The address block is shown only when name, phone and address are all present;
            // otherwise the choose prompt is shown.
            if (TextUtils.isEmpty(addressName) || TextUtils.isEmpty(addressPhone) || TextUtils.isEmpty(addressInfo)){
                mAddressLay.setVisibility(View.GONE);
                mAddressChooseTv.setVisibility(View.VISIBLE);
            }else {
                mAddressLay.setVisibility(View.VISIBLE);
                mAddressChooseTv.setVisibility(View.GONE);
                mPatientNameTv.setText(addressName);
                mPatientPhoneTv.setText(addressPhone);
                mPatientAddressTv.setText(addressInfo);
            }

            // 处方信息
            List<HerbInfo> herbList = presInfo.getHerbs();
            // Refilled in place so the adapter, which holds this list, sees the new rows after
            // notifyDataSetChanged.
            mHerbList.clear();
            mHerbList.addAll(herbList);
            mHerbAdapter.notifyDataSetChanged();
            mChangePresTv.setText(mHerbList.size()>0? "修改" : "添加");
            String count = presInfo.getCount();
            String ways = presInfo.getTaketype();
            // A stored count that does not convert to a positive number falls back to "1".
            if (StringUtils.convertString2Count(count)<=0){
                count = "1";
            }
            mPresCountEv.setText(count);
            // The stored take-type text is mapped back to a code. Any other text gives -1, which
            // clears all three buttons through changeDrinkType.
            int drinkType = -1;
            if ("内服".equals(ways)) {
                drinkType = DRINK_TYPE_INNER;
            } else if ("外用".equals(ways)) {
                drinkType = DRINK_TYPE_OUTER;
            } else if ("灌肠".equals(ways)) {
                drinkType = DRINK_TYPE_OTHER;
            }
            changeDrinkType(drinkType);
            // One-dose price is the sum of price × weight over all herbs, and the unit is taken
            // from the first herb that has one. For example, herbs at 0.5 × 10 and 2 × 3 give 5 +
            // 6 = 11; with a count of 3 the total shows ¥ of 33, and the total weight shows 13.
            mAllPriceBd = new BigDecimal(Float.toString(0.00f));
            BigDecimal allWeightBd = new BigDecimal(Float.toString(0.00f));
            String unit = "";
            for (HerbInfo info : herbList) {
                if (TextUtils.isEmpty(unit)){
                    unit = info.getHerbUnit();
                }
                BigDecimal priceBd = new BigDecimal(info.getHerbPrice());
                BigDecimal weightBd = new BigDecimal(info.getHerbWeight());
                allWeightBd = allWeightBd.add(weightBd);
                mAllPriceBd = mAllPriceBd.add(priceBd.multiply(weightBd));
            }
            // The total is computed here directly, although setting the count above already
            // triggered multiplyAllPrice while mAllPriceBd still held its earlier value.
            BigDecimal presCountBd = new BigDecimal(count);
            presCountBd = presCountBd.multiply(mAllPriceBd);

            mPresHerbTv.setText("共"+herbList.size()+"味药材 总重"+StringUtils.convertHerbWeight(allWeightBd.floatValue())+unit);
            mHerbTotalTv.setText("¥"+ StringUtils.convertHerbMoneyTotal(presCountBd.floatValue()));
        }
    }

    // 更新订单信息
    private OrderDetails mOrderDetails;
    private void updateOrderDisplay() {
        // A successful callback with a null body is treated like a failed fetch: a message, then
        // the screen closes.
        if (mOrderDetails == null){
            DialogUtils.showCustomViewDialog(mContext, "信息获取失败，请返回重试", "确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
        }else {
            // 状态是否可以支付
            boolean isCanPay = mOrderDetails.isCanPay();
            // Only an order that can still be paid may be edited here, unless it is a subscribe
            // order or a template for a new one; any other order shows a message and closes.
            if (isCanPay || mIsSubscribe || mIsNewOrder){
                // 病人信息
                String patName ="", patAge = "", patSex = "";
                // A patient passed in by the launcher wins over the order's own patient, and its
                // id becomes the fallback id either way.
                if (mPatientInfo != null) { // 选取过新的病人，就以新的病人信息为准
                    mOrderPatientId = mPatientInfo.getPatientId();
                    patName = mPatientInfo.getPatientName();
                    patAge = mPatientInfo.getPatientAge();
                    patSex = mPatientInfo.getPatientSexName();
                }else { // 取详情界面的病人信息
                    mOrderPatientId = mOrderDetails.getPat_id();
                    patName = mOrderDetails.getPat_name();
                    patAge = mOrderDetails.getPat_age();
                    patSex = mOrderDetails.getGenderText();
                }
                if (TextUtils.isEmpty(patName) || TextUtils.isEmpty(patAge) || TextUtils.isEmpty(patSex)){
                    mPatientInfoTv.setText("");
                }else {
                    mPatientInfoTv.setText(patName + "   " + patAge + "岁   " + patSex);
                }

                // 信息
                String reason  = mOrderDetails.getReason();
                String remark = mOrderDetails.getRemark();
                String money = mOrderDetails.getMoney();
                mUseTime = mOrderDetails.getTimes();
                mReasonEv.setText(reason);
                mRemarkEv.setText(remark);
                mTimesTv.setText(mUseTime);
                // The fee passes through convertHerbWeight, the same formatter used for weights,
                // before it is shown.
                mMoneyEv.setText(StringUtils.convertHerbWeight(money));

                // 地址
                String addressName = "", addressPhone = "", addressInfo = "";
                // Same precedence as for the patient: an address passed in replaces the order's
                // stored address and id.
                if (mAddressInfo != null){ // 选取过收货地址，就以新的地址为准
                    mOrderAddressId = mAddressInfo.getAddressId();
                    addressName = mAddressInfo.getUserName();
                    addressPhone = mAddressInfo.getUserMobile();
                    addressInfo = mAddressInfo.getUserAddress();
                }else { // 否则，以详情界面的地址为准
                    mOrderAddressId = mOrderDetails.getAddressid();
                    addressName = mOrderDetails.getAddressname();
                    addressPhone = mOrderDetails.getAddresstel();
                    addressInfo = mOrderDetails.getAddress();
                }
                if (TextUtils.isEmpty(addressName) || TextUtils.isEmpty(addressPhone) || TextUtils.isEmpty(addressInfo)){
                    mAddressLay.setVisibility(View.GONE);
                    mAddressChooseTv.setVisibility(View.VISIBLE);
                }else {
                    mAddressLay.setVisibility(View.VISIBLE);
                    mAddressChooseTv.setVisibility(View.GONE);
                    mPatientNameTv.setText(addressName);
                    mPatientPhoneTv.setText(addressPhone);
                    mPatientAddressTv.setText(addressInfo);
                }

                // 处方信息
                List<HerbPrescription> herbList = mOrderDetails.getHerbs();
                mHerbList.clear();
                // Server herb entries are converted into HerbInfo, the type the adapter and the
                // herb editor work with.
                for (HerbPrescription herbInfo : herbList) {
                    mHerbList.add(new HerbInfo(herbInfo));
                }
                mHerbAdapter.notifyDataSetChanged();

                mChangePresTv.setText(mHerbList.size()>0? "修改" : "添加");

                String count = mOrderDetails.getNum();
                String ways = mOrderDetails.getWays();
                // A count that is not positive is shown as 1, so the total is never zero solely
                // because of the count.
                if (StringUtils.convertString2Count(count)<=0){
                    count = "1";
                }
                mPresCountEv.setText(count);

                int drinkType = -1;
                if ("内服".equals(ways)) {
                    drinkType = DRINK_TYPE_INNER;
                } else if ("外用".equals(ways)) {
                    drinkType = DRINK_TYPE_OUTER;
                } else if ("灌肠".equals(ways)) {
                    drinkType = DRINK_TYPE_OTHER;
                }
                changeDrinkType(drinkType);

                // Same price and weight sum as in updateSavedPresInfo, but reading price, weight
                // (getNum) and unit from the server's herb entries.
                mAllPriceBd = new BigDecimal(Float.toString(0.00f));
                BigDecimal allWeightBd = new BigDecimal(Float.toString(0.00f));
                String unit = "";
                for (HerbPrescription info : herbList) {
                    if (TextUtils.isEmpty(unit)){
                        unit = info.getUnit();
                    }
                    BigDecimal priceBd = new BigDecimal(info.getPrice());
                    BigDecimal weightBd = new BigDecimal(info.getNum());
                    allWeightBd = allWeightBd.add(weightBd);
                    mAllPriceBd = mAllPriceBd.add(priceBd.multiply(weightBd));
                }
                BigDecimal presCountBd = new BigDecimal(count);
                presCountBd = presCountBd.multiply(mAllPriceBd);

                mPresHerbTv.setText("共"+herbList.size()+"味药材 总重"+StringUtils.convertHerbWeight(allWeightBd.floatValue())+unit);
                mHerbTotalTv.setText("¥"+StringUtils.convertHerbMoneyTotal(presCountBd.floatValue()));
            }else {
                DialogUtils.showCustomViewDialog(mContext, "订单不是未付款订单，不允许调方", "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
            }
        }
    }

    // 获取订单详情
    private void getOrderDetails() {
        // Fetches the order by mOrderId and passes it to updateOrderDisplay. Each failure path
        // closes the screen after its message, since the form cannot be edited without the order.
        mDialog.show();
        final String tag = "getOrderDetails";
        Map<String, String> paramMap = ParamUtils.getParamMap();
        paramMap.put("id", mOrderId);
        RequestManager.getDataFromServer(mContext, RequestHelper.ORDER_DETAILS, paramMap, tag, new RequestObjectCallBack<OrderDetails>(tag,mContext,OrderDetails.class) {
            @Override
            public void onSuccessResult(OrderDetails bean) {
                mDialog.dismiss();
                mOrderDetails = bean;
                updateOrderDisplay();
            }

            @Override
            public void onErrorResult(String errorMessage) {
                mDialog.dismiss();
                // Prefers the server's error text and falls back to a generic "failed to get
                // information, go back and retry" message.
                String message = TextUtils.isEmpty(errorMessage)?"信息获取失败，请返回重试":errorMessage;
                DialogUtils.showCustomViewDialog(mContext, message, "确定", new DialogInterface.OnClickListener() {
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
                DialogUtils.showCustomViewDialog(mContext, "请求异常", "确定", new DialogInterface.OnClickListener() {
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (REQUEST_CODE_ADD_PRESCRIPTION == requestCode){ // 添加处方
            if (RESULT_OK == resultCode && data != null){
                // The herb editor returns the whole new list, which replaces the current one
                // rather than being merged with it.
                List<HerbInfo> herbInfos = (List<HerbInfo>) data.getSerializableExtra("herbList");
                if (herbInfos != null){
                    mHerbList.clear();
                    mHerbList.addAll(herbInfos);
                    mHerbAdapter.notifyDataSetChanged();
                    // Reset before summing so prices of removed herbs do not linger. With an empty
                    // list it stays zero and multiplyAllPrice shows a zero total.
                    mAllPriceBd = new BigDecimal(Float.toString(0.00f));
                    int count = mHerbList.size();
                    if (count == 0){
                        mChangePresTv.setText("添加");
                        // The summary is cleared for an empty list; otherwise it is rebuilt from
                        // the new herbs using the same sum as the fill methods.
                        mPresHerbTv.setText("");
                        multiplyAllPrice();
                    }else {
                        mChangePresTv.setText("修改");
                        BigDecimal allWeightBd = new BigDecimal(Float.toString(0.00f));
                        String unit = "";
                        for (HerbInfo info : mHerbList) {
                            if (TextUtils.isEmpty(unit)){
                                unit = info.getHerbUnit();
                            }
                            BigDecimal priceBd = new BigDecimal(info.getHerbPrice());
                            BigDecimal weightBd = new BigDecimal(info.getHerbWeight());
                            allWeightBd = allWeightBd.add(weightBd);
                            mAllPriceBd = mAllPriceBd.add(priceBd.multiply(weightBd));
                        }
                        mPresHerbTv.setText("共"+count+"味药材 总重"+StringUtils.convertHerbWeight(allWeightBd.floatValue())+unit);
                        multiplyAllPrice();
                    }
                }
            }
        }else if (REQUEST_CODE_CHOOSE_PATIENT == requestCode){ // 更换患者
            if (RESULT_OK == resultCode && data != null){
                // Read even if the extra is missing; a null value then clears the patient line
                // through updatePatientDisplay.
                mPatientInfo = (PatientInfo) data.getSerializableExtra("patientInfo");
                updatePatientDisplay();
            }
        }else if (REQUEST_CODE_CHOOSE_ADDRESS == requestCode){ // 地址选择
            if (RESULT_OK == resultCode && data != null){
                mAddressInfo = (ReceiveAddress) data.getSerializableExtra("addressInfo");
                updateAddressDisplay();
            }
        }
    }

    // 是否允许保存在本地
    private boolean checkSavePres() {
        // A draft is worth keeping only when it has at least one herb; showExitDialog clears the
        // draft otherwise.
        return mHerbList.size() > 0;
    }

    // 保存
    private class SavePresTask extends AsyncTask<Void,Void,Void>{

        @Override
        protected Void doInBackground(Void... params) {
            // 保存处方信息
            List<HerbInfo> herbs = mHerbList;
            String count = mPresCountEv.getText().toString();
            String frequency = mUseTime;
            String takeType = "";
            if (mDrinkType == DRINK_TYPE_INNER) {
                takeType = "内服";
            } else if (DRINK_TYPE_OUTER == mDrinkType) {
                takeType = "外用";
            } else if (DRINK_TYPE_OTHER == mDrinkType) {
                takeType = "灌肠";
            }
            String reason = mReasonEv.getText().toString().trim();
            String money = mMoneyEv.getText().toString().trim();
            String remark = mRemarkEv.getText().toString().trim();
            boolean isSavePres = mIsSavePres;
            String presName = mPresNameEv.getText().toString().trim();
            SavedPresOrder.SavedPatient patientInfo = null;
            SavedPresOrder.SavedAddress addressInfo = null;
            // Patient and address come from the order details only when neither was picked; if
            // either was picked, only picked values are stored and the other stays null.
            if (mPatientInfo == null && mAddressInfo == null){
                if (mOrderDetails != null) {
                    String patName = mOrderDetails.getPat_name();
                    String patAge = mOrderDetails.getPat_age();
                    // Stores the raw gender field here, while updateSavedPresInfo reads
                    // getSexText() from the saved patient when it restores.
                    String patSex = mOrderDetails.getPat_gender();
                    patientInfo = new SavedPresOrder.SavedPatient();
                    patientInfo.id = mOrderDetails.getPat_id();
                    patientInfo.name = patName;
                    patientInfo.age = patAge;
                    patientInfo.sex = patSex;

                    String addressName = mOrderDetails.getAddressname();
                    String addressPhone = mOrderDetails.getAddresstel();
                    String addressDetails = mOrderDetails.getAddress();
                    addressInfo = new SavedPresOrder.SavedAddress();
                    addressInfo.id = mOrderDetails.getAddressid();
                    addressInfo.name = addressName;
                    addressInfo.phone = addressPhone;
                    addressInfo.address = addressDetails;
                }
            }else {
                if (mPatientInfo != null) {
                    String patId = mPatientInfo.getPatientId();
                    String patName = mPatientInfo.getPatientName();
                    String patAge = mPatientInfo.getPatientAge();
                    String patSex = mPatientInfo.getPatientSex();
                    patientInfo = new SavedPresOrder.SavedPatient();
                    patientInfo.id = patId;
                    patientInfo.name = patName;
                    patientInfo.age = patAge;
                    patientInfo.sex = patSex;
                }

                if (mAddressInfo != null){
                    String addressId = mAddressInfo.getAddressId();
                    String addressName = mAddressInfo.getUserName();
                    String addressPhone = mAddressInfo.getUserMobile();
                    String addressDetails = mAddressInfo.getUserAddress();
                    addressInfo = new SavedPresOrder.SavedAddress();
                    addressInfo.id = addressId;
                    addressInfo.name = addressName;
                    addressInfo.phone = addressPhone;
                    addressInfo.address = addressDetails;
                }
            }
            SavedPresOrder info = new SavedPresOrder(herbs, count, frequency, takeType, reason,
                    money, remark, isSavePres, presName, patientInfo, addressInfo);
            // Replaces any earlier draft; only one draft is kept, and initView offers it on the
            // next launch without an order id.
            SharePreUtils.saveLastPresInfo(info);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread after the save, where the loading dialog can be dismissed
            // and the screen finished.
            super.onPostExecute(aVoid);
            mDialog.dismiss();
            finish();
        }
    }

    // 保存到本地 异步存储时间比较长， 开个加载Dialog
    private void savePresToLocal() {
        // The dialog covers the save; onPostExecute dismisses it and finishes the screen.
        mDialog.show();
        new SavePresTask().execute();
    }

    // 显示恢复处方对话框
    private void showRestoreDialog(){
        // Shown from initView only when no order id was passed and a draft exists. "否" just closes
        // the dialog and leaves the draft stored; "是" fills the form from it.
        final Dialog restoreDialog = new Dialog(mContext,R.style.my_custom_dialog);
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_save_restore_info, null);
        restoreDialog.setContentView(view);
        view.getLayoutParams().width = ResourceUtils.getNormalDialogWidth();

        TextView titleTv = view.findViewById(R.id.dialog_save_restore_title_tv);
        TextView cancelTv = view.findViewById(R.id.dialog_save_restore_cancel_tv);
        TextView okTv = view.findViewById(R.id.dialog_save_restore_ok_tv);
        titleTv.setText("是否继续上次处方");
        cancelTv.setText("否");
        okTv.setText("是");
        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restoreDialog.dismiss();
            }
        });
        okTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restoreDialog.dismiss();
                updateSavedPresInfo();
            }
        });
        restoreDialog.show();
    }

    // 显示退出对话框
    private void showExitDialog() {
        // "不保存退出" deletes any stored draft and closes. "保存退出" saves a draft when there are herbs,
        // or deletes the draft with a toast and closes when the list is empty.
        final Dialog exitDialog = new Dialog(mContext,R.style.my_custom_dialog);
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_save_restore_info, null);
        exitDialog.setContentView(view);
        view.getLayoutParams().width = ResourceUtils.getNormalDialogWidth();

        TextView titleTv = view.findViewById(R.id.dialog_save_restore_title_tv);
        TextView cancelTv = view.findViewById(R.id.dialog_save_restore_cancel_tv);
        TextView okTv = view.findViewById(R.id.dialog_save_restore_ok_tv);
        titleTv.setText("是否保存处方内容？");
        cancelTv.setText("不保存退出");
        okTv.setText("保存退出");
        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
                SharePreUtils.clearLastPresInfo();
                finish();
            }
        });
        okTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
                if (checkSavePres()){
                    savePresToLocal();
                }else {
                    SharePreUtils.clearLastPresInfo();
                    ToastUtils.showToast(mContext,"没有药材信息，不保存处方内容");
                    finish();
                }
            }
        });
        exitDialog.show();
    }

    @Override
    public void onBackPressed() {
        showExitDialog();
    }
}
