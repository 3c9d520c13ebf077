/*
 * Lets the user edit a list of herbs, either one passed in by the caller or one loaded from a
 * prescription chosen on ActivityPrescriptionList, and returns the final list via setResult. The
 * mHerbList list backs AdapterHerbEdit, and every change to it is followed by
 * notifyDataSetChanged. Item taps on the adapter record mCurPosition, which the weight buttons and
 * the usage popup then act on. An unfinished list can be saved as a draft through SharePreUtils
 * when leaving with the back key, and the user is offered to restore it the next time the screen
 * opens.
 */
package com.lanrenia.yyyt.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.adapter.AdapterHerbEdit;
import com.lanrenia.yyyt.bean.HerbInfo;
import com.lanrenia.yyyt.bean.HerbPrescription;
import com.lanrenia.yyyt.bean.PrescriptionInfo;
import com.lanrenia.yyyt.bean.SavedHerbInfo;
import com.lanrenia.yyyt.interfa.MedicineUseCallBack;
import com.lanrenia.yyyt.interfa.MedicineViewCallBack;
import com.lanrenia.yyyt.interfa.OnRvItemClickListener;
import com.lanrenia.yyyt.util.DialogUtils;
import com.lanrenia.yyyt.util.ResourceUtils;
import com.lanrenia.yyyt.util.SharePreUtils;
import com.lanrenia.yyyt.util.StringUtils;
import com.lanrenia.yyyt.util.ToastUtils;
import com.lanrenia.yyyt.view.ChooseMedicineView;
import com.lanrenia.yyyt.view.LoadingDialog;
import com.lanrenia.yyyt.view.PopMedicineUse;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class ActivityHerbMedicineEdit extends BaseActivity {

    /**
     * Request code used both to open the prescription list and to recognise its answer in
     * onActivityResult.
     */
    public static final int REQUEST_CODE_CHOOSE_PRES = 1001;

    private PopMedicineUse mMedicineUsePop;
    private AdapterHerbEdit mAdapter;
    /**
     * Shared list that the adapter renders directly, so any change here must be followed by
     * notifyDataSetChanged to keep rows in sync.
     */
    private List<HerbInfo> mHerbList = new ArrayList<>();
    private int mCurPosition;//当前item点击的位置
    private EditText mNameEv;
    private ChooseMedicineView mChooseMedicineView;
    /**
     * Last prescription returned by the prescription list; it stays null until one is chosen and
     * is passed back to that screen on the next launch.
     */
    private PrescriptionInfo mPresInfo;

    private LoadingDialog mDialog;

    /**
     * The list is cast to Serializable, so callers must pass a serializable List implementation
     * such as ArrayList, or the cast fails at runtime.
     */
    public static void launch(Activity context, List<HerbInfo> info, int requestCode) {
        Intent toIt = new Intent(context, ActivityHerbMedicineEdit.class);
        toIt.putExtra("herbInfo", (Serializable) info);
        context.startActivityForResult(toIt, requestCode);
    }

    @Override
    public int getContentLay() {
        return R.layout.activity_herb_medicine_edit;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void initView() {

        // Entries are copied into mHerbList rather than keeping the extra's list, so later edits
        // do not touch the deserialized object.
        List<HerbInfo> herbInfo = (List<HerbInfo>) getIntent().getSerializableExtra("herbInfo");
        if (herbInfo != null && herbInfo.size() > 0) {
            mHerbList.addAll(herbInfo);
        }
        mNameEv = findViewById(R.id.acti_herb_edit_name_ev);
        mChooseMedicineView = findViewById(R.id.acti_herb_edit_choose_medicine_view);
        View clearPreTv = findViewById(R.id.acti_herb_edit_clear_tv);
        View choosePreTv = findViewById(R.id.acti_herb_edit_choose_tv);
        choosePreTv.setOnClickListener(this);
        clearPreTv.setOnClickListener(this);

        RecyclerView medicineRv = findViewById(R.id.acti_herb_edit_content_rv);
        medicineRv.setFocusable(false);
        medicineRv.setLayoutManager(new LinearLayoutManager(mActivity));
        mAdapter = new AdapterHerbEdit(mActivity, mHerbList, new OnRvItemClickListener() {
            @Override
            public void onClick(int type, int position) {
                // Every adapter event first stores its position and closes the keyboard and the
                // medicine chooser, so that the popup and the weight edit below both work on the
                // row just tapped.
                mCurPosition = position;
                ResourceUtils.hiddenSoft(mNameEv);
                mChooseMedicineView.onBackClick();
                if (type == AdapterHerbEdit.ITEM_TYPE_ITEM) {
                    showMedicineUsePop();
                } else if (AdapterHerbEdit.ITEM_TYPE_DELETE == type) {
//                    删除当前
                    if (position >= 0 && position < mHerbList.size()) {
                        mHerbList.remove(position);
                        mAdapter.notifyDataSetChanged();
                    }
                } else if (AdapterHerbEdit.ITEM_TYPE_WEIGHT_ADD == type) {
                    medicineCountEdit(true);
                } else if (AdapterHerbEdit.ITEM_TYPE_WEIGHT_REDUCE == type) {
                    medicineCountEdit(false);
                }
            }
        });
        medicineRv.setAdapter(mAdapter);

        // The callback's boolean goes back to ChooseMedicineView, telling it whether the herb was
        // actually added (false for a null herb or a duplicate name).
        mChooseMedicineView.bindView(mNameEv, new MedicineViewCallBack() {
            @Override
            public boolean onHerbCheck(HerbInfo info) {
                return addMedicineToList(info);
            }
        });

        mDialog = new LoadingDialog(mContext);
        // The restore prompt appears only when a non-empty draft exists. Accepting it replaces any
        // herbs that came in through the intent.
        List<SavedHerbInfo> savedList = SharePreUtils.getLastHerbInfo();
        if (savedList != null && savedList.size() > 0) {
            showRestoreDialog();
        }
    }

    @Override
    public void dealOtherClick(View v) {
        int vId = v.getId();
        // Any of this screen's clicks also closes the chooser and hides the keyboard, matching the
        // adapter's handling.
        mChooseMedicineView.onBackClick();
        ResourceUtils.hiddenSoft(mNameEv);
        if (R.id.acti_herb_edit_clear_tv == vId) {//清空
            clearList();
        } else if (R.id.acti_herb_edit_choose_tv == vId) {//选择药方
            ActivityPrescriptionList.launch(mActivity, mPresInfo, REQUEST_CODE_CHOOSE_PRES);
        }
    }

    /**
     * Replaces the whole list with the chosen prescription's medicines, each wrapped as a new
     * HerbInfo, and discards any herbs added before.
     */
    private void updateDisplay() {
        mHerbList.clear();
        mAdapter.notifyDataSetChanged();
        List<HerbPrescription> list = mPresInfo.getMedicineList();
        for (HerbPrescription herb : list) {
            mHerbList.add(new HerbInfo(herb));
        }
        mAdapter.notifyDataSetChanged();
    }

    //提交当前药方
    private void submitHerbEdit() {
        // Returns the list under the "herbList" key with RESULT_OK. This path neither writes nor
        // clears the saved draft in SharePreUtils.
        ResourceUtils.hiddenSoft(mNameEv);
        if (mHerbList.size() == 0) {
            ToastUtils.showToast(mActivity, "请先添加药材");
        } else {
            Intent reIt = new Intent();
            reIt.putExtra("herbList", (Serializable) mHerbList);
            setResult(RESULT_OK, reIt);
            finish();
        }
    }

    //清空列表
    private void clearList() {
        // An empty list shows no confirmation at all; the list is only cleared when the user
        // presses "确定".
        if (mHerbList.size() > 0) {
            DialogUtils.showCustomViewDialog(mActivity, "清空药方",
                    "清空药方内容？", "确定",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            mHerbList.clear();
                            mAdapter.notifyDataSetChanged();
                        }
                    }, "取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        }
    }


    /**
     * Changes the weight of the row at mCurPosition by one unit, working on the weight string
     * parsed by StringUtils.convertHerbWeight2Float and formatted back with
     * StringUtils.convertHerbWeight.
     */
    private void medicineCountEdit(boolean add) {//true 是增加，false 是减少
        if (mCurPosition >= 0 && mCurPosition < mHerbList.size()) {
            HerbInfo info = mHerbList.get(mCurPosition);
            float count = StringUtils.convertHerbWeight2Float(info.getHerbWeight());
            // Building BigDecimal from Float.toString keeps the step decimal-exact: 2.5 plus 1
            // gives exactly 3.5 instead of a binary float sum.
            BigDecimal b1 = new BigDecimal(Float.toString(count));
            BigDecimal b2 = new BigDecimal(Float.toString(1));
            if (add) {
                info.setHerbWeight(StringUtils.convertHerbWeight(b1.add(b2).floatValue()));
            } else {
                float res = b1.subtract(b2).floatValue();
                // The weight can never drop to zero or below: with a weight of 1, reducing gives
                // 0, so the toast is shown and the weight stays 1. A weight of 0.5 would give -0.5
                // and is kept unchanged the same way.
                if (res <= 0) {
                    ToastUtils.showToast(mActivity, "数量不能为0");
                } else {
                    info.setHerbWeight(StringUtils.convertHerbWeight(b1.subtract(b2).floatValue()));
                }
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Duplicates are found by exact herb name against every entry. A match shows a toast and
     * leaves the list as it is.
     */
    private boolean addMedicineToList(HerbInfo info) {
        if (info != null) {
            String name = info.getHerbName();
            boolean isHas = false;
            for (HerbInfo medicine : mHerbList) {
                String mediName = medicine.getHerbName();
                if (mediName.equals(name)) {
                    isHas = true;
                    break;
                }
            }
            if (isHas) {
                ToastUtils.showToast(mActivity, "该药材已经添加过了");
                return false;
            } else {
                // New herbs go to the top, so the most recently picked herb is the first row.
                mHerbList.add(0, info);
                mAdapter.notifyDataSetChanged();
                return true;
            }
        } else {
            ToastUtils.showToast(mActivity, "信息有误，请重试");
            return false;
        }
    }

    private void showMedicineUsePop() {
        // The popup is created once and reused. Its callback reads mCurPosition when the user
        // picks a usage, so the text is written into whichever row was tapped last.
        if (mMedicineUsePop == null) {
            mMedicineUsePop = PopMedicineUse.getInstance(mActivity, findViewById(R.id.acti_herb_edit_main_lay),
                    new MedicineUseCallBack() {
                        @Override
                        public void callBack(String useType) {
                            HerbInfo medicine = mHerbList.get(mCurPosition);
                            medicine.setHerbDesc(useType);
                            mAdapter.notifyDataSetChanged();
                        }
                    });
        }
        // The popup is filled with the current row's name and its existing usage text before it is
        // shown.
        HerbInfo medicine = mHerbList.get(mCurPosition);
        String medicineName = medicine.getHerbName();
        String medicineDesc = medicine.getHerbDesc();
        mMedicineUsePop.displayView(medicineName, medicineDesc);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (REQUEST_CODE_CHOOSE_PRES == requestCode && RESULT_OK == resultCode && data != null) {
            // The result is ignored unless it carries a non-null PrescriptionInfo, so a cancelled
            // choice keeps both mPresInfo and the current list.
            PrescriptionInfo info = (PrescriptionInfo) data.getSerializableExtra("prescriptionInfo");
            if (info != null) {
                mPresInfo = info;
                updateDisplay();
            }
        }
    }

    /**
     * Writes the draft in the background and finishes the activity when done. The loading dialog
     * shown by saveHerbsToLocal covers the wait.
     */
    private class SaveHerbsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            // Copies the id, name, price, unit, weight and usage of each herb into a
            // SavedHerbInfo, in list order, so the restore can rebuild the rows in the same order.
            List<SavedHerbInfo> savedHerbList = new ArrayList<>();
            for (HerbInfo info : mHerbList) {
                SavedHerbInfo saveInfo = new SavedHerbInfo();
                saveInfo.herbId = info.getId();
                saveInfo.herbName = info.getHerbName();
                saveInfo.herbPrice = info.getHerbPrice();
                saveInfo.herbUnit = info.getHerbUnit();
                saveInfo.herbWeight = info.getHerbWeight();
                saveInfo.herbDesc = info.getHerbDesc();
                savedHerbList.add(saveInfo);
            }
            SharePreUtils.saveLastHerbInfo(savedHerbList);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the main thread after the save, so dismissing the dialog and finishing
            // happen only once the draft is stored.
            mDialog.dismiss();
            finish();
        }
    }

    private boolean checkSaveHerbs() {
        return mHerbList.size() > 0;
    }

    private void saveHerbsToLocal() {
        // The dialog is shown before the task starts so that the onPostExecute dismiss always has
        // a visible dialog to close.
        mDialog.show();
        new SaveHerbsTask().execute();
    }

    /**
     * Rebuilds the list from the stored draft, dropping whatever rows were present. It is reached
     * only from the restore prompt, which appears only when the draft is non-empty.
     */
    private void updateSavedHerbInfo() {
        List<SavedHerbInfo> savedList = SharePreUtils.getLastHerbInfo();
        mHerbList.clear();
        mAdapter.notifyDataSetChanged();
        for (SavedHerbInfo savedInfo : savedList) {
            HerbInfo info = new HerbInfo(savedInfo);
            mHerbList.add(info);
        }
        mAdapter.notifyDataSetChanged();
    }

    private void showRestoreDialog() {
        // Uses the same layout and style as showExitDialog. Only the texts and the button actions
        // differ.
        final Dialog restoreDialog = new Dialog(mContext, R.style.my_custom_dialog);
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_save_restore_info, null);
        restoreDialog.setContentView(view);
        view.getLayoutParams().width = ResourceUtils.getNormalDialogWidth();

        TextView titleTv = view.findViewById(R.id.dialog_save_restore_title_tv);
        TextView cancelTv = view.findViewById(R.id.dialog_save_restore_cancel_tv);
        TextView okTv = view.findViewById(R.id.dialog_save_restore_ok_tv);

        titleTv.setText("是否继续上次药材内容");
        cancelTv.setText("否");
        okTv.setText("是");
        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining only closes the dialog. The draft stays stored until the exit dialog
                // clears or replaces it.
                restoreDialog.dismiss();
            }
        });

        okTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restoreDialog.dismiss();
                updateSavedHerbInfo();
            }
        });

        restoreDialog.show();
    }

    private void showExitDialog() {
        final Dialog exitDialog = new Dialog(mContext, R.style.my_custom_dialog);
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_save_restore_info, null);
        exitDialog.setContentView(view);
        view.getLayoutParams().width = ResourceUtils.getNormalDialogWidth();

        TextView titleTv = view.findViewById(R.id.dialog_save_restore_title_tv);
        TextView cancelTv = view.findViewById(R.id.dialog_save_restore_cancel_tv);
        TextView okTv = view.findViewById(R.id.dialog_save_restore_ok_tv);

        titleTv.setText("是否保存药材内容？");
        cancelTv.setText("不保存退出");
        okTv.setText("保存退出");
        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving without saving also deletes any older draft, so the next launch does not
                // offer to restore it.
                exitDialog.dismiss();
                SharePreUtils.clearLastHerbInfo();
                finish();
            }
        });

        okTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
                // An empty list is never saved. It clears the draft and finishes at once, while a
                // non-empty list finishes only after SaveHerbsTask completes.
                if (checkSaveHerbs()) {
                    saveHerbsToLocal();
                } else {
                    SharePreUtils.clearLastHerbInfo();
                    ToastUtils.showToast(mContext, "没有药材信息，不保存内容");
                    finish();
                }
            }
        });

        exitDialog.show();
    }

    @Override
    public void onBackPressed() {
        // The back key first goes to the medicine chooser. The exit dialog appears only when the
        // chooser reports it did not consume the press, or when it was never found.
        if (mChooseMedicineView == null || !mChooseMedicineView.onBackClick()) {
            showExitDialog();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets the chooser release its own resources along with the activity.
        if (mChooseMedicineView != null) {
            mChooseMedicineView.onDestroy();
        }
    }

    @Override
    public String getTitleText() {
        return "添加药材";
    }

    @Override
    public String getRightText() {
        return "保存";
    }

    @Override
    public void onRightClick(TextView rightTv) {
        super.onRightClick(rightTv);
        submitHerbEdit();
    }
}
