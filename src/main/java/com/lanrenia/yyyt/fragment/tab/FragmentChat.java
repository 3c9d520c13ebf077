/*
 * Shows a paged, searchable list of chat sessions for the signed-in user, fetched from the server
 * twenty rows at a time. Search, pull-to-refresh, the event bus and a visibility change while the
 * list is empty all go through refreshList, which resets to page 1 before calling getAllChatList.
 * Scrolling near the end calls getAllChatList directly for the next page. The scroll listener and
 * each request share mCurPage, mIsMore and mIsLoading, and every callback path ends in
 * finishRequest. The isMain argument picks the title, whether the back button shows, and whether
 * data loads as soon as the view is built.
 */
package com.lanrenia.yyyt.fragment.tab;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lanrenia.refreshlib.refresh.MaterialRefreshLayout;
import com.lanrenia.refreshlib.refresh.MaterialRefreshListener;
import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.activity.ActivityChat;
import com.lanrenia.yyyt.adapter.AdapterChatList;
import com.lanrenia.yyyt.bean.ChatList;
import com.lanrenia.yyyt.fragment.BaseFragment;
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

/**
 * 消息列表
 *
 */
public class FragmentChat extends BaseFragment {

    private static final int REQUEST_CODE_SEARCH = 1001;
    /**
     * Sent as psize. A page that returns fewer rows than this is taken as the last page.
     */
    private static final int MAX_COUNT = 20;

    private NormalListSearchView mSearchView;
    private MaterialRefreshLayout mRefreshLay;
    private AdapterChatList mAdapter;
    /**
     * Backing list shared with mAdapter. It is changed in place, so the adapter sees new rows
     * after notifyDataSetChanged.
     */
    private List<ChatList> mChatList = new ArrayList<>();
    private String mSearchKey;
    /**
     * Next page to request, starting at 1. It only advances after a full page arrives.
     */
    private int mCurPage = 1;
    /**
     * A false value stops scroll-triggered loads until refreshList sets it back to true.
     */
    private boolean mIsMore = true;
    /**
     * Set while a request is in flight, so the scroll listener does not start another one.
     */
    private boolean mIsLoading = false;
    private LoadingDialog mDialog;
    private View mNullLay;

    public static FragmentChat getInstance() {
        return getInstance(true);
    }

