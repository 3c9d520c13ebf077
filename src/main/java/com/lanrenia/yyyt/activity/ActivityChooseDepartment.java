/*
 * Lets the user pick departments, or conditions they are good at, from a list fetched from the
 * server, and returns the picks to the caller as one string joined by "、". launch starts the
 * screen for a result and passes in the current picks. initView splits those picks into
 * mCheckedList, builds the grid over mDepartmentList, shows a loading dialog and starts the
 * request. The response rebuilds mDepartmentList with selection flags taken from mCheckedList, and
 * grid taps keep the flags and the names in step. The confirm button returns the selected names,
 * while a failed or empty load closes the screen once the user confirms a dialog.
 */
package com.lanrenia.yyyt.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.adapter.AdapterChooseDepartment;
import com.lanrenia.yyyt.bean.UserDepartment;
import com.lanrenia.yyyt.interfa.OnRvItemClickListener;
import com.lanrenia.yyyt.request.ParamUtils;
import com.lanrenia.yyyt.request.RequestHelper;
import com.lanrenia.yyyt.request.RequestListCallBack;
import com.lanrenia.yyyt.request.RequestManager;
import com.lanrenia.yyyt.util.DialogUtils;
import com.lanrenia.yyyt.util.ToastUtils;
import com.lanrenia.yyyt.view.LoadingDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 选择科室的界面
 */
public class ActivityChooseDepartment extends BaseActivity{

    /**
     * The caller reads the answer in onActivityResult under requestCode from the
     * "checkedDepartment" extra. checkedContent uses the same "、"-joined form this screen returns,
     * so a previous result can be passed straight back in.
     */
    public static void launch(Activity activity, String checkedContent, boolean isGoodAt, int requestCode) {
        Intent toIt = new Intent(activity, ActivityChooseDepartment.class);
        toIt.putExtra("checkedContent", checkedContent);
        toIt.putExtra("isGoodAt", isGoodAt);
        activity.startActivityForResult(toIt, requestCode);
    }

    private AdapterChooseDepartment mAdapter; // 内部的适配器
    /**
     * Holds names rather than objects so that picks can exist before the list loads; they are
     * matched against the server names once those arrive.
     */
    private List<String> mCheckedList = new ArrayList<>(); // 已选中的内容
    private boolean mIsGoodAt = false; // 是否是擅长疾病
    private boolean mIsSingleCheck = false; // 是否为单选
    /**
     * Handed to the adapter at creation and afterwards only cleared and refilled in place, never
     * reassigned.
     */
    private List<UserDepartment> mDepartmentList = new ArrayList<>(); // 内部科室列表
    private UserDepartment mCurrentDepartment; // 当前选择的科室（如果是单选时）
    private LoadingDialog mDialog; // 获取列表时加载的Dialog

    @Override
    public int getContentLay() {
        return R.layout.activity_choose_department;
    }

    @Override
    public String getTitleText() {
        return null;
    }

    @Override
    public String getRightText() {
        return "确定";
    }

    @Override
    public void onRightClick(TextView rightTv) {
        super.onRightClick(rightTv);
        // The right-hand title button labelled by getRightText is the only way to send the picks
        // back.
        submitChoose();
    }

