/*
 * Paged doctor search results for one keyword. initView reads the key and type, wires
 * pull-to-refresh and scroll-based load-more, shows a loading dialog and requests the first page.
 * getDoctorList sends page, page size and keyword, then appends the reply and advances mCurPage
 * only when a full page came back. Every outcome ends in finishRequest, which clears the loading
 * flag, hides the dialog and refresh spinner and toggles the empty view. Tapping the key text
 * reopens ActivitySearch for a result, and a returned key reloads from page 1.
 */
package com.lanrenia.yyyt.activity;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lanrenia.refreshlib.refresh.MaterialRefreshLayout;
import com.lanrenia.refreshlib.refresh.MaterialRefreshListener;
import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.adapter.AdapterDoctorList;
import com.lanrenia.yyyt.bean.DoctorList;
import com.lanrenia.yyyt.interfa.OnRvItemClickListener;
import com.lanrenia.yyyt.request.ParamUtils;
import com.lanrenia.yyyt.request.RequestHelper;
import com.lanrenia.yyyt.request.RequestListCallBack;
import com.lanrenia.yyyt.request.RequestManager;
import com.lanrenia.yyyt.util.SharePreUtils;
import com.lanrenia.yyyt.util.StringUtils;
import com.lanrenia.yyyt.util.ViewUtils;
import com.lanrenia.yyyt.view.LoadingDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 搜索结果
 */
public class ActivitySearchResult extends BaseActivity {

    private TextView mSearchKeyTv;
    /**
     * Shared by the ActivitySearch and ActivityPatientEdit launches, so onActivityResult cannot
     * tell the two apart and reads "searchKey" from whichever returns RESULT_OK with data.
     */
    private static final int REQUEST_CODE_SEARCH = 1002;

    private String mSearchKey;

    private LoadingDialog mDialog;
    private MaterialRefreshLayout mRefreshLay;
    private View mNullLay;

    //医生列表
    private List<DoctorList> mDoctorList = new ArrayList<>();
    private AdapterDoctorList mDoctorAdapter;

    /**
     * Next page to request; starts at 1 and only grows after a full page is received.
     */
    private int mCurPage = 1;
    /**
     * Sent as "psize"; a reply shorter than this marks the last page.
     */
    private static final int MAX_COUNT = 10;
    private boolean mIsMore = true;//数据列表是否还有更多
    private boolean mIsLoading = false;//数据列表是否正在加载数据

    private int mSearchType = ActivitySearch.SEARCH_TYPE_DOCTOR;

    public static void launch(Context context, String searchKey, int searchType) {
        Intent toIt = new Intent(context, ActivitySearchResult.class);
        toIt.putExtra("searchKey", searchKey);
        toIt.putExtra("searchType", searchType);
        context.startActivity(toIt);
    }

    @Override
    public int getContentLay() {
        return R.layout.activity_search_result;
    }

    @Override
    public String getTitleText() {
        return null;
    }

    @Override
    public String getRightText() {
        return "";
    }

    @Override
    public void onRightClick(TextView rightTv) {
        super.onRightClick(rightTv);
        // Reuses REQUEST_CODE_SEARCH, so a RESULT_OK reply with data from this screen goes through
        // the search-key branch of onActivityResult.
        ActivityPatientEdit.launch(mActivity, REQUEST_CODE_SEARCH);
    }

