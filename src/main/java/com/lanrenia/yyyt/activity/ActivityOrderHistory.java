/*
 * Shows one user's profile header above a paged list of orders, loaded ten at a time, with doc_uid
 * set to the logged-in user and pat_uid to the launched user. initView wires pull-to-refresh,
 * scroll-to-end loading and item taps, then fetches the profile. The first page is requested only
 * after the profile arrives, and a profile failure ends in a dialog that closes the screen.
 * getOrderList and finishRequest share mCurPage, mIsMore and mIsLoading: the page advances only
 * after a full page, and a short page stops further loading until a refresh resets the state.
 */
package com.lanrenia.yyyt.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrenia.refreshlib.refresh.MaterialRefreshLayout;
import com.lanrenia.refreshlib.refresh.MaterialRefreshListener;
import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.adapter.AdapterOrderHistory;
import com.lanrenia.yyyt.bean.OrderBase;
import com.lanrenia.yyyt.bean.UserInfo;
import com.lanrenia.yyyt.interfa.OnRvItemClickListener;
import com.lanrenia.yyyt.request.ParamUtils;
import com.lanrenia.yyyt.request.RequestHelper;
import com.lanrenia.yyyt.request.RequestListCallBack;
import com.lanrenia.yyyt.request.RequestManager;
import com.lanrenia.yyyt.request.RequestObjectCallBack;
import com.lanrenia.yyyt.util.DialogUtils;
import com.lanrenia.yyyt.util.ImageUtils;
import com.lanrenia.yyyt.util.SharePreUtils;
import com.lanrenia.yyyt.util.StringUtils;
import com.lanrenia.yyyt.util.ViewUtils;
import com.lanrenia.yyyt.view.LoadingDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 订单历史
 */
public class ActivityOrderHistory extends BaseActivity {

    /**
     * Sent as psize and also used as the end-of-list test: a page with fewer items than this marks
     * the end.
     */
    private final static int MAX_COUNT = 10;

    private ImageView mUserIv;
    private TextView mUserNameTv;
    private TextView mUserSexTv;

    private MaterialRefreshLayout mRefreshLay;
    private View mNullLay;

    /**
     * Shared with the adapter, so it is changed in place and followed by notifyDataSetChanged
     * rather than replaced.
     */
    private List<OrderBase> mOrderList = new ArrayList<>();
    private AdapterOrderHistory mAdapter;

    private LoadingDialog mDialog;

    /**
     * The next page to request. It starts at 1 and advances only after a full page.
     */
    private int mCurPage = 1;
    private String mUserId;

    /**
     * mIsLoading blocks scroll-triggered loads while a list request runs; mIsMore turns false
     * after a short page and becomes true again on refresh.
     */
    private boolean mIsLoading = false;
    private boolean mIsMore = true;

    public static void launch(Context context, String userId){
        Intent toIt = new Intent(context, ActivityOrderHistory.class);
        toIt.putExtra("userId", userId);
        context.startActivity(toIt);
    }


    @Override
    public int getContentLay() {
        return R.layout.activity_order_history;
    }

    @Override
    public String getTitleText() {
        return "";
    }

    @Override
    public String getRightText() {
        return null;
    }

