/*
 * Lets the user create a new prescription or edit an existing one: a name, an effect text and a
 * list of herbs, each with a weight and a usage. When opened with a PrescriptionInfo, it requests
 * the full details from the server and fills the form. Without one it starts empty. Herbs are
 * added through the search-driven ChooseMedicineView. List rows report clicks that set the usage,
 * remove the herb or step its weight by one, and mCurPosition tells each action which row to use.
 * The right title-bar button checks the input, turns the herbs into JSON and sends them to the add
 * or edit endpoint, then finishes with RESULT_OK once the success dialog is confirmed.
 */
package com.lanrenia.yyyt.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.adapter.AdapterHerbEdit;
import com.lanrenia.yyyt.bean.HerbInfo;
import com.lanrenia.yyyt.bean.HerbParam;
import com.lanrenia.yyyt.bean.HerbPrescription;
import com.lanrenia.yyyt.bean.PrescriptionInfo;
import com.lanrenia.yyyt.interfa.MedicineUseCallBack;
import com.lanrenia.yyyt.interfa.MedicineViewCallBack;
import com.lanrenia.yyyt.interfa.OnRvItemClickListener;
import com.lanrenia.yyyt.request.ParamUtils;
import com.lanrenia.yyyt.request.ParseUtils;
import com.lanrenia.yyyt.request.RequestHelper;
import com.lanrenia.yyyt.request.RequestManager;
import com.lanrenia.yyyt.request.RequestObjectCallBack;
import com.lanrenia.yyyt.request.RequestStringCallBack;
import com.lanrenia.yyyt.util.DialogUtils;
import com.lanrenia.yyyt.util.ResourceUtils;
import com.lanrenia.yyyt.util.SharePreUtils;
import com.lanrenia.yyyt.util.StringUtils;
import com.lanrenia.yyyt.util.ToastUtils;
import com.lanrenia.yyyt.view.ChooseMedicineView;
import com.lanrenia.yyyt.view.LoadingDialog;
import com.lanrenia.yyyt.view.PopMedicineUse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 药方信息编辑界面
 */
public class ActivityPrescriptionEdit extends BaseActivity {
    private EditText mNameEv, mEffectEv;//药方名称, 功效；
    private EditText mSearchNameEv;//搜索框
    private RecyclerView mMedicineRv;//已经添加的药材

    private LoadingDialog mDialog;
    private ChooseMedicineView mChooseMedicineView;//选择药材界面

    private PopMedicineUse mMedicineUsePop;//选择使用方法弹出框
    private AdapterHerbEdit mAdapter;
    /**
     * Backing list handed to the adapter. Every change made here is followed by
     * notifyDataSetChanged, and new herbs go in at index 0.
     */
    private List<HerbInfo> mMedicineList = new ArrayList<>();//添加的药材列表
    /**
     * Null when adding a new prescription. When non-null it selects edit mode: the title, the
     * detail request, the "pid" parameter, the edit URL and the success and failure texts.
     */
    private PrescriptionInfo mPresInfo;//处方药方信息
    /**
     * Set by the row click listener before any row action. It is read later by the weight editor
     * and by the usage popup callback, which fires after the click, so it must still point at the
     * row that was clicked.
     */
    private int mCurPosition;//进行操作的position

    /**
     * Opening without a PrescriptionInfo puts the screen in add mode.
     */
    public static void launch(Activity context, int requestCode) {
        launch(context, null, requestCode);
    }

    public static void launch(Activity context, PrescriptionInfo info, int requestCode) {
        Intent toIt = new Intent(context, ActivityPrescriptionEdit.class);
        // The extra is null in add mode. initView reads it back with getSerializableExtra and uses
        // null or non-null to choose the mode.
        toIt.putExtra("prescriptionInfo", info);
        context.startActivityForResult(toIt, requestCode);
    }

    @Override
    public int getContentLay() {
        return R.layout.activity_prescription_edit;
    }

    @Override
    public String getTitleText() {
        // Left empty because initView sets the real title once it knows whether this is add or
        // edit mode.
        return "";
    }

    @Override
    public String getRightText() {
        return "确定";
    }

    @Override
    public void onRightClick(TextView textView) {
        super.onRightClick(textView);
        // The parent handler runs first, then validation and the request happen in submitPresEdit.
        submitPresEdit();
    }

