/*
 * Shows a paged, searchable list of prescriptions loaded from the server, in one of two modes
 * chosen by the launching intent. In manage mode, tapping an item opens the editor and the delete
 * button asks for confirmation; in select mode, tapping an item hands it back to the caller as the
 * activity result. Search, pull-to-refresh, a successful delete and an OK result from the editor
 * all call refreshList, which goes back to page 1, while scrolling to the end fetches the next
 * page. Every fetch ends in finishRequest, which clears the loading flag, hides the dialog and
 * refresh spinner, and shows the empty view when the list has nothing in it.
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
import com.lanrenia.yyyt.adapter.AdapterPrescriptionChooseList;
import com.lanrenia.yyyt.adapter.AdapterPrescriptionList;
import com.lanrenia.yyyt.bean.PrescriptionInfo;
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

public class ActivityPrescriptionList extends BaseActivity {
    /**
     * The same request code is used for adding and for editing, so onActivityResult reloads the
     * list after either one.
     */
    public static final int REQUEST_CODE_ADD = 1002;

    public static final int PRES_LIST_TYPE_MANAGE = 0;
    public static final int PRES_LIST_TYPE_SELECT = 1;
    /**
     * Sent as psize; a page shorter than this tells the code there are no more pages.
     */
    private static final int MAX_COUNT = 20; //请求条数
    /**
     * 搜索框
     */
    private NormalListSearchView mSearchView;
    /**
     * 关键字
     */
    private String mSearchKey;
    /**
     * Both adapters are built on this one list, and the click handlers index into it, so it is
     * cleared and refilled in place rather than replaced.
     */
    private List<PrescriptionInfo> mPresList = new ArrayList<>();
    private AdapterPrescriptionList mAdapter;
    private AdapterPrescriptionChooseList mChooseAdapter;
    private View mNullLay;
    private MaterialRefreshLayout mRefreshLay;
    private LoadingDialog mDialog;
    private int mListType = PRES_LIST_TYPE_MANAGE;
    /**
     * Only set in select mode; the item with the same pid is marked selected after each load.
     */
    private PrescriptionInfo mCheckedInfo;
    /**
     * One-based page to request next; it moves forward only after a full page arrives.
     */
    private int mCurPage = 1;
    /**
     * Together with mIsLoading, this gates the scroll listener so that at most one page fetch is
     * started at a time and none after the last page.
     */
    private boolean mIsMore = true;
    private boolean mIsLoading = false;

    /**
     * Opens manage mode with no result expected.
     */
    public static void launch(Context context) {
        Intent toIt = new Intent(context, ActivityPrescriptionList.class);
        toIt.putExtra("listType", PRES_LIST_TYPE_MANAGE);
        context.startActivity(toIt);
    }

    /**
     * Opens select mode; the picked item comes back under the prescriptionInfo extra for the
     * caller's requestCode.
     */
    public static void launch(Activity context, PrescriptionInfo info, int requestCode) {
        Intent toIt = new Intent(context, ActivityPrescriptionList.class);
        toIt.putExtra("prescriptionInfo", info);
        toIt.putExtra("listType", PRES_LIST_TYPE_SELECT);
        context.startActivityForResult(toIt, requestCode);
    }

    @Override
    public int getContentLay() {
        return R.layout.activity_prescription_list;
    }

    @Override
    public String getTitleText() {
        return getResources().getString(R.string.normal_prescription_name);
    }

    @Override
    public String getRightText() {
        return "添加";
    }

    @Override
    public void onRightClick(TextView rightTv) {
        super.onRightClick(rightTv);
        ActivityPrescriptionEdit.launch(mActivity, REQUEST_CODE_ADD);
    }

    @Override
    public void initView() {
        mCheckedInfo = (PrescriptionInfo) getIntent().getSerializableExtra("prescriptionInfo");
        // Falls back to manage mode when the extra is absent.
        mListType = getIntent().getIntExtra("listType", mListType);
        if (mListType == PRES_LIST_TYPE_MANAGE) {
            setTitleText(getResources().getString(R.string.normal_prescription_name));
        } else {
            setTitleText(getResources().getString(R.string.choose_prescription_name));
        }
        //搜索框
        mSearchView = findViewById(R.id.normal_list_search_lay);
        mSearchView.setSearchListener(new NormalListSearchView.OnSearchListener() {
            @Override
            public void search(String key) {
                // The key is kept for every later page request; refreshList restarts at page 1 so
                // the results replace the old list.
                mSearchKey = key;
                mDialog.show();
                refreshList();
            }
        });
        //无内容显示图
        mNullLay = findViewById(R.id.view_list_null_lay);
        //刷新控件
        mRefreshLay = findViewById(R.id.acti_pres_list_refresh_lay);
        //列表
        RecyclerView presRv = findViewById(R.id.acti_pres_list_rv);
        presRv.setLayoutManager(new LinearLayoutManager(mActivity));
        //设置滑动监听,用于加载更多
        presRv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Skips loading while a fetch is running or after a short page has marked the end.
                if (!mIsLoading && mIsMore && ViewUtils
                        .canRecyclerViewLoadMore(recyclerView)) {
                    getPrescriptionList();
                }
            }
        });
        if (mListType == PRES_LIST_TYPE_MANAGE) {
            //列表适配器
            mAdapter = new AdapterPrescriptionList(mActivity, mPresList, new OnRvItemClickListener() {
                @Override
                public void onClick(int type, int position) {
                    // Positions outside the current list are ignored.
                    if (position >= 0 && position < mPresList.size()) {
                        if (type == AdapterPrescriptionList.PRES_ITEM_TYPE_ITEM) {
                            //编辑
                            ActivityPrescriptionEdit.launch(mActivity, mPresList.get(position), REQUEST_CODE_ADD);
                        } else if (AdapterPrescriptionList.PRES_ITEM_TYPE_DELETE == type) {
                            //删除
                            final String presId = mPresList.get(position).getPid();
                            DialogUtils.showCustomViewDialog(
                                    mContext,
                                    "删除",
                                    "删除该处方？",
                                    "确定",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            deletePrescription(presId);
                                        }
                                    },
                                    "取消",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }
                            );
                        }
                    }
                }
            });
            presRv.setAdapter(mAdapter);
        } else {
            //列表适配器
            mChooseAdapter = new AdapterPrescriptionChooseList(mActivity, mPresList, new OnRvItemClickListener() {
                @Override
                public void onClick(int type, int position) {
                    // Only click type 0 counts as a pick; the chosen item is returned and the
                    // activity closes.
                    if (type == 0 && position >= 0 && position < mPresList.size()) {
                        PrescriptionInfo info = mPresList.get(position);
                        Intent reIt = new Intent();
                        reIt.putExtra("prescriptionInfo", info);
                        setResult(RESULT_OK, reIt);
                        finish();
                    }
                }
            });
            presRv.setAdapter(mChooseAdapter);
        }
        mRefreshLay.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
                refreshList();
            }
        });
        // The dialog is created only here; the search and refresh listeners above use it only when
        // they fire later.
        mDialog = new LoadingDialog(mActivity);
        mDialog.show();
        getPrescriptionList();
    }

    @Override
    public void dealOtherClick(View v) {

    }

    /**
     * 删除处方
     *
     * @param presId 处方Id
     */
    private void deletePrescription(String presId) {
        // On success the dialog stays up until the reload's finishRequest dismisses it; the error
        // paths dismiss it themselves.
        mDialog.show();
        final String tag = "deletePrescription";
        Map<String, String> paramMap = ParamUtils.getParamMap();
        paramMap.put("pid", presId);
        RequestManager.getDataFromServer(mActivity, RequestHelper.MY_PRESCRIPTION_DELETE, paramMap,
                tag, new RequestStringCallBack(tag, mActivity) {
                    @Override
                    public void onSuccessResult(String response) {
                        refreshList();
                    }

                    @Override
                    public void onErrorResult(String str) {
                        mDialog.dismiss();
                        if (TextUtils.isEmpty(str))
                            str = "删除失败";
                        DialogUtils.showCustomViewDialog(mContext, str);
                    }

                    @Override
                    public void onFail(Exception e) {
                        mDialog.dismiss();
                        DialogUtils.showCustomViewDialog(mContext, "请求异常，请重试");
                    }
                });
    }

    /**
     * 刷新
     */
    private void refreshList() {
        // Resetting both fields first means the fetch asks for page 1 and its result clears the
        // list, even after the end was reached.
        mCurPage = 1;
        mIsMore = true;
        getPrescriptionList();
    }

    /**
     * 获取处方单列表
     */
    private void getPrescriptionList() {
        // Stays true until finishRequest, which every callback path reaches, so the scroll
        // listener cannot start a second fetch.
        mIsLoading = true;
        ViewUtils.setViewVisible(mNullLay, false);
        final String tag = "getPrescriptionList";
        RequestManager.cancelTag(tag);//取消之前的请求
        Map<String, String> paramMap = ParamUtils.getParamMap();
        paramMap.put("uid", SharePreUtils.getUserId());
        // For example, after two full pages mCurPage is 3, so p=3 and psize=20 are sent.
        paramMap.put("p", mCurPage + "");
        paramMap.put("psize", MAX_COUNT + "");
        paramMap.put("kw", StringUtils.convertNull(mSearchKey));
        RequestManager.getDataFromServer(mActivity, RequestHelper.MY_PRESCRIPTION_LIST, paramMap,
                tag, new RequestListCallBack<PrescriptionInfo>(tag, mActivity, PrescriptionInfo.class) {
                    @Override
                    public void onSuccessResult(List<PrescriptionInfo> response) {
                        // Page 1 replaces the list contents; later pages append to them.
                        if (1 == mCurPage) {
                            mPresList.clear();
                        }
                        mPresList.addAll(response);
                        if (mListType == PRES_LIST_TYPE_MANAGE) {
                            mAdapter.notifyDataSetChanged();
                        } else {
                            mChooseAdapter.notifyDataSetChanged();
                            // The selected flag is set after the first notify, so the adapter is
                            // notified again to redraw the match; the loop stops at the first
                            // equal pid.
                            if (mCheckedInfo != null) {
                                for (PrescriptionInfo info : mPresList) {
                                    if (info.getPid().equals(mCheckedInfo.getPid())) {
                                        info.setSelected(true);
                                        break;
                                    }
                                }
                                mChooseAdapter.notifyDataSetChanged();
                            }
                        }
                        // With MAX_COUNT 20, a page of 20 moves mCurPage from 1 to 2 and keeps
                        // loading on; a page of 7 stops it. If the total is exactly 20, the next
                        // fetch returns an empty page and then stops.
                        if (response.size() < MAX_COUNT) {
                            mIsMore = false;
                        } else {
                            mIsMore = true;
                            mCurPage++;
                        }
                        finishRequest();
                    }

                    @Override
                    public void onErrorResult(String str) {
                        // Errors leave mCurPage unchanged, so the next scroll to the end asks for
                        // the same page again.
                        finishRequest();
                    }

                    @Override
                    public void onFail(Exception e) {
                        finishRequest();
                    }
                });
    }

    private void finishRequest() {
        mIsLoading = false;
        mDialog.dismiss();
        mRefreshLay.finishRefresh();
        // The empty view is hidden when a fetch starts and decided only here, from what the list
        // holds after the fetch.
        ViewUtils.setViewVisible(mNullLay, mPresList.size() == 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A saved add or edit clears the search, so the reloaded first page shows the whole list.
        if (REQUEST_CODE_ADD == requestCode && RESULT_OK == resultCode) {
            //重置搜索条件
            mSearchKey = "";
            mSearchView.clearSearch();
            //列表刷新
            mDialog.show();
            refreshList();
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes to the search view first; the activity closes only when resetSearch returns
        // false.
        if (!mSearchView.resetSearch()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the pending requests so their callbacks do not touch views after destroy.
        RequestManager.cancelTag("getPrescriptionList");
        RequestManager.cancelTag("deletePrescription");
    }
}