    @Override
    public void initView() {
        mSearchKey = getIntent().getStringExtra("searchKey");
        mSearchType = getIntent().getIntExtra("searchType", mSearchType);

        mSearchKeyTv = findViewById(R.id.acti_search_key_tv);
        mSearchKeyTv.setText(StringUtils.convertNull(mSearchKey));
        mSearchKeyTv.setOnClickListener(this);

        mNullLay = findViewById(R.id.view_list_null_lay);
        mRefreshLay = findViewById(R.id.acti_search_result_refresh_lay);
        mRefreshLay.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
                refreshList();
            }
        });

        RecyclerView mRv = findViewById(R.id.acti_search_result_rv);
        mRv.setLayoutManager(new LinearLayoutManager(mActivity));
        mRv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // onScrolled fires many times per gesture; mIsLoading keeps the same page from
                // being requested twice, and mIsMore stops loading after a short page.
                if (!mIsLoading && mIsMore && ViewUtils.canRecyclerViewLoadMore(recyclerView)) {
                    getSearchResult();
                }
            }
        });

        // An adapter is only created for the doctor type; for any other type the list stays
        // without an adapter and getSearchResult goes straight to finishRequest.
        if (mSearchType == ActivitySearch.SEARCH_TYPE_DOCTOR) {
            //初始化医生列表
            mDoctorAdapter = new AdapterDoctorList(mContext, mDoctorList, false, new OnRvItemClickListener() {
                @Override
                public void onClick(int type, int position) {
                    // Bounds check ignores stale positions, and only click type 0 opens the doctor
                    // page.
                    if (position >= 0 && position < mDoctorList.size() && type == 0) {
                        ActivityDoctorIndexNew.launch(mContext, mDoctorList.get(position).getDoctorId());
                    }
                }
            });
            mRv.setAdapter(mDoctorAdapter);
        }
        // The dialog must exist before the first load because finishRequest dismisses it.
        mDialog = new LoadingDialog(mActivity);
        mDialog.show();
        getSearchResult();
    }

    @Override
    public void dealOtherClick(View v) {
        if (R.id.acti_search_key_tv == v.getId()) {
            ActivitySearch.launch(mActivity, mSearchKey, mSearchType, REQUEST_CODE_SEARCH);
        }
    }

    private void refreshList() {
        // Going back to page 1 makes onSuccessResult clear the old rows before adding the new
        // ones, so a refresh replaces the list.
        mCurPage = 1;
        mIsMore = true;
        getSearchResult();
    }

    private void getSearchResult() {
        if (mSearchType == ActivitySearch.SEARCH_TYPE_DOCTOR) {
            getDoctorList();
        } else {
            finishRequest();
        }
    }

    private void getDoctorList() {
        mIsLoading = true;
        ViewUtils.setViewVisible(mNullLay, false);
        String tag = "getDoctorList";
        // The same tag string is passed to getDataFromServer and used again in onDestroy.
        RequestManager.cancelTag(tag);//取消之前的请求
        Map<String, String> paramMap = ParamUtils.getParamMap();
        paramMap.put("uid", SharePreUtils.getUserId());
        paramMap.put("p", mCurPage + "");
        paramMap.put("psize", MAX_COUNT + "");
        paramMap.put("kw", StringUtils.convertNull(mSearchKey));
        RequestManager.getDataFromServer(mContext, RequestHelper.DOCTOR_LIST, paramMap, tag, new RequestListCallBack<DoctorList>(tag, mContext, DoctorList.class) {
            @Override
            public void onSuccessResult(List<DoctorList> bean) {
                // Only page 1 clears; later pages append, e.g. page 2 adds rows 11–20 after the
                // first ten.
                if (1 == mCurPage) {
                    mDoctorList.clear();
                }
                mDoctorList.addAll(bean);
                mDoctorAdapter.notifyDataSetChanged();

                //是否还有更多
                if (bean.size() < MAX_COUNT) {
                    // With MAX_COUNT 10, a reply of 10 rows moves mCurPage from 1 to 2 and keeps
                    // loading; a reply of 7 stops load-more and leaves mCurPage unchanged until
                    // refreshList resets it.
                    mIsMore = false;
                } else {
                    mIsMore = true;
                    mCurPage++;
                }
                finishRequest();
            }

            @Override
            public void onErrorResult(String message) {
                // On error the list, page and mIsMore stay as they were, so the next scroll to the
                // bottom retries the same page.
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
        // Stays true for non-doctor types, so those always show the empty view.
        boolean isNull = true;
        if (mSearchType == ActivitySearch.SEARCH_TYPE_DOCTOR) {
            isNull = mDoctorList.size() == 0;
        }
        ViewUtils.setViewVisible(mNullLay, isNull);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The data null check matters because ActivityPatientEdit also returns under this request
        // code.
        if (REQUEST_CODE_SEARCH == requestCode && RESULT_OK == resultCode && data != null) {
            mSearchKey = data.getStringExtra("searchKey");
            mSearchKeyTv.setText(StringUtils.convertNull(mSearchKey));
            // refreshList does not show the dialog itself; finishRequest dismisses it when the
            // reload ends.
            mDialog.show();
            refreshList();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Uses the same tag as getDoctorList, so the pending request is cancelled by that tag when
        // the screen is destroyed.
        RequestManager.cancelTag("getDoctorList");
    }
}