    @Override
    public void initView() {
        mPresInfo = (PrescriptionInfo) getIntent().getSerializableExtra("prescriptionInfo");
        if (mPresInfo != null) {
            setTitleText(getResources().getString(R.string.prescription_name_edit));
        } else {
            setTitleText(getResources().getString(R.string.prescription_name_add));
        }
        mNameEv = findViewById(R.id.acti_pres_edit_name_ev);
        mEffectEv = findViewById(R.id.acti_pres_edit_effect_ev);
        mSearchNameEv = findViewById(R.id.acti_pres_edit_search_name_ev);
        mChooseMedicineView = findViewById(R.id.acti_pres_edit_choose_medicine_view);
        mMedicineRv = findViewById(R.id.acti_pres_edit_content_rv);
        mMedicineRv.setFocusable(false);
        mMedicineRv.setLayoutManager(new LinearLayoutManager(mActivity));
        mAdapter = new AdapterHerbEdit(mActivity, mMedicineList, new OnRvItemClickListener() {
            @Override
            public void onClick(int type, int position) {
                // Every row action first records the row, hides the keyboard and closes the
                // medicine chooser, so the search panel is gone before the popup or list change.
                mCurPosition = position;
                ResourceUtils.hiddenSoft(mSearchNameEv);
                mChooseMedicineView.onBackClick();//退出
                if (type == AdapterHerbEdit.ITEM_TYPE_ITEM) {//设置药材用法
                    showMedicineUsePop();
                } else if (AdapterHerbEdit.ITEM_TYPE_DELETE == type) {//移除药材
                    // An out-of-range removal is ignored rather than thrown.
                    if (position >= 0 && position < mMedicineList.size()) {
                        mMedicineList.remove(position);
                        mAdapter.notifyDataSetChanged();
                    }
                } else if (AdapterHerbEdit.ITEM_TYPE_WEIGHT_ADD == type) {//增加药材数量
                    medicineCountEdit(true);
                } else if (AdapterHerbEdit.ITEM_TYPE_WEIGHT_REDUCE == type) {//减少药材数量
                    medicineCountEdit(false);
                }
            }
        });
        mMedicineRv.setAdapter(mAdapter);
        // The chooser drives the search field; the callback returns true only when the picked herb
        // was actually added, false for null or duplicate herbs.
        mChooseMedicineView.bindView(mSearchNameEv, new MedicineViewCallBack() {
            @Override
            public boolean onHerbCheck(HerbInfo info) {
                return addMedicineToList(info);
            }
        });
        mDialog = new LoadingDialog(mActivity);
        // In edit mode the loading dialog stays up until updateDisplay dismisses it, which happens
        // on success, error and failure alike.
        if (mPresInfo != null) {
            mDialog.show();
            getPrescriptionInfo();
        }
    }

    @Override
    public void dealOtherClick(View view) {
    }

