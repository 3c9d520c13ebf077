/*
 * Lists the current user's saved addresses for one visit slot, taken from the VisitList passed in
 * through the intent, and lets the user attach an address to that slot, clear the slot, or add,
 * edit and delete addresses. Addresses load from the server in pages of MAX_COUNT. Pull-to-refresh
 * and scrolling near the bottom share the paging state in mCurPage, mIsMore and mIsLoading. Every
 * request shows the shared mDialog first, and its callbacks dismiss it. Attaching or clearing a
 * visit returns RESULT_OK to the caller and closes the screen, while an add or edit that comes
 * back OK reloads the list from page one.
 */
package com.lanrenia.yyyt.activity;

import android.app.Activity;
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
import com.lanrenia.yyyt.adapter.AdapterZuozhenAddressList;
import com.lanrenia.yyyt.bean.VisitList;
import com.lanrenia.yyyt.bean.ZuozhenAddress;
import com.lanrenia.yyyt.interfa.OnRvItemClickListener;
import com.lanrenia.yyyt.request.ParamUtils;
import com.lanrenia.yyyt.request.RequestHelper;
import com.lanrenia.yyyt.request.RequestListCallBack;
import com.lanrenia.yyyt.request.RequestManager;
import com.lanrenia.yyyt.request.RequestStringCallBack;
import com.lanrenia.yyyt.util.BusEvent;
import com.lanrenia.yyyt.util.DialogUtils;
import com.lanrenia.yyyt.util.SharePreUtils;
import com.lanrenia.yyyt.util.StringUtils;
import com.lanrenia.yyyt.util.ViewUtils;
import com.lanrenia.yyyt.view.LoadingDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * 选择坐诊地址
 */
public class ActivityZuozhenAddressList extends BaseActivity {

    /**
     * Used for both the add button and the per-item edit action, so onActivityResult reloads the
     * list after either one returns RESULT_OK.
     */
    private static final int REQUEST_CODE_EDIT = 1001;

    /**
     * Stores the slot under the key "visitList", which initView reads back. The caller's
     * onActivityResult gets RESULT_OK only after a visit is attached or cleared.
     */
    public static void launch(Activity activity, VisitList info, int requestCode) {
        Intent toIt = new Intent(activity, ActivityZuozhenAddressList.class);
        toIt.putExtra("visitList", info);
        activity.startActivityForResult(toIt, requestCode);
    }

    @Override
    public int getContentLay() {
        return R.layout.activity_zuozhen_address;
    }

    @Override
    public String getTitleText() {
        return "选择坐诊地址";
    }

    @Override
    public String getRightText() {
        return "添加";
    }

    @Override
    public void onRightClick(TextView rightTv) {
        super.onRightClick(rightTv);
        // Adding passes only vTime and no address, unlike the edit call in the item listener.
        ActivityZuozhenAddressEdit.launch(mActivity, vTime, REQUEST_CODE_EDIT);
    }

    private View mNullLay;
    private MaterialRefreshLayout mRefreshLay;
    private AdapterZuozhenAddressList mAddressAdapter;
    private List<ZuozhenAddress> mAddressList = new ArrayList<>();

    private LoadingDialog mDialog;

    /**
     * vTime and vWeek identify the slot sent with VISIT_ADD. mVisitId is the id of the address
     * already on the slot; it decides whether the clear button is shown and is sent by
     * deleteVisitInfo. All three stay null when the extra is missing.
     */
    private String vTime, vWeek, mVisitId;