    @Override
    public void initView() {
        // The extras are read first because the title, the type label and the request URL all
        // depend on mIsGoodAt.
        mIsGoodAt = getIntent().getBooleanExtra("isGoodAt", mIsGoodAt);
        String checkedContent = getIntent().getStringExtra("checkedContent");
        // For example, "内科、、外科" splits into "内科", "" and "外科". The empty piece is skipped, leaving
        // 内科 and 外科. A string with no "、" is taken whole.
        if(!TextUtils.isEmpty(checkedContent)) {
            if(checkedContent.contains("、")) {
                String[] contentStr = checkedContent.split("、");
                for(String content : contentStr) {
                    if(!TextUtils.isEmpty(content)) {
                        mCheckedList.add(content);
                    }
                }
            } else {
                mCheckedList.add(checkedContent);
            }
        }
        TextView mTypeTv = findViewById(R.id.acti_choose_department_type_tv); // 类型文字
        TextView mTypeTipsTv = findViewById(R.id.acti_choose_department_type_tips_tv); // 类型对应的描述内容
        setTitleText(mIsGoodAt ? "擅长疾病" : "所在科室");
        mTypeTv.setText(mIsGoodAt ? "擅长疾病" : "所在科室");
        mTypeTipsTv.setText(mIsSingleCheck ? "单选" : "多选");

        GridView gv = findViewById(R.id.acti_choose_department_gv);
        // Only type 0 with a position inside the list is handled. A tap flips the item: a name
        // already in mCheckedList is deselected and removed, otherwise it is selected and added,
        // so the item's flag and the name list always change together.
        mAdapter = new AdapterChooseDepartment(mContext, mDepartmentList, new OnRvItemClickListener() {
            @Override
            public void onClick(int type, int position) {
                if(type == 0) {
                    if(position >= 0 && position < mDepartmentList.size()) {
                        UserDepartment info = mDepartmentList.get(position);
                        String name = info.getDepartmentName();
                        if(mCheckedList.contains(name)) {
                            info.setSelected(false);
                            mCheckedList.remove(name);
                            if(mIsSingleCheck) {
                                if(mCurrentDepartment != null) {
                                    mCurrentDepartment.setSelected(false);
                                    mCheckedList.remove(mCurrentDepartment.getDepartmentName());
                                }
                                mCurrentDepartment = null;
                            }
                        } else {
                            if(mIsSingleCheck) {
                                if(mCurrentDepartment != null) {
                                    mCurrentDepartment.setSelected(false);
                                    mCheckedList.remove(mCurrentDepartment.getDepartmentName());
                                }
                                mCurrentDepartment = info;
                            }
                            info.setSelected(true);
                            mCheckedList.add(name);
                        }
                        // Redraws the whole grid so the tapped item shows its new state.
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
        gv.setAdapter(mAdapter);
        mDialog = new LoadingDialog(mContext);
        mDialog.show();
        getDepartmentList();
    }

    @Override
    public void dealOtherClick(View v) {}

    /**
     * 提交所选内容的方法
     */
    private void submitChoose() {
        // mCheckedList holds only names of the loaded list (names missing from it are dropped when
        // it loads), so it is empty exactly when nothing shown is selected.
        if(mCheckedList.size() == 0) {
            ToastUtils.showToast(mContext, "请先选择选择");
        } else {
            // Walks mDepartmentList rather than mCheckedList, so the result follows list order,
            // not tap order.
            StringBuffer departBuf = new StringBuffer();
            for(UserDepartment department : mDepartmentList) {
                if(department.isSelected()) {
                    String name = department.getDepartmentName();
                    departBuf.append(name).append("、");
                }
            }
            String resultContent = "";
            // Drops the trailing separator: selecting 内科 and 外科 builds "内科、外科、" and returns
            // "内科、外科".
            if(departBuf.length() > 0) {
                resultContent = departBuf.substring(0, departBuf.length() - 1);
            }
            Intent reIt = new Intent();
            reIt.putExtra("checkedDepartment", resultContent);
            setResult(Activity.RESULT_OK, reIt);
            finish();
        }
    }

    /**
     * 获取科室列表
     */
    private void getDepartmentList() {
        Map<String, String> paramMap = ParamUtils.getParamMap();
        String tag = "getDepartmentList";
        String url;
        // The flag picks which server list is loaded; either list arrives as plain strings.
        if(!mIsGoodAt) {
            url = RequestHelper.USER_DEPARTMENT_LIST;
        } else {
            url = RequestHelper.USER_GOOD_AT_LIST;
        }
        RequestManager.getDataFromServer(mContext, url, paramMap, tag, new RequestListCallBack<String>(tag, mContext, String.class) {
            @Override
            public void onSuccessResult(List<String> bean) {
                // The loading dialog is closed first on every outcome: success, server error or
                // exception.
                mDialog.dismiss();
                if(bean.size() > 0) {
                    List<UserDepartment> departments = new ArrayList<>(bean.size());
                    for(String depart : bean) {
                        // Selection is restored by exact name, so a preset pick shows as selected
                        // only if the server returns exactly that string.
                        boolean isSelected = mCheckedList.contains(depart);
                        UserDepartment userDepart = new UserDepartment(depart, isSelected);
                        if(mIsSingleCheck && isSelected) {
                            mCurrentDepartment = userDepart;
                        }
                        departments.add(userDepart);
                    }
                    // The new objects are built before the shared list is swapped. retainAll then
                    // trims mCheckedList to the names in the response. For example, preset picks
                    // 内科 and 旧科 with a response of 内科 and 外科 leave only 内科.
                    mDepartmentList.clear();
                    mDepartmentList.addAll(departments);
                    mCheckedList.retainAll(bean);
                    mAdapter.notifyDataSetChanged();
                } else {
                    // With an empty list there is nothing to choose, so confirming the dialog
                    // closes the screen; no result is set on this path.
                    DialogUtils.showCustomViewDialog(mContext, "暂无信息", "确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                }
            }

            @Override
            public void onErrorResult(String message) {
                mDialog.dismiss();
                // A server-reported error and a thrown exception end the screen the same way and
                // differ only in the dialog title.
                DialogUtils.showCustomViewDialog(mContext, "获取失败", "确定", new DialogInterface.OnClickListener() {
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
                DialogUtils.showCustomViewDialog(mContext, "获取异常", "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
            }
        });
    }
}
