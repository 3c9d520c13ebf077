/*
 * Adds a new patient record or edits an existing one, depending on whether a PatientInfo arrives
 * in the launch intent. In edit mode initView fetches the full record by id, and updateDisplay
 * fills the name, age, month and sex controls. In add mode the form starts empty with mSex at 1.
 * Sex is held in mSex and changed only through changeSexType, which moves the checked icon from
 * the old choice to the new one. submitEdit validates the form and posts it to the edit or add
 * endpoint. It sets RESULT_OK for the launching activity only after the user confirms the success
 * dialog.
 */
package com.lanrenia.yyyt.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.bean.PatientInfo;
import com.lanrenia.yyyt.request.ParamUtils;
import com.lanrenia.yyyt.request.RequestHelper;
import com.lanrenia.yyyt.request.RequestManager;
import com.lanrenia.yyyt.request.RequestObjectCallBack;
import com.lanrenia.yyyt.request.RequestStringCallBack;
import com.lanrenia.yyyt.util.DialogUtils;
import com.lanrenia.yyyt.util.ResourceUtils;
import com.lanrenia.yyyt.util.SharePreUtils;
import com.lanrenia.yyyt.util.ToastUtils;
import com.lanrenia.yyyt.view.LoadingDialog;

import java.util.Map;

/**
 * Activity就诊人编辑
 */
public class ActivityPatientEdit extends BaseActivity {

    /**
     * Null means add mode and non-null means edit mode. This one value picks the title, the
     * endpoint, whether an id is sent, and the result messages.
     */
    private PatientInfo mPatientInfo;
    private LoadingDialog mDialog;
    private EditText mNameEv;
    private ImageView mSexManIv;
    private ImageView mSexWomanIv;
    /**
     * 1 is male and 0 is female, following the switch comments in changeSexType. Because
     * changeSexType does nothing when the value is unchanged, the initial icon state for 1 comes
     * from the layout rather than from code.
     */
    private int mSex = 1;
    private EditText mAgeEv;
    private EditText mMonthEv;

    public static void launch(Activity context, int requestCode) {
        // Passing null opens the screen in add mode.
        launch(context, null, requestCode);
    }

    public static void launch(Activity context, PatientInfo info, int requestCode) {
        Intent toIt = new Intent(context, ActivityPatientEdit.class);
        // A null info still stores the key; initView reads it back as null and so chooses add
        // mode.
        toIt.putExtra("patientInfo", info);
        context.startActivityForResult(toIt, requestCode);
    }

    @Override
    public int getContentLay() {
        return R.layout.activity_patient_edit;
    }

    @Override
    public String getTitleText() {
        return "就诊人";
    }

    @Override
    public String getRightText() {
        return null;
    }

    @Override
    public void initView() {
        mPatientInfo = (PatientInfo) getIntent().getSerializableExtra("patientInfo");
        setTitleText(mPatientInfo == null ? "添加就诊人" : "修改就诊人");
        mNameEv = findViewById(R.id.acti_patient_edit_name_ev);
        View sexManLay = findViewById(R.id.acti_patient_edit_sex_man_lay);
        mSexManIv = findViewById(R.id.acti_patient_edit_sex_man_iv);
        View sexWomanLay = findViewById(R.id.acti_patient_edit_sex_woman_lay);
        mSexWomanIv = findViewById(R.id.acti_patient_edit_sex_woman_iv);
        mAgeEv = findViewById(R.id.acti_patient_edit_age_ev);
        mMonthEv = findViewById(R.id.acti_patient_edit_month_ev);
        View submitTv = findViewById(R.id.acti_patient_edit_submit_tv);
        submitTv.setOnClickListener(this);
        sexWomanLay.setOnClickListener(this);
        sexManLay.setOnClickListener(this);
        mDialog = new LoadingDialog(mContext);
        // The loading dialog is shown before the fetch, and updateDisplay dismisses it on every
        // callback path.
        if (mPatientInfo != null) {
            mDialog.show();
            getPatientInfo();
        }
    }

    @Override
    public void dealOtherClick(View v) {
        int vId = v.getId();
        // Tapping the male row selects 1 and the female row selects 0, mirroring the values sent
        // as sex.
        if (R.id.acti_patient_edit_sex_man_lay == vId) {
            changeSexType(1);
        } else if (R.id.acti_patient_edit_sex_woman_lay == vId) {
            changeSexType(0);
        } else if (R.id.acti_patient_edit_submit_tv == vId) {
            submitEdit();
        }
    }

