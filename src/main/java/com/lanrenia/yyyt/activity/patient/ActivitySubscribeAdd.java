/*
 * Form that submits a prescription-copy request to the doctor whose id arrives as an intent extra.
 * The user picks a patient and a delivery address on two list screens started for a result;
 * onActivityResult stores each choice and refreshes its part of the form. Submit requires both
 * choices, shows a loading dialog and sends an ORDER_ADD request. On success a dialog's button
 * closes the screen, and on failure a message is shown and the form is kept for another try.
 */
package com.lanrenia.yyyt.activity.patient;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.activity.ActivityPatientList;
import com.lanrenia.yyyt.activity.ActivityReceiveAddressList;
import com.lanrenia.yyyt.activity.BaseActivity;
import com.lanrenia.yyyt.bean.PatientInfo;
import com.lanrenia.yyyt.bean.ReceiveAddress;
import com.lanrenia.yyyt.request.ParamUtils;
import com.lanrenia.yyyt.request.RequestHelper;
import com.lanrenia.yyyt.request.RequestManager;
import com.lanrenia.yyyt.request.RequestStringCallBack;
import com.lanrenia.yyyt.util.DialogUtils;
import com.lanrenia.yyyt.util.StringUtils;
import com.lanrenia.yyyt.util.ToastUtils;
import com.lanrenia.yyyt.view.LoadingDialog;

import java.util.Map;

public class ActivitySubscribeAdd extends BaseActivity {

    /**
     * The request codes tell onActivityResult which picker returned.
     */
    private static final int REQUEST_CODE_CHOOSE_PATIENT = 1000;
    private static final int REQUEST_CODE_CHOOSE_ADDRESS = 1001;

    private LoadingDialog mDialog;

    /**
     * Read from the "doctorId" extra and may be null; StringUtils.convertNull is applied to it
     * when it is sent.
     */
    private String mDoctorId;

    private TextView mPatientInfoTv;
    private TextView mAddressChooseTv;
    private View mAddressLay;
    private TextView mAddressNameTv;
    private TextView mAddressPhoneTv;
    private TextView mAddressAddressTv;

    /**
     * Both stay null until picked, and submit refuses while either is null; each is also passed to
     * its picker as the current selection.
     */
    private PatientInfo mPatientInfo;
    private ReceiveAddress mAddressInfo;

    /**
     * The id is put under the "doctorId" key that initView reads back.
     */
    public static void launch(Context context, String doctorId) {
        Intent toIt = new Intent(context, ActivitySubscribeAdd.class);
        toIt.putExtra("doctorId", doctorId);
        context.startActivity(toIt);
    }

    @Override
    public int getContentLay() {
        return R.layout.activity_subscribe_add;
    }

    @Override
    public String getTitleText() {
        return "抄方申请";
    }

    @Override
    public String getRightText() {
        return null;
    }

    @Override
    public void initView() {
        mDoctorId = getIntent().getStringExtra("doctorId");
        mPatientInfoTv = findViewById(R.id.acti_subscribe_add_patient_info_tv);
        mPatientInfoTv.setOnClickListener(this);
        View addressMainLay = findViewById(R.id.acti_subscribe_add_address_main_lay);
        mAddressChooseTv = findViewById(R.id.acti_subscribe_add_address_choose_tv);
        mAddressLay = findViewById(R.id.acti_subscribe_add_address_lay);
        mAddressNameTv = findViewById(R.id.acti_subscribe_add_patient_name_tv);
        mAddressPhoneTv = findViewById(R.id.acti_subscribe_add_patient_phone_tv);
        mAddressAddressTv = findViewById(R.id.acti_subscribe_add_patient_address_tv);
        addressMainLay.setOnClickListener(this);
        View submitTv = findViewById(R.id.acti_subscribe_add_submit_tv);
        submitTv.setOnClickListener(this);

        // One dialog is reused for every submit; all three request callbacks dismiss it.
        mDialog = new LoadingDialog(mContext);
    }

    @Override
    public void dealOtherClick(View v) {
        int vId = v.getId();
        if (R.id.acti_subscribe_add_patient_info_tv == vId) {
            ActivityPatientList.launch(mActivity, mPatientInfo, REQUEST_CODE_CHOOSE_PATIENT);
        } else if (R.id.acti_subscribe_add_address_main_lay == vId) {
            ActivityReceiveAddressList.launch(mActivity, mAddressInfo, REQUEST_CODE_CHOOSE_ADDRESS);
        } else if (R.id.acti_subscribe_add_submit_tv == vId) {
            submitSubscribeAdd();
        }
    }

    private void updatePatientDisplay() {
        if (null != mPatientInfo) {
            String name = mPatientInfo.getPatientName();
            String sex = mPatientInfo.getPatientSexName();
            String age = mPatientInfo.getPatientAge();
            // Example: name "张三", age "30" and sex "男" display as "张三   30岁   男".
            mPatientInfoTv.setText(name + "   " + age + "岁   " + sex);
        } else {
            mPatientInfoTv.setText("");
        }
    }

    /**
     * Switches between the filled address block and the choose prompt, so exactly one of them is
     * visible.
     */
    private void updateAddressDisplay() {
        if (null != mAddressInfo) {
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

    private void submitSubscribeAdd() {
        // The patient is checked first, so with neither chosen only the patient hint appears.
        if (null == mPatientInfo) {
            ToastUtils.showToast(mContext, "请选择就诊人");
        } else if (null == mAddressInfo) {
            ToastUtils.showToast(mContext, "请选择收货地址");
        } else {
            mDialog.show();
            final String tag = "submitSubscribeAdd";
            Map<String, String> paramMap = ParamUtils.getParamMap();
            paramMap.put("paystate", "100");
            // The doctor's id is sent under the "uid" key.
            paramMap.put("uid", StringUtils.convertNull(mDoctorId));
            paramMap.put("patientId", mPatientInfo.getPatientId());
            paramMap.put("addressId", mAddressInfo.getAddressId());
            RequestManager.getDataFromServer(mContext, RequestHelper.ORDER_ADD, paramMap,
                    tag, new RequestStringCallBack(tag, mContext) {
                        @Override
                        public void onSuccessResult(String response) {
                            mDialog.dismiss();
                            DialogUtils.showCustomViewDialog(mContext, "提交成功", "确定",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // Closes the form only after the user confirms the
                                            // success dialog.
                                            finish();
                                        }
                                    });
                        }

                        @Override
                        public void onErrorResult(String errorMsg) {
                            mDialog.dismiss();
                            // The form stays open with its choices so the user can submit again.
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (REQUEST_CODE_CHOOSE_PATIENT == requestCode) {
            // A cancelled picker or a result with no data keeps the previous selection.
            if (RESULT_OK == resultCode && null != data) {
                // The picker returns its choice under "patientInfo"; if that key is absent the
                // field becomes null and the text is cleared.
                mPatientInfo = (PatientInfo) data.getSerializableExtra("patientInfo");
                updatePatientDisplay();
            }
        } else if (REQUEST_CODE_CHOOSE_ADDRESS == requestCode) {
            if (RESULT_OK == resultCode && null != data) {
                // The address picker returns its choice under "addressInfo"; a null result hides
                // the address block and shows the choose prompt again.
                mAddressInfo = (ReceiveAddress) data.getSerializableExtra("addressInfo");
                updateAddressDisplay();
            }
        }
    }
}