    /**
     * isMain is stored in the arguments so it survives re-creation. initView reads it back with a
     * default of false.
     */
    public static FragmentChat getInstance(boolean isMain) {
        FragmentChat frag = new FragmentChat();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isMain",isMain);
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registered here and unregistered in onDestroy, so refreshChatList receives events for
        // the whole attached lifetime.
        EventBus.getDefault().register(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_chat;
    }

    @Override
    protected void initView(View view) {
        boolean isMain = false;
        Bundle bundle = getArguments();
        if (bundle != null){
            isMain = bundle.getBoolean("isMain",false);
        }
        View backIv = view.findViewById(R.id.title_bar_back_iv);
        TextView titleTv = view.findViewById(R.id.title_bar_title_tv);
        // On the main tab the back button is hidden and the title reads 好友列表. Otherwise the back
        // button shows and the title reads 我的患者.
        ViewUtils.setViewVisible(backIv,!isMain);
        titleTv.setText(isMain ? "好友列表" : "我的患者");
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.onBackPressed();
            }
        });
        mSearchView = view.findViewById(R.id.normal_list_search_lay);
        mSearchView.setSearchListener(new NormalListSearchView.OnSearchListener() {
            @Override
            public void search(String key) {
                // The keyword is kept as kw for every later page request, including scroll loads,
                // until a new search replaces it.
                mSearchKey = key;
                mDialog.show();
                refreshList();
            }
        });
        mNullLay = view.findViewById(R.id.view_list_null_lay);
        mRefreshLay = view.findViewById(R.id.frag_chat_list_refresh_lay);
        RecyclerView mRv = view.findViewById(R.id.frag_chat_list_rv);
        mRv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Loads the next page only when the previous page was full and nothing is loading.
                // This stops fast scrolling from stacking requests for the same page.
                if (mIsMore && !mIsLoading && ViewUtils.canRecyclerViewLoadMore(recyclerView)){
                    getAllChatList();
                }
            }
        });
        mRefreshLay.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
                refreshList();
            }
        });
        mRv.setLayoutManager(new LinearLayoutManager(mContext));
        mAdapter = new AdapterChatList(mContext, mChatList, new OnRvItemClickListener() {
            @Override
            public void onClick(int type, int position) {
                // Ignores positions outside the current list. Only click type 0 opens a chat.
                if (position >= 0 && position < mChatList.size()){
                    if (type == 0){
                        ChatList info = mChatList.get(position);
                        // 跳转聊天页面
                        String patientId = info.getP_uid();
                        // The signed-in user's id is passed as the doctor id, and the row's p_uid
                        // is passed as the patient id.
                        String doctorId = SharePreUtils.getUserId();
                        String name = info.getName();
                        ActivityChat.launch(mContext,patientId,doctorId,name);
                    }
                }
            }
        });
        mRv.setAdapter(mAdapter);
        mDialog = new LoadingDialog(mContext);
        // 如果不是主页用户的列表，那么直接请求数据(不实用懒加载点哪个展示哪个)
        if (!isMain && getUserVisibleHint()){
            getAllChatList();
        }
    }

    /**
     * 刷新列表数据
     */
    private void refreshList(){
        // Resetting the page to 1 makes the success callback clear the old rows before adding the
        // new first page.
        mCurPage = 1;
        mIsMore = true;
        getAllChatList();
    }

    /**
     * 获取会话列表
     */
    private void getAllChatList(){
        // 是否正在请求数据
        mIsLoading = true;
        // Hides the empty view while a request is pending. finishRequest decides again once the
        // request ends.
        ViewUtils.setViewVisible(mNullLay, false);
        String tag = "getAllChatList";
        // Cancelling the tagged request first means a refresh issued during a scroll load replaces
        // it instead of racing it.
        RequestManager.cancelTag(tag);//取消之前的请求
        Map<String, String> paramMap = ParamUtils.getParamMap();
        paramMap.put("d_uid", SharePreUtils.getUserId());
        paramMap.put("p", mCurPage + "");
        paramMap.put("psize", MAX_COUNT + "");
        // mSearchKey is null until the first search, so it goes through StringUtils.convertNull
        // before being sent.
        paramMap.put("kw", StringUtils.convertNull(mSearchKey));
        RequestManager.getDataFromServer(mContext, RequestHelper.CHAT_LIST,
                paramMap, tag, new RequestListCallBack<ChatList>(tag, mContext,
                ChatList.class) {
            @Override
            public void onSuccessResult(List<ChatList> bean) {
                // Page 1 replaces the list and later pages append. Example: 20 rows on page 1 set
                // mCurPage to 2 and keep mIsMore true. Then 7 rows on page 2 bring the total to 27
                // and set mIsMore to false.
                if (1 == mCurPage) {
                    mChatList.clear();
                }
                mChatList.addAll(bean);
                mAdapter.notifyDataSetChanged();
                // 如果少于20条，那么说明没有更多数据了
                if (bean.size() < MAX_COUNT) {
                    mIsMore = false;
                } else {
                    mIsMore = true;
                    mCurPage++;
                }
                finishRequest();
            }

            @Override
            public void onErrorResult(String msg) {
                // Errors and failures keep the current rows and page number, so a later scroll or
                // refresh retries the same page.
                finishRequest();
            }

            @Override
            public void onFail(Exception e) {
                finishRequest();
            }
        });
    }

    /**
     * 完成请求
     */
    private void finishRequest(){
        // Runs on every outcome, including scroll loads and pull-to-refresh where the dialog was
        // never shown.
        mDialog.dismiss();
        mRefreshLay.finishRefresh();
        mIsLoading = false;
        // The empty view shows only when no rows are held after the request, so a failed later
        // page still shows earlier rows.
        ViewUtils.setViewVisible(mNullLay, mChatList.size() == 0);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // 用来控制主页列表，只有点哪个展示哪个列表
        if (mRootView != null && mChatList.size() == 0){
            refreshList();
        }
    }

    /**
     * 刷新聊天列表
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshChatList(BusEvent.RefreshChatList event){
        // Delivered on the main thread, so it can touch the adapter and views directly.
        refreshList();
    }

    public boolean dotCanBack(){
        // Returns the search view's resetSearch result for the caller's back handling.
        return mSearchView.resetSearch();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Cancels any pending list request so its callback does not run after destruction.
        RequestManager.cancelTag("getAllChatList");
    }
}