    @Override
    public void initView() {
        VisitList visitList = (VisitList) getIntent().getSerializableExtra("visitList");
        if (null != visitList) {
            vTime = visitList.getvTime();
            vWeek = visitList.getvWeek();
            if (null != visitList.getAddressInfo()) {
                mVisitId = visitList.getAddressInfo().getId();
            }
        }

        View notZuozhenTv = findViewById(R.id.acti_zuozhen_address_no_tv);
        notZuozhenTv.setOnClickListener(this);
        // Clearing the slot only makes sense when it already has an address, so the button is
        // hidden while mVisitId is empty.
        ViewUtils.setViewVisible(notZuozhenTv, !TextUtils.isEmpty(mVisitId));

        mNullLay = findViewById(R.id.view_list_null_lay);
        mRefreshLay = findViewById(R.id.acti_zuozhen_address_list_refresh_lay);
        mRefreshLay.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
                refreshList();
            }
        });
        RecyclerView mRv = findViewById(R.id.acti_zuozhen_address_list_rv);
        mRv.setLayoutManager(new LinearLayoutManager(mActivity));
        mRv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only loads more when no page request is pending and the last page came back
                // full, so scrolling can't start overlapping or useless requests.
                if (!mIsLoading && mIsMore && ViewUtils.canRecyclerViewLoadMore(recyclerView)) {
                    getAddressList();
                }
            }
        });

        mAddressAdapter = new AdapterZuozhenAddressList(mActivity, mAddressList, new OnRvItemClickListener() {
            @Override
            public void onClick(int type, int position) {
                // Ignores positions outside the current list, for example a click from a row that
                // a refresh has just replaced.
                if (position < 0 || position >= mAddressList.size()) {
                    return;
                }
                // Captured as final at click time so the delete confirmation callback uses this
                // item's id even if the list changes before it is confirmed.
                final String addressId = mAddressList.get(position).getVid();

                if (AdapterZuozhenAddressList.ZUOZHEN_ITEM_TYPE_UPDATE == type) {    // 编辑
                    ActivityZuozhenAddressEdit.launch(mActivity, mAddressList.get(position), vTime, REQUEST_CODE_EDIT);
                } else if (AdapterZuozhenAddressList.ZUOZHEN_ITEM_TYPE_DELETE == type) { // 删除
                    // Deleting needs confirmation because, as the message says, the server also
                    // removes the visit entries that use this address.
                    DialogUtils.showCustomViewDialog(mContext, "删除", "删除该地址，会把相应的坐诊信息一并删除，确定删除该地址？", "确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            deleteAddress(addressId);
                        }
                    }, "取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                } else if (type == AdapterZuozhenAddressList.ZUOZHEN_ITEM_TYPE_ITEM) {
                    addVisitInfo(addressId);
                }
            }
        });
        mRv.setAdapter(mAddressAdapter);

        mDialog = new LoadingDialog(mActivity);
        // The first load relies on finishRequest to dismiss this dialog whether the request
        // succeeds, errors or fails.
        mDialog.show();

        getAddressList();
    }

    @Override
    public void dealOtherClick(View v) {
        // Only the clear button is handled here; initView registered this activity as its click
        // listener.
        if (R.id.acti_zuozhen_address_no_tv == v.getId()) {
            DialogUtils.showCustomViewDialog(mContext, "温馨提示", "暂无坐诊？", "确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    deleteVisitInfo();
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
     * Resets paging but leaves mAddressList untouched, so old rows stay on screen until page 1
     * arrives and replaces them. If that request fails, the old rows remain.
     */
    private void refreshList() {
        mCurPage = 1;
        mIsMore = true;

        getAddressList();
    }

    /**
     * Page size, sent as psize. A response shorter than this marks the last page.
     */
    private static final int MAX_COUNT = 20;
    private int mCurPage = 1;
    private boolean mIsLoading = false;
    private boolean mIsMore = true;

    private void getAddressList() {
        mIsLoading = true;
        // Hides the empty view while loading; finishRequest shows it again if the list is still
        // empty.
        ViewUtils.setViewVisible(mNullLay, false);

        String tag = "getAddressList";
        // Cancels a previous list request by its tag, so a refresh and a load-more don't both end
        // up writing to mAddressList.
        RequestManager.cancelTag(tag);//取消之前的请求
        Map<String, String> paramMap = ParamUtils.getParamMap();
        paramMap.put("uid", SharePreUtils.getUserId());
        // mCurPage is the page to fetch next, not the last page received.
        paramMap.put("p", mCurPage + "");
        paramMap.put("psize", MAX_COUNT + "");
        RequestManager.getDataFromServer(mActivity, RequestHelper.VISIT_ADDRESS_LIST, paramMap, tag,
                new RequestListCallBack<ZuozhenAddress>(tag, mActivity, ZuozhenAddress.class) {
                    @Override
                    public void onSuccessResult(List<ZuozhenAddress> response) {
                        // Page 1 replaces the list and later pages append. Example: page 1 returns
                        // 20 items, so mIsMore is true and mCurPage becomes 2. Scrolling then
                        // fetches page 2, which returns 7 items; they are appended, mIsMore
                        // becomes false, and mCurPage stays 2.
                        if (1 == mCurPage) {
                            mAddressList.clear();
                        }
                        mAddressList.addAll(response);
                        mAddressAdapter.notifyDataSetChanged();
                        if (response.size() < MAX_COUNT) {
                            mIsMore = false;
                        } else {
                            mIsMore = true;
                            mCurPage++;
                        }

                        finishRequest();
                    }

                    @Override
                    public void onErrorResult(String errorMsg) {
                        // Errors and failures only end the loading state and leave mCurPage and
                        // mIsMore as they were, so the next scroll retries the same page.
                        finishRequest();
                    }

                    @Override
                    public void onFail(Exception e) {
                        finishRequest();
                    }
                });
    }

    /**
     * Runs after every list response. It clears the loading flag, dismisses the dialog, stops the
     * pull-to-refresh animation and shows the empty view only when no address is loaded.
     */
    private void finishRequest() {
        mIsLoading = false;
        mDialog.dismiss();
        mRefreshLay.finishRefresh();

        ViewUtils.setViewVisible(mNullLay, mAddressList.size() == 0);
    }

    private void deleteAddress(final String addressId) {
        // The dialog stays up on success, because refreshList's callback dismisses it through
        // finishRequest. Only the error paths dismiss it here.
        mDialog.show();

        String tag = "deleteAddress";
        Map<String, String> paramMap = ParamUtils.getParamMap();
        paramMap.put("vid", addressId);
        RequestManager.getDataFromServer(mActivity, RequestHelper.VISIT_ADDRESS_DELETE, paramMap, tag,
                new RequestStringCallBack(tag, mActivity) {
                    @Override
                    public void onSuccessResult(String response) {
                        // Tells other EventBus subscribers to reload their lists, since the server
                        // removed related visit entries as well, then reloads this list from page
                        // 1.
                        EventBus.getDefault().post(new BusEvent.RefreshZuozhenList());
                        refreshList();
                    }

                    @Override
                    public void onErrorResult(String errorMsg) {
                        mDialog.dismiss();
                        if (TextUtils.isEmpty(errorMsg)) {
                            errorMsg = "删除失败";
                        }
                        // Shows the server's message, or a default text when it is empty.
                        DialogUtils.showCustomViewDialog(mContext, errorMsg);
                    }

                    @Override
                    public void onFail(Exception e) {
                        mDialog.dismiss();
                        DialogUtils.showCustomViewDialog(mContext, "请求异常，请重试");
                    }
                });
    }

    /**
     * Attaches the chosen address to the slot given by week and vtime. convertNull keeps missing
     * slot values out of the parameter map as null.
     */
    private void addVisitInfo(String addressId) {
        mDialog.show();

        String tag = "addVisitInfo";
        Map<String, String> paramMap = ParamUtils.getParamMap();
        paramMap.put("uid", SharePreUtils.getUserId());
        paramMap.put("week", StringUtils.convertNull(vWeek));
        paramMap.put("vtime", StringUtils.convertNull(vTime));
        paramMap.put("v_addre_id", addressId);
        RequestManager.getDataFromServer(mActivity, RequestHelper.VISIT_ADD, paramMap, tag,
                new RequestStringCallBack(tag, mActivity) {
                    @Override
                    public void onSuccessResult(String response) {
                        mDialog.dismiss();
                        setResult(RESULT_OK);
                        // Success hands RESULT_OK back to the screen that called launch and closes
                        // this one.
                        finish();
                    }

                    @Override
                    public void onErrorResult(String errorMsg) {
                        mDialog.dismiss();
                        if (TextUtils.isEmpty(errorMsg)) {
                            errorMsg = "提交失败";
                        }
                        DialogUtils.showCustomViewDialog(mContext, errorMsg);
                    }

                    @Override
                    public void onFail(Exception e) {
                        mDialog.dismiss();
                        DialogUtils.showCustomViewDialog(mContext, "请求异常，请重试");
                    }
                });
    }

    /**
     * Clears the slot's current visit using mVisitId. It is reachable only through the clear
     * button, which initView shows only when mVisitId is non-empty.
     */
    private void deleteVisitInfo() {
        mDialog.show();

        String tag = "deleteVisitInfo";
        Map<String, String> paramMap = ParamUtils.getParamMap();
        paramMap.put("vid", StringUtils.convertNull(mVisitId));
        RequestManager.getDataFromServer(mActivity, RequestHelper.VISIT_DELETE, paramMap, tag,
                new RequestStringCallBack(tag, mActivity) {
                    @Override
                    public void onSuccessResult(String response) {
                        mDialog.dismiss();
                        // Like addVisitInfo, success returns RESULT_OK and closes, so the caller
                        // reloads the same way after either action.
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onErrorResult(String errorMsg) {
                        mDialog.dismiss();
                        if (TextUtils.isEmpty(errorMsg)) {
                            errorMsg = "提交失败";
                        }
                        DialogUtils.showCustomViewDialog(mContext, errorMsg);
                    }

                    @Override
                    public void onFail(Exception e) {
                        mDialog.dismiss();
                        DialogUtils.showCustomViewDialog(mContext, "请求异常，请重试");
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Ignores other request codes and cancelled edits. The dialog is shown here because
        // refreshList doesn't show it itself, and finishRequest will dismiss it.
        if (REQUEST_CODE_EDIT == requestCode && RESULT_OK == resultCode) {
            mDialog.show();
            refreshList();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels each tag this screen uses, so any request it started and that is still pending
        // is cancelled when the activity is destroyed.
        RequestManager.cancelTag("getAddressList");
        RequestManager.cancelTag("deleteAddress");
        RequestManager.cancelTag("addVisitInfo");
        RequestManager.cancelTag("deleteVisitInfo");
    }
}