    /**
     * Called with the server response on success and with null on error or failure. With null it
     * falls back to the summary passed in the intent, so the form still shows what the launching
     * screen had. Each HerbPrescription is converted to a HerbInfo for the adapter.
     */
    private void updateDisplay(PrescriptionInfo tempInfo) {
        mDialog.dismiss();
        if (tempInfo == null) {
            tempInfo = mPresInfo;
        }
        String name = tempInfo.getPname();
        String effect = tempInfo.getPctx();
        mNameEv.setText(name);
        mEffectEv.setText(effect);
        // Clearing first means a reload replaces the list instead of appending to it.
        mMedicineList.clear();
        List<HerbPrescription> presHerbList = tempInfo.getMedicineList();
        for (HerbPrescription pres : presHerbList) {
            HerbInfo herbInfo = new HerbInfo(pres);
            mMedicineList.add(herbInfo);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 药材数量编辑
     *
     * @param add true,加, false,减
     */
    private void medicineCountEdit(boolean add) {
        if (mCurPosition >= 0 && mCurPosition < mMedicineList.size()) {
            HerbInfo info = mMedicineList.get(mCurPosition);
            // Weight is held as a string; it is parsed to a float, stepped by exactly 1 and
            // formatted back. Example: "10" becomes 10.0, and add gives 11. Reducing from 1 gives
            // 0, so the toast appears and the weight is unchanged. Reducing from 1.5 gives 0.5,
            // which is accepted.
            float count = StringUtils.convertHerbWeight2Float(info.getHerbWeight());
            if (add) {
                info.setHerbWeight(StringUtils.convertHerbWeight(count + 1));
            } else {
                float result = count - 1;
                if (result <= 0) {
                    ToastUtils.showToast(mActivity, "数量不能为0");
                } else {
                    info.setHerbWeight(StringUtils.convertHerbWeight(result));
                }
            }
            // Runs for any in-range row, including when a decrement was refused.
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 添加药材到列表
     *
     * @param info 药材info
     */
    private boolean addMedicineToList(HerbInfo info) {
        // Duplicates are detected by exact, case-sensitive herb name, and the scan stops at the
        // first match. Returns true only when the herb was inserted.
        if (info != null) {
            String name = info.getHerbName();
            boolean isHas = false;
            for (HerbInfo medicine : mMedicineList) {
                String mediName = medicine.getHerbName();
                if (mediName.equals(name)) {
                    isHas = true;
                    break;
                }
            }
            if (isHas) {
                ToastUtils.showToast(mActivity, "该药材已经添加过了");
            } else {
                // Inserting at the top shows the newest herb first but shifts the index of every
                // existing row by one.
                mMedicineList.add(0, info);
                mAdapter.notifyDataSetChanged();
                return true;
            }
        } else {
            ToastUtils.showToast(mActivity, "信息有误，请重试");
        }
        return false;
    }


    private void showMedicineUsePop() {
        // The popup is created once and reused. Its callback reads mCurPosition at the moment the
        // user picks a usage, so the choice lands on the row most recently clicked.
        if (mMedicineUsePop == null) {
            mMedicineUsePop = PopMedicineUse.getInstance(mActivity, findViewById(R.id.acti_pres_edit_content_lay),
                    new MedicineUseCallBack() {
                        @Override
                        public void callBack(String useType) {
                            HerbInfo medicine = mMedicineList.get(mCurPosition);
                            medicine.setHerbDesc(useType);
                            mAdapter.notifyDataSetChanged();
                        }
                    });
        }
        HerbInfo medicine = mMedicineList.get(mCurPosition);
        String medicineName = medicine.getHerbName();
        String medicineDesc = medicine.getHerbDesc();
        // The current name and usage are passed so the popup can show the existing choice.
        mMedicineUsePop.displayView(medicineName, medicineDesc);
    }

    /**
     * 请求服务器，获取处方详情
     */
    private void getPrescriptionInfo() {
        String pId = mPresInfo.getPid();
        String tag = "getPresriptionInfo";
        Map<String, String> paramMap = ParamUtils.getParamMap();
        // The detail request is keyed only by the pid from the intent summary.
        paramMap.put("id", pId);
        RequestManager.getDataFromServer(mActivity, RequestHelper.MY_PRESCRIPTION_DETAILS, paramMap, tag,
                new RequestObjectCallBack<PrescriptionInfo>(tag, mActivity, PrescriptionInfo.class) {
                    @Override
                    public void onSuccessResult(PrescriptionInfo response) {
                        updateDisplay(response);
                    }

                    @Override
                    public void onErrorResult(String errorMsg) {
                        updateDisplay(null);
                    }

                    @Override
                    public void onFail(Exception exception) {
                        updateDisplay(null);
                    }
                });
    }

    /**
     * 向服务器提交数据
     */
    private void submitPresEdit() {
        // Checks run in order: name, then effect, then at least one herb. The first failure shows
        // a toast and returns without sending anything.
        String name = mNameEv.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            ToastUtils.showToast(mActivity, "请输入" + getResources().getString(R.string.prescription_name_name));
            return;
        }
        String effect = mEffectEv.getText().toString().trim();
        if (TextUtils.isEmpty(effect)) {
            ToastUtils.showToast(mActivity, "请输入功效");
            return;
        }
        if (mMedicineList.size() == 0) {
            ToastUtils.showToast(mActivity, "请添加药材");
            return;
        }
        // Each herb becomes an id, weight and usage triple. The whole list is sent as one JSON
        // string in the "midstext" parameter.
        List<HerbParam> herbParamList = new ArrayList<>(mMedicineList.size());
        for (HerbInfo medicine : mMedicineList) {
            HerbParam herbParam = new HerbParam();
            herbParam.herbId = medicine.getId();
            herbParam.herbWeight = medicine.getHerbWeight();
            herbParam.herbUses = medicine.getHerbDesc();
            herbParamList.add(herbParam);
        }
        mDialog.show();
        String tag = "submitPresEdit";
        String url;
        Map<String, String> paramMap = ParamUtils.getParamMap();
        paramMap.put("pname", name);
        paramMap.put("uid", SharePreUtils.getUserId());
        paramMap.put("pctx", effect);
        paramMap.put("midstext", ParseUtils.toJsonString(herbParamList));
        // Only edit mode sends "pid" and uses the edit URL; otherwise the add URL is used with no
        // id.
        if (mPresInfo != null) {
            paramMap.put("pid", mPresInfo.getPid());
            url = RequestHelper.MY_PRESCRIPTION_EDIT;
        } else {
            url = RequestHelper.MY_PRESCRIPTION_ADD;
        }
        RequestManager.getDataFromServer(mActivity, url, paramMap, tag, new RequestStringCallBack(tag, mActivity) {
            @Override
            public void onSuccessResult(String response) {
                mDialog.dismiss();
                // RESULT_OK is set only when the user presses this dialog's button, which also
                // closes the screen so the caller receives the result.
                DialogUtils.showCustomViewDialog(mContext, mPresInfo != null ? "修改成功" : "添加成功", "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }

            @Override
            public void onErrorResult(String errorMsg) {
                mDialog.dismiss();
                // Shows the server's message when present, else a generic add or edit failure
                // text. The form stays open, so the user can correct it and submit again.
                if (TextUtils.isEmpty(errorMsg)) {
                    errorMsg = mPresInfo != null ? "修改失败" : "添加失败";
                }
                DialogUtils.showCustomViewDialog(mContext, errorMsg, "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }

            @Override
            public void onFail(Exception exception) {
                mDialog.dismiss();
                // Covers request exceptions. The form is kept as it was.
                DialogUtils.showCustomViewDialog(mContext, "请求异常，请重试", "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    @Override
    public void onBackPressed() {//返回退出
        ResourceUtils.hiddenSoft(mNameEv);
        // Back first lets the medicine chooser close itself. Only when onBackClick returns false
        // does the activity handle back normally.
        if (mChooseMedicineView != null) {//退出选择药材界面
            if (mChooseMedicineView.onBackClick()) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passes the destroy event on to the chooser view after the activity's own teardown.
        if (mChooseMedicineView != null) {
            mChooseMedicineView.onDestroy();
        }
    }
}