    @Override
    public void initView() {

        mUserId = getIntent().getStringExtra("userId");

        mUserIv = findViewById(R.id.acti_order_history_user_iv);
        mUserNameTv = findViewById(R.id.acti_order_history_user_name_tv);
        mUserSexTv = findViewById(R.id.acti_order_history_user_sex_tv);

        mNullLay = findViewById(R.id.view_list_null_lay);
        mRefreshLay = findViewById(R.id.acti_order_history_refresh_lay);
        mRefreshLay.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
                // Pull-to-refresh restarts from page 1.
                refreshOrderList();
            }
        });

        RecyclerView mRv = findViewById(R.id.acti_order_history_rv);
        mRv.setLayoutManager(new LinearLayoutManager(mActivity));
        mRv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                //滑到底部时加载下一页
                if(!mIsLoading && mIsMore){
                    if (ViewUtils.canRecyclerViewLoadMore(recyclerView)) {
                        getOrderList();
                    }
                }
            }
        });

        mAdapter = new AdapterOrderHistory(mActivity, mOrderList, new OnRvItemClickListener() {
            @Override
            public void onClick(int type, int position) {
                // Only type 0 opens the details screen, and the bounds check ignores positions
                // outside the current list.
                if(type == 0){
                    if(position >= 0 && position < mOrderList.size()){
                        ActivityOrderDetails.launch(mActivity, mOrderList.get(position).getId());
                    }
                }
            }
        });
        mRv.setAdapter(mAdapter);

        mDialog = new LoadingDialog(mActivity);
        mDialog.show();
        // The loading dialog stays up through getUserInfo and the first getOrderList, because the
        // profile success path does not dismiss it and finishRequest does.
        getUserInfo();

    }

    @Override
    public void dealOtherClick(View v) {

    }

    /* 刷新 */
    private void refreshOrderList(){
        mCurPage = 1;
        // Resetting this re-enables scroll loading after an earlier short page ended it.
        mIsMore = true;
        getOrderList();
    }

    private void getUserInfo(){
        final String tag = "getUserInfo";
        Map<String, String> paramMap = ParamUtils.getParamMap();
        paramMap.put("uid", StringUtils.convertNull(mUserId));
        RequestManager.getDataFromServer(mContext, RequestHelper.USER_INFO, paramMap, tag, new RequestObjectCallBack<UserInfo>(tag, mContext, UserInfo.class) {
            @Override
            public void onSuccessResult(UserInfo bean) {
                // A null bean on success is handled like an error, and the order list is never
                // requested.
                if(bean == null){
                    mDialog.dismiss();
                    DialogUtils.showCustomViewDialog(mContext, "信息获取失败，请返回重试", "确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            finish();
                        }
                    });
                }else{
                    String headIc = bean.getFaceimg();
                    String name = bean.getName();
                    String sex = bean.getUsexText();

                    ImageUtils.loadUser(headIc, mUserIv);
                    mUserNameTv.setText(name);
                    mUserSexTv.setText(sex);

                    // Chained here so the list loads only once the header is filled.
                    getOrderList();
                }
            }

            @Override
            public void onErrorResult(String msg) {
                mDialog.dismiss();
                DialogUtils.showCustomViewDialog(mContext, "信息获取失败，请返回重试", "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        finish();
                    }
                });
            }

            @Override
            public void onFail(Exception e) {
                mDialog.dismiss();
                DialogUtils.showCustomViewDialog(mContext, "信息获取异常，请返回重试", "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        finish();
                    }
                });
            }
        });
    }

    /**获取订单列表*/
    private void getOrderList(){
        // The empty view is hidden while loading and checked again in finishRequest.
        ViewUtils.setViewVisible(mNullLay, false);

        mIsLoading = true;
        String tag = "getOrderList";
        // Done before the new request is built, so a scroll load overtaken by a pull-to-refresh is
        // dropped rather than racing the page-1 reload.
        RequestManager.cancelTag(tag);//取消之前的请求
        Map<String,String> paramMap = ParamUtils.getParamMap();
        paramMap.put("doc_uid", SharePreUtils.getUserId());
        paramMap.put("pat_uid", StringUtils.convertNull(mUserId));
        paramMap.put("p", "" + mCurPage);
        paramMap.put("psize", "" +MAX_COUNT);
        RequestManager.getDataFromServer(mActivity, RequestHelper.ORDER_HISTORY_LIST,
                paramMap, tag, new RequestListCallBack<OrderBase>(tag, mActivity, OrderBase.class) {
                    @Override
                    public void onSuccessResult(List<OrderBase> response) {
                        // Page 1 replaces the list and later pages append. For example, page 1
                        // returns 10 rows, so mCurPage becomes 2 and mIsMore stays true; page 2
                        // then returns 4, the list holds 14 and mIsMore turns false.
                        if(1 == mCurPage){
                            mOrderList.clear();
                        }

                        mOrderList.addAll(response);

                        mAdapter.notifyDataSetChanged();

                        if(response.size() < MAX_COUNT){
                            mIsMore = false;
                        }else{
                            mIsMore = true;
                            mCurPage ++;
                        }

                        finishRequest();
                    }

                    @Override
                    public void onErrorResult(String msg) {
                        // Errors leave mCurPage and mIsMore unchanged, so the next scroll to the
                        // bottom requests the same page again.
                        finishRequest();
                    }

                    @Override
                    public void onFail(Exception e) {
                        finishRequest();
                    }
                });
    }

    /**
     * Runs on every outcome: it releases the loading flag, stops the dialog and the refresh
     * animation, and shows the empty view only when no orders are held.
     */
    private void finishRequest(){
        mIsLoading = false;
        mDialog.dismiss();
        mRefreshLay.finishRefresh();
        ViewUtils.setViewVisible(mNullLay, mOrderList.size() == 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any list request still in flight, using the same tag as getOrderList.
        RequestManager.cancelTag("getOrderList");
    }
}
