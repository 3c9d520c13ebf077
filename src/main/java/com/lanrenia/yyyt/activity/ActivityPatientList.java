/*
 * Shows a paged, searchable list of patients fetched from the server, in one of two modes set by
 * the "isChoose" extra: managing, where rows can be edited or deleted, or choosing, where tapping
 * a row returns it as the result. initView wires the search box, pull-to-refresh and a scroll
 * listener, picks the adapter for the mode and starts the first load. Every load goes through
 * getPatientList, which reads the shared page, keyword and loading flags; refreshList resets
 * paging first, and finishRequest ends each load. A delete, or an OK result from the edit screen,
 * reloads from page one.
 */
package com.lanrenia.yyyt.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lanrenia.refreshlib.refresh.MaterialRefreshLayout;
import com.lanrenia.refreshlib.refresh.MaterialRefreshListener;
import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.adapter.AdapterPatientChooseList;
import com.lanrenia.yyyt.adapter.AdapterPatientList;
import com.lanrenia.yyyt.bean.PatientInfo;
import com.lanrenia.yyyt.interfa.OnRvItemClickListener;
import com.lanrenia.yyyt.request.ParamUtils;
import com.lanrenia.yyyt.request.RequestHelper;
import com.lanrenia.yyyt.request.RequestListCallBack;
import com.lanrenia.yyyt.request.RequestManager;
import com.lanrenia.yyyt.request.RequestStringCallBack;
import com.lanrenia.yyyt.util.DialogUtils;
import com.lanrenia.yyyt.util.SharePreUtils;
import com.lanrenia.yyyt.util.StringUtils;
import com.lanrenia.yyyt.util.ViewUtils;
import com.lanrenia.yyyt.view.LoadingDialog;
import com.lanrenia.yyyt.view.NormalListSearchView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 功能：  就诊人列表
 */
public class ActivityPatientList extends BaseActivity {

    /**
     * Request code used for both adding and editing a patient, so any OK result from the edit
     * screen triggers a reload in onActivityResult.
     */
    private static final int REQUEST_CODE_ADD=1002;
    /**
     * Sent as the page size; a response with fewer rows than this is treated as the last page.
     */
    private static final int MAX_COUNT=20;

    private NormalListSearchView mSearchView;
    /**
     * Sent as "kw" with every page, so scrolling keeps paging within the current search.
     */
    private String mSearchKey;

    private MaterialRefreshLayout mRefreshLay;
    private View mNullLay;
    private LoadingDialog mDialog;

    /**
     * One list shared by whichever adapter is active; the click callbacks index into it by adapter
     * position.
     */
    private List<PatientInfo> mPatientList=new ArrayList<>();
    private AdapterPatientChooseList mPatientChooseAdapter;
    private AdapterPatientList mPatientListAdapter;

    /**
     * 1-based number of the next page to request; it advances only after a full page arrives.
     */
    private int mCurPage=1;
    private boolean mIsMore=true;
    /**
     * Set while a list request is pending so the scroll listener does not start a second one.
     */
    private boolean mIsLoading=false;

    /**
     * Opens the list in management mode, without expecting a result.
     */
    public static void launch(Context context){
        Intent toIt=new Intent(context,ActivityPatientList.class);
        toIt.putExtra("isChoose",false);
        context.startActivity(toIt);
    }

    /**
     * Opens the list in choose mode; info, if not null, is the patient to mark as selected, and
     * the picked patient comes back under "patientInfo" for requestCode.
     */
    public static void launch(Activity activity,PatientInfo info, int requestCode){
        Intent toIt=new Intent(activity,ActivityPatientList.class);
        toIt.putExtra("patientInfo",info);
        toIt.putExtra("isChoose",true);
        activity.startActivityForResult(toIt,requestCode);
    }

    private boolean mIsChoose=false;
    private PatientInfo mPatientInfo;

    @Override
    public int getContentLay() {
        return R.layout.activity_patient_list;
    }

