/*
 * Shows a paged history list with pull-to-refresh and scroll-triggered loading. It reads from the
 * wallet record endpoint, or from the withdraw record endpoint when built with isWithdraw true.
 * getRecordList fetches ten records per page into mOrderList, which the adapter shares, and
 * finishRequest resets the loading flag and the empty views after each reply. A RefreshRecordList
 * event on EventBus reloads from page one, and the fragment stays registered from onAttach until
 * onDestroy.
 */
package com.lanrenia.yyyt.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lanrenia.refreshlib.refresh.MaterialRefreshLayout;
import com.lanrenia.refreshlib.refresh.MaterialRefreshListener;
import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.adapter.AdapterRecordList;
import com.lanrenia.yyyt.bean.RecordList;
import com.lanrenia.yyyt.request.ParamUtils;
import com.lanrenia.yyyt.request.RequestHelper;
import com.lanrenia.yyyt.request.RequestListCallBack;
import com.lanrenia.yyyt.request.RequestManager;
import com.lanrenia.yyyt.util.BusEvent;
import com.lanrenia.yyyt.util.SharePreUtils;
import com.lanrenia.yyyt.util.ViewUtils;
import com.lanrenia.yyyt.view.LoadingDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 历史记录列表
 */
public class FragmentRecordList extends BaseFragment {

    /**
     * Page size, and also the threshold below which a reply is taken as the last page.
     */
    private static final int MAX_COUNT = 10;

    private List<RecordList> mOrderList = new ArrayList<>();
    /**
     * Selects the endpoint in getRecordList and is part of the request tag, so the two variants
     * each have their own tag.
     */
    private boolean mIsWithdraw = false;
    private View mLoadingLay;
    private View mLoadingPb;
    private View mNullLay;
    private MaterialRefreshLayout mRefreshLay;
    private AdapterRecordList mAdapter;
    private LoadingDialog mDialog;

    /**
     * Advances only after a full page. A short or failed reply leaves it unchanged, so paging
     * either stops or retries the same page.
     */
    private int mCurPage = 1;
    private boolean mIsMore = true;
    private boolean mIsLoading = false;

    public static FragmentRecordList getInstance(final boolean isWithdraw) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("isWithdraw", isWithdraw);
        FragmentRecordList frag = new FragmentRecordList();
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        EventBus.getDefault().register(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_record_list;
    }

    @Override
    protected void initView(final View view) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing key keeps the default false, which selects the wallet record endpoint.
            mIsWithdraw = bundle.getBoolean("isWithdraw", mIsWithdraw);
        }

        mLoadingLay = view.findViewById(R.id.frag_record_list_loading_lay);
        mLoadingPb = view.findViewById(R.id.frag_record_list_loading_pb);
        mNullLay = view.findViewById(R.id.frag_record_list_null_lay);
        mRefreshLay = view.findViewById(R.id.frag_record_list_refresh_lay);
        mRefreshLay.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(final MaterialRefreshLayout materialRefreshLayout) {
                refreshList();
            }
        });

        RecyclerView mRv = view.findViewById(R.id.frag_record_list_rv);
        mRv.setLayoutManager(new LinearLayoutManager(mContext));
        mRv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Requests the next page only when no request is running and the previous reply
                // was a full page.
                if (!mIsLoading && mIsMore) {
                    if (ViewUtils.canRecyclerViewLoadMore(recyclerView)) {
                        getRecordList();
                    }
                }
            }
        });
        mAdapter = new AdapterRecordList(mContext, mOrderList);
        mRv.setAdapter(mAdapter);

        mDialog = new LoadingDialog(mContext);
        // The first load happens here if the fragment is already visible; otherwise it happens in
        // setUserVisibleHint.
        if (getUserVisibleHint()) {
            getRecordList();
        }
    }

    //刷新数据
    private void refreshList() {
        mCurPage = 1;
        mIsMore = true;
        getRecordList();
    }

    //获取数据
    private void getRecordList() {
        // The tag differs between the two variants, so cancelling an earlier request of one
        // variant leaves the other variant's request alone.
        final String tag = "getRecordList" + mIsWithdraw;
        RequestManager.cancelTag(tag);//取消之前的请求
        mIsLoading = true;
        ViewUtils.setViewVisible(mNullLay, false);

        Map<String, String> paramMap = ParamUtils.getParamMap();
        paramMap.put("uid", SharePreUtils.getUserId());
        paramMap.put("p", "" + mCurPage);
        paramMap.put("psize", "" + MAX_COUNT);
        String url = RequestHelper.WALLET_RECORD;
        if (mIsWithdraw) {
            url = RequestHelper.WITHDRAW_RECORD;
        }
        RequestManager.getDataFromServer(mContext, url,
                paramMap, tag, new RequestListCallBack<RecordList>(tag, mContext, RecordList.class) {
                    @Override
                    public void onSuccessResult(final List<RecordList> bean) {
                        //处理数据
                        if (1 == mCurPage) {
                            mOrderList.clear();
                        }
                        mOrderList.addAll(bean);
                        mAdapter.notifyDataSetChanged();

                        // For example, 10 records back keeps mIsMore true, and the next call asks
                        // for page 2. 7 records back turns mIsMore false, and scrolling stops
                        // fetching.
                        if (bean.size() < MAX_COUNT) {
                            mIsMore = false;
                        } else {
                            mIsMore = true;
                            mCurPage++;
                        }

                        finishRequest();
                    }

                    @Override
                    public void onErrorResult(final String message) {
                        finishRequest();
                    }

                    @Override
                    public void onFail(final Exception e) {
                        finishRequest();
                    }
                });
    }

    //完成了请求，状态处理
    private void finishRequest() {
        mIsLoading = false;
        mDialog.dismiss();
        mRefreshLay.finishRefresh();
        // An empty list leaves the loading layout up with its progress bar hidden and shows the
        // empty view; otherwise both are hidden.
        boolean isEmpty = mOrderList.size() == 0;
        ViewUtils.setViewVisible(mLoadingLay, isEmpty);
        ViewUtils.setViewVisible(mLoadingPb, false);
        ViewUtils.setViewVisible(mNullLay, isEmpty);
    }

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Reloads when the tab is shown with an empty list, so a tab that came back empty is tried
        // again each time it appears.
        if (mRootView != null && isVisibleToUser && mOrderList.size() == 0) {
            ViewUtils.setViewVisible(mLoadingLay, true);
            ViewUtils.setViewVisible(mLoadingPb, true);
            getRecordList();
        }
    }

    /**
     * Any posted RefreshRecordList event resets paging and reloads page 1 on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshRecordList(BusEvent.RefreshRecordList event) {
        refreshList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
