/*
 * Lists copy-prescription requests page by page, with pull-to-refresh, keyword search and loading
 * more on scroll. mCurPage, mIsMore and mIsLoading are shared by every loading path. A refresh
 * resets paging to page 1, and the list is cleared only when a first-page response arrives. The
 * screen registers with EventBus in initView and unregisters in onDestroy, and a
 * RefreshSubscribeList event triggers the same reset-and-reload as pulling to refresh.
 */
package com.lanrenia.yyyt.activity;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lanrenia.refreshlib.refresh.MaterialRefreshLayout;
import com.lanrenia.refreshlib.refresh.MaterialRefreshListener;
import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.adapter.AdapterSubscribeList;
import com.lanrenia.yyyt.bean.SubscribeList;
import com.lanrenia.yyyt.interfa.OnRvItemClickListener;
import com.lanrenia.yyyt.request.ParamUtils;
import com.lanrenia.yyyt.request.RequestHelper;
import com.lanrenia.yyyt.request.RequestListCallBack;
import com.lanrenia.yyyt.request.RequestManager;
import com.lanrenia.yyyt.util.BusEvent;
import com.lanrenia.yyyt.util.SharePreUtils;
import com.lanrenia.yyyt.util.StringUtils;
import com.lanrenia.yyyt.util.ViewUtils;
import com.lanrenia.yyyt.view.LoadingDialog;
import com.lanrenia.yyyt.view.NormalListSearchView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ActivitySubscribeList extends BaseActivity {

    /**
     * Sent to the server as psize, and also used as the end-of-data test: any page shorter than
     * this marks the last page.
     */
    private static final int MAX_COUNT = 20;

    private View mNullLay;
    private MaterialRefreshLayout mRefreshLay;
    private NormalListSearchView mSearchView;
    private LoadingDialog mDialog;

    private AdapterSubscribeList mAdapter;
    private List<SubscribeList> mSubscribeList = new ArrayList<>();
    /**
     * The page number the next request will ask for. It advances only after a full page comes
     * back.
     */
    private int mCurPage = 1;
    /**
     * Stops the scroll listener from starting another load while one is still in flight;
     * finishRequest clears it on every outcome.
     */
    private boolean mIsLoading = false;
    private boolean mIsMore = true;

    private String mSearchKey;

    public static void launch(Context context) {
        Intent toIt = new Intent(context, ActivitySubscribeList.class);
        context.startActivity(toIt);
    }

    @Override
    public int getContentLay() {
        return R.layout.activity_subscribe_list;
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
        EventBus.getDefault().register(this);

        mSearchView = findViewById(R.id.normal_list_search_lay);
        mSearchView.setSearchListener(new NormalListSearchView.OnSearchListener() {
            @Override
            public void search(String key) {
                // The key is kept, so every later request sends it as kw until a new search
                // replaces it, including refreshes and load-more requests.
                mSearchKey = key;
                mDialog.show();
                refreshSubsList();
            }
        });
        mNullLay = findViewById(R.id.view_list_null_lay);
        mRefreshLay = findViewById(R.id.acti_subscribe_list_refresh_lay);
        mRefreshLay.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
                refreshSubsList();
            }
        });

        RecyclerView mRv = findViewById(R.id.acti_subscribe_list_rv);
        mRv.setLayoutManager(new LinearLayoutManager(mActivity));

        mRv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // A load starts only when nothing is loading, more pages remain, and ViewUtils
                // judges the list scrolled far enough.
                if (!mIsLoading && mIsMore && ViewUtils.canRecyclerViewLoadMore(recyclerView)) {
                    getSubscribeList();
                }
            }
        });


        mAdapter = new AdapterSubscribeList(mActivity, mSubscribeList, new OnRvItemClickListener() {
            @Override
            public void onClick(int type, int position) {
                // Any active search is reset first. Only type 0 with a position inside the list
                // opens that request.
                mSearchView.resetSearch();
                if (type == 0 && position >= 0 && position < mSubscribeList.size()) {
                    //打开所点击的抄方申请
                    ActivityMedicalRecordEdit.launchSubscribeOrder(mActivity, mSubscribeList.get(position).getId());
                }
            }
        });

        mRv.setAdapter(mAdapter);

        mDialog = new LoadingDialog(mActivity);
        mDialog.show();
        getSubscribeList();
    }

    @Override
    public void dealOtherClick(View v) {
    }

    private void refreshSubsList() {
        // The rows already shown stay on screen until the page-1 response clears them in
        // onSuccessResult.
        mCurPage = 1;
        mIsMore = true;
        getSubscribeList();
    }

    private void getSubscribeList() {
        // The empty placeholder is hidden while a request runs; finishRequest decides afterwards
        // whether to show it.
        ViewUtils.setViewVisible(mNullLay, false);
        mIsLoading = true;
        String tag = "getSubscribeList";
        // Any earlier pending request under the same tag is cancelled, so a search or refresh
        // replaces an in-flight page request instead of racing it.
        RequestManager.cancelTag(tag);//取消之前的请求
        Map<String, String> paramMap = ParamUtils.getParamMap();
        paramMap.put("uid", SharePreUtils.getUserId());
        paramMap.put("p", "" + mCurPage);                 //当前页
        paramMap.put("psize", "" + MAX_COUNT);              //每页条数
        //搜索参数
        paramMap.put("kw", StringUtils.convertNull(mSearchKey));
        RequestManager.getDataFromServer(mActivity, RequestHelper.SUBSCRIBE_LIST, paramMap, tag, new RequestListCallBack<SubscribeList>(tag, mActivity, SubscribeList.class) {
            @Override
            public void onSuccessResult(List<SubscribeList> response) {
                if (1 == mCurPage) {
                    mSubscribeList.clear();
                }

                mSubscribeList.addAll(response);
                mAdapter.notifyDataSetChanged();

                // With a page size of 20, a response of 20 rows moves mCurPage from 1 to 2 and
                // keeps mIsMore true. A response of 7 rows sets mIsMore to false and leaves the
                // page unchanged. If the last page holds exactly 20 rows, the following request
                // returns none and then stops further loading.
                if (response.size() < MAX_COUNT) {
                    mIsMore = false;
                } else {
                    mIsMore = true;
                    mCurPage++;
                }
                finishRequest();
            }

            @Override
            public void onErrorResult(String error) {
                finishRequest();
            }

            @Override
            public void onFail(Exception e) {
                finishRequest();
            }
        });
    }

    /**
     * Runs after success, error and failure alike. On the failure paths mCurPage is unchanged, so
     * the next scroll asks for the same page again. The empty placeholder appears only when the
     * list has no rows.
     */
    private void finishRequest() {
        mIsLoading = false;
        mDialog.dismiss();
        mRefreshLay.finishRefresh();
        ViewUtils.setViewVisible(mNullLay, mSubscribeList.size() == 0);
    }

    /**
     * Delivered on the main thread, because the reload touches views and the adapter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshList(BusEvent.RefreshSubscribeList ev) {
        refreshSubsList();
    }

    @Override
    public void onBackPressed() {
        // When a search is active, back only clears it; otherwise the screen closes as usual.
        if (!mSearchView.resetSearch()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Cancels any list request still pending under the same tag used when it was sent.
        RequestManager.cancelTag("getSubscribeList");
    }

}