    /**
     * 更新显示
     */
    private void updateDisplay(PatientInfo info) {
        mDialog.dismiss();
        // Reached only when the success callback delivers a null bean, because the error paths
        // pass the non-null launch info. The user can then only close the screen.
        if (info == null) {
            DialogUtils.showCustomViewDialog(mContext, "就诊人信息获取失败，请重试", "确定",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
        } else {
            String name = info.getPatientName();
            String age = info.getPatientAge();
            String month = info.getPatientMonth();
            String sex = info.getPatientSex();
            mNameEv.setText(name);
            mAgeEv.setText(age);
            mMonthEv.setText(month);
            // Any sex value other than "1", including null, is shown as female.
            changeSexType("1".equals(sex) ? 1 : 0);
        }
    }

    /**
     * 切换男女
     */
    private void changeSexType(int sex) {
        // Skips all work when the choice is unchanged. Otherwise it unchecks the old icon, then
        // checks the new one. For example, mSex 1 and sex 0 resets the male icon, checks the
        // female icon, and stores 0.
        if (mSex != sex) {
            switch (mSex) {
                case 0://原女
                    mSexWomanIv.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_check_normal));
                    break;
                case 1://原男
                    mSexManIv.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_check_normal));
                    break;
                default:
                    break;
            }
            switch (sex) {
                case 0://切换女
                    mSexWomanIv.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_check_checked));
                    break;
                case 1://切换男
                    mSexManIv.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_check_checked));
                    break;
                default:
                    break;
            }
            mSex = sex;
        }
    }

    /**
     * 获取就诊人信息
     */
    private void getPatientInfo() {
        final String urlAddress = RequestHelper.PATIENT_DETAILS;
        String tag = "getPatientInfo";
        Map<String, String> paramMap = ParamUtils.getParamMap();
        // Looks the record up by the id carried in the launch intent.
        paramMap.put("id", mPatientInfo.getPatientId());
        RequestManager.getDataFromServer(mContext, urlAddress, paramMap, tag,
                new RequestObjectCallBack<PatientInfo>(tag, mContext, PatientInfo.class) {
                    @Override
                    public void onSuccessResult(PatientInfo bean) {
                        updateDisplay(bean);
                    }

                    @Override
                    public void onErrorResult(String message) {
                        // On a failed fetch the form is filled from the info passed at launch, so
                        // editing can continue with that data instead of closing.
                        updateDisplay(mPatientInfo);
                    }

                    @Override
                    public void onFail(Exception e) {
                        updateDisplay(mPatientInfo);
                    }
                });
    }

    /**
     * 提交编辑
     */
    private void submitEdit() {
        String name = mNameEv.getText().toString();
        // The trimmed name is used only for this check, so a name of just spaces is rejected but
        // leading and trailing spaces are still sent. Age and month below are checked only for
        // emptiness.
        if (TextUtils.isEmpty(name.trim())) {
            ToastUtils.showToast(mContext, "请输入姓名");
            mNameEv.requestFocus();
            mNameEv.setSelection(name.length());
            return;
        }

        String age = mAgeEv.getText().toString();
        if (TextUtils.isEmpty(age)) {
            ToastUtils.showToast(mContext, "请输入岁数");
            mAgeEv.requestFocus();
            mAgeEv.setSelection(age.length());
            return;
        }

        String monthly = mMonthEv.getText().toString();
        if (TextUtils.isEmpty(monthly)) {
            ToastUtils.showToast(mContext, "请输入月份");
            mMonthEv.requestFocus();
            mMonthEv.setSelection(monthly.length());
            return;
        }

        mDialog.show();
        String urlAddress;
        Map<String, String> paramMap = ParamUtils.getParamMap();
        paramMap.put("name", name);
        // Sent as the string "1" or "0".
        paramMap.put("sex", mSex + "");
        paramMap.put("age", age);
        paramMap.put("monthly", monthly);
        paramMap.put("uid", SharePreUtils.getUserId());
        // Edit mode adds the record id and uses the edit endpoint; add mode sends no id.
        if (mPatientInfo != null) {//修改
            urlAddress = RequestHelper.PATIENT_EDIT;
            paramMap.put("id", mPatientInfo.getPatientId());
        } else {//新增
            urlAddress = RequestHelper.PATIENT_ADD;
        }
        String tag = "submitEdit";

        RequestManager.getDataFromServer(mContext, urlAddress, paramMap, tag,
                new RequestStringCallBack(tag, mContext) {
                    @Override
                    public void onSuccessResult(String response) {
                        mDialog.dismiss();
                        DialogUtils.showCustomViewDialog(mContext,
                                mPatientInfo != null ? "修改成功" : "添加成功",
                                "确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                        // RESULT_OK is set only here, so leaving by back or after
                                        // an error keeps Android's default RESULT_CANCELED.
                                        setResult(RESULT_OK);
                                        finish();
                                    }
                                });
                    }

                    @Override
                    public void onErrorResult(String message) {
                        mDialog.dismiss();
                        String msg = message;
                        if (TextUtils.isEmpty(msg)) {
                            // The fallback failure text depends on the mode when the server gives
                            // no message.
                            msg = mPatientInfo != null ? "修改失败" : "添加失败";
                        }
                        DialogUtils.showCustomViewDialog(mContext, msg);
                    }

                    @Override
                    public void onFail(Exception e) {
                        mDialog.dismiss();
                        DialogUtils.showCustomViewDialog(mContext, "请求异常");
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // Hides the soft keyboard through the name field before the default back handling closes
        // the screen.
        ResourceUtils.hiddenSoft(mNameEv);
        super.onBackPressed();
    }
}