    @Override
    public String getTitleText() {
        // No fixed title, because initView sets it from the mode.
        return null;
    }

    @Override
    public String getRightText() {
        return "添加";
    }

    @Override
    public void onRightClick(TextView rightTv) {
        super.onRightClick(rightTv);
        ActivityPatientEdit.launch(mActivity,REQUEST_CODE_ADD);
    }

    @Override
    public void initView() {
        // The mode has to be read here, before the adapter is chosen below; a missing extra keeps
        // the default false.
        mIsChoose=getIntent().getBooleanExtra("isChoose",mIsChoose);
        mPatientInfo= (PatientInfo) getIntent().getSerializableExtra("patientInfo");
        setTitleText(mIsChoose?"选择就诊人":"管理就诊人");

        mSearchView= findViewById(R.id.normal_list_search_lay);
        mSearchView.setSearchListener(new NormalListSearchView.OnSearchListener() {
            @Override
            public void search(String key) {
                mSearchKey=key;

                // mDialog is assigned later in initView, but this runs on user input, after
                // initView has returned.
                mDialog.show();
                refreshList();
            }
        });
        mNullLay=findViewById(R.id.view_list_null_lay);

        mRefreshLay= findViewById(R.id.acti_patient_list_refresh_lay);
        mRefreshLay.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
                refreshList();
            }
        });

        RecyclerView mRv= findViewById(R.id.acti_patient_list_rv);
        mRv.setLayoutManager(new LinearLayoutManager(mActivity));
        mRv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Loads the next page only when no request is pending, the last response was a
                // full page and the list can scroll further.
                if(!mIsLoading&&mIsMore&&ViewUtils.canRecyclerViewLoadMore(recyclerView)){
                    getPatientList();
                }
            }
        });

        if(mIsChoose){
            mPatientChooseAdapter=new AdapterPatientChooseList(mActivity, mPatientList, new OnRvItemClickListener() {
                @Override
                public void onClick(int type, int position) {
                    // Only type 0, a row tap, returns a patient; the bounds check skips positions
                    // no longer in the list.
                    if(type==0&&position>=0&&position<mPatientList.size()){
                        PatientInfo info=mPatientList.get(position);
                        Intent reIt=new Intent();
                        reIt.putExtra("patientInfo",info);
                        setResult(RESULT_OK,reIt);
                        finish();
                    }
                }
            });
            mRv.setAdapter(mPatientChooseAdapter);
        }else {
            mPatientListAdapter=new AdapterPatientList(mActivity, mPatientList, new OnRvItemClickListener() {
                @Override
                public void onClick(int type, int position) {
                    if(position>=0&&position<mPatientList.size()){
                        if(type==0){
                            ActivityPatientEdit.launch(mActivity, mPatientList.get(position),REQUEST_CODE_ADD);
                        }else if(1==type){
                            // The id is taken now, so the confirmation deletes this patient even
                            // if the list reloads before the user confirms.
                            final String pId=mPatientList.get(position).getPatientId();
                            DialogUtils.showCustomViewDialog(mContext, "删除", "删除该信息？", "确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    deletePatient(pId);
                                }
                            }, "取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                        }
                    }
                }
            });
            mRv.setAdapter(mPatientListAdapter);
        }

        // Created before the first request, because finishRequest dismisses it.
        mDialog=new LoadingDialog(mActivity);
        mDialog.show();
        getPatientList();
    }

    @Override
    public void dealOtherClick(View v) {
    }

    /**
     * Old rows are not cleared here; they stay visible until the page-1 response replaces them.
     */
    private void refreshList(){
        mCurPage=1;
        mIsMore=true;
        getPatientList();
    }

    private void getPatientList(){
        ViewUtils.setViewVisible(mNullLay,false);
        mIsLoading=true;
        String tag="getPatientList";
        // Dropping the older request keeps a late response from adding rows to the page just
        // reset.
        RequestManager.cancelTag(tag);//取消之前的请求

        Map<String,String> paramMap= ParamUtils.getParamMap();
        paramMap.put("uid",SharePreUtils.getUserId());
        paramMap.put("p",""+mCurPage);
        paramMap.put("psize",""+MAX_COUNT);
        paramMap.put("kw",StringUtils.convertNull(mSearchKey));

        RequestManager.getDataFromServer(mActivity, RequestHelper.PATIENT_LIST, paramMap, tag, new RequestListCallBack<PatientInfo>(tag,mActivity,PatientInfo.class) {
            @Override
            public void onSuccessResult(List<PatientInfo> response) {
                // Page 1 replaces the list, and later pages append, e.g. page 2 adds rows 21 to
                // 40.
                if(1==mCurPage)
                    mPatientList.clear();
                mPatientList.addAll(response);
                if(!mIsChoose)
                    mPatientListAdapter.notifyDataSetChanged();
                else{
                    mPatientChooseAdapter.notifyDataSetChanged();
                    // Selection is marked after the first notify, so a second notify redraws it;
                    // the loop covers the whole list, so a patient on a later page is found once
                    // that page loads.
                    if(null!=mPatientInfo){
                        for(PatientInfo info:mPatientList){
                            if(info.getPatientId().equals(mPatientInfo.getPatientId())){
                                info.setSelected(true);
                                break;
                            }
                        }
                        mPatientChooseAdapter.notifyDataSetChanged();
                    }
                }

                // With 20 rows, the next page is set to 2 and more loading stays on; with 7 rows,
                // loading stops and the page stays. If the last page holds exactly 20 rows, one
                // more request returns fewer rows and ends paging.
                if(response.size()<MAX_COUNT){
                    mIsMore=false;
                }else{
                    mIsMore=true;
                    mCurPage++;
                }
                finishRequest();
            }

            @Override
            public void onErrorResult(String errorMsg) {
                // Page and mIsMore stay unchanged on failure, so scrolling can try the same page
                // again.
                finishRequest();
            }

            @Override
            public void onFail(Exception e) {
                finishRequest();
            }
        });
    }

    private void finishRequest(){
        mIsLoading=false;
        mDialog.dismiss();
        mRefreshLay.finishRefresh();
        // The empty view shows only when nothing is loaded after the request ends.
        ViewUtils.setViewVisible(mNullLay,mPatientList.size()==0);
    }

    private void deletePatient(String pId){
        mDialog.show();
        String tag="deletePatient";
        Map<String,String> paramMap=ParamUtils.getParamMap();
        paramMap.put("id",pId);
        RequestManager.getDataFromServer(mActivity, RequestHelper.PATIENT_DELETE, paramMap, tag, new RequestStringCallBack(tag,mActivity) {
            @Override
            public void onSuccessResult(String response) {
                // The loading dialog stays up; the reload's finishRequest dismisses it.
                refreshList();
            }

            @Override
            public void onErrorResult(String errorMsg) {
                mDialog.dismiss();
                // Falls back to a generic message when the server gives none.
                errorMsg=TextUtils.isEmpty(errorMsg)?"删除失败":errorMsg;
                DialogUtils.showCustomViewDialog(mContext,errorMsg);
            }

            @Override
            public void onFail(Exception e) {
                mDialog.dismiss();
                DialogUtils.showCustomViewDialog(mContext,"请求异常，请重试");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Covers both a new patient and an edited one, as both use REQUEST_CODE_ADD.
        if(REQUEST_CODE_ADD==requestCode&&RESULT_OK==resultCode){
            mDialog.show();
            refreshList();
        }
    }

    @Override
    public void onBackPressed() {
        // The screen closes only when resetSearch returns false.
        if(!mSearchView.resetSearch())
            super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels pending requests using the same tags they were sent with.
        RequestManager.cancelTag("getPatientList");
        RequestManager.cancelTag("deletePatient");
    }
}
