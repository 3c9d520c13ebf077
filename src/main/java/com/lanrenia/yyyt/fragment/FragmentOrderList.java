/*
 * Shows one tab of the user's orders as a paged RecyclerView with pull-to-refresh and
 * scroll-triggered loading of further pages; the tab's order state is passed in through
 * getInstance. getOrderList fetches a page of ten into mOrderList, which the adapter shares, and
 * finishRequest resets the loading flag and the empty and loading views after every outcome. Item
 * buttons either open other screens or, after a confirmation dialog, send a cancel, delete or
 * sign-for request. A success posts a RefreshOrderList event on EventBus, which every registered
 * instance receives and answers by reloading from page one. Registration happens in onAttach and
 * is undone in onDestroy.
 */
package com.lanrenia.yyyt.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.lanrenia.refreshlib.refresh.MaterialRefreshLayout;
import com.lanrenia.refreshlib.refresh.MaterialRefreshListener;
import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.activity.ActivityMedicalRecordEdit;
import com.lanrenia.yyyt.activity.ActivityOrderComment;
import com.lanrenia.yyyt.activity.ActivityOrderDetails;
import com.lanrenia.yyyt.activity.ActivityOrderPay;
import com.lanrenia.yyyt.adapter.AdapterOrderList;
import com.lanrenia.yyyt.bean.OrderBase;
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
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 处理订单列表
 */
public class FragmentOrderList extends BaseFragment {

    /**
     * Tab states. getOrderList turns each one into the paystate request value: ALL becomes "-2",
     * PAY becomes "0", TRANS becomes "1" and FINISH becomes "2".
     */
    public static final int ORDER_STATE_ALL = 0;//全部
    public static final int ORDER_STATE_PAY = 1;//待付款
    public static final int ORDER_STATE_TRANS = 2;//待转诊
    public static final int ORDER_STATE_FINISH = 3;//已完成

    /**
     * Page size sent as psize. It is also the test for whether more pages exist, because a reply
     * shorter than this ends paging.
     */
    private static final int MAX_COUNT = 10;

    /**
     * Backing list handed to the adapter by reference, so it is changed in place and followed by
     * notifyDataSetChanged rather than replaced.
     */
    private List<OrderBase> mOrderList = new ArrayList<>();
    private int mOrderState = ORDER_STATE_ALL;
    private View mLoadingLay;
    private View mLoadingPb;
    private View mNullLay;
    private MaterialRefreshLayout mRefreshLay;
    private AdapterOrderList mAdapter;
    private LoadingDialog mDialog;

    /**
     * Next page to request, starting at 1. It advances only after a full page arrives, so a failed
     * or short page is requested again rather than skipped.
     */
    private int mCurPage = 1;
    private boolean mIsMore = true;
    /**
     * True while a list request is in flight. The scroll listener checks it so that scrolling does
     * not start overlapping page requests.
     */
    private boolean mIsLoading = false;
    private boolean mIsDoctor = false;

    /**
     * The state travels in the arguments Bundle so the framework can recreate the fragment with
     * it; initView reads the "orderState" key back.
     */
    public static FragmentOrderList getInstance(final int orderState) {
        Bundle bundle = new Bundle();
        bundle.putInt("orderState", orderState);
        FragmentOrderList frag = new FragmentOrderList();
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registered here and unregistered in onDestroy, so the fragment keeps receiving refresh
        // events for its whole attached lifetime, including while its tab is not shown.
        EventBus.getDefault().register(this);

        mIsDoctor = SharePreUtils.isUserDoctor();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_order_list;
    }

    @Override
    protected void initView(final View view) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Falls back to the current mOrderState, ORDER_STATE_ALL, when the key is absent.
            mOrderState = bundle.getInt("orderState", mOrderState);
        }

        mLoadingLay = view.findViewById(R.id.frag_order_list_loading_lay);
        mLoadingPb = view.findViewById(R.id.frag_order_list_loading_pb);
        mNullLay = view.findViewById(R.id.frag_order_list_null_lay);
        mRefreshLay = view.findViewById(R.id.frag_order_list_refresh_lay);
        // A pull resets paging and reloads page 1; finishRequest later stops the refresh
        // animation.
        mRefreshLay.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(final MaterialRefreshLayout materialRefreshLayout) {
                refreshList();
            }
        });

        RecyclerView mRv = view.findViewById(R.id.frag_order_list_rv);
        mRv.setLayoutManager(new LinearLayoutManager(mContext));
        // The next page is requested only when no request is running, the last reply was a full
        // page and ViewUtils.canRecyclerViewLoadMore returns true for the current scroll.
        mRv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (!mIsLoading && mIsMore) {
                    if (ViewUtils.canRecyclerViewLoadMore(recyclerView)) {
                        getOrderList();
                    }
                }
            }
        });
        mAdapter = new AdapterOrderList(mContext, mOrderList, new OnRvItemClickListener() {
            @Override
            public void onClick(final int type, final int position) {
                // Ignores positions outside the current list, so a click reported for an index
                // that is no longer present, or -1, does nothing instead of throwing.
                if (position >= 0 && position < mOrderList.size()) {
                    // The id is read now and captured by the dialog listeners below, so a
                    // confirmed action targets this order even if the list reloads while a dialog
                    // is open.
                    final String orderId = mOrderList.get(position).getId();
                    if (type == AdapterOrderList.ORDER_OPT_ITEM) {//进入订单详情
                        ActivityOrderDetails.launch(mContext, orderId);
                    } else if (AdapterOrderList.ORDER_OPT_PAY == type) {//进入支付页面
                        ActivityOrderPay.launch(mContext, orderId);
                    } else if (AdapterOrderList.ORDER_OPT_CANCEL == type) {//取消订单
                        // Cancel, delete and sign-for each need confirmation. Only the positive
                        // button sends the request; the other button just closes the dialog.
                        DialogUtils.showCustomViewDialog(mContext, "取消订单", "取消该订单",
                                "确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        dialog.dismiss();
                                        cancelOrder(orderId);
                                    }
                                }, "点错了", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        dialog.dismiss();
                                    }
                                });
                    } else if (AdapterOrderList.ORDER_OPT_DELETE == type) {//删除订单
                        DialogUtils.showCustomViewDialog(mContext, "删除订单", "删除该订单",
                                "确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        dialog.dismiss();
                                        deleteOrder(orderId);
                                    }
                                }, "取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        dialog.dismiss();
                                    }
                                });
                    } else if (AdapterOrderList.ORDER_OPT_EDIT == type) {//进入编辑转诊页面
                        // ORDER_OPT_EDIT launches with mFragment, while ORDER_OPT_NEW below
                        // launches with mActivity; both pass only the order id.
                        ActivityMedicalRecordEdit.launchOrderEdit(mFragment, orderId);
                    } else if (AdapterOrderList.ORDER_OPT_NEW == type) {//进入转诊页面
                        ActivityMedicalRecordEdit.launchOrderNew(mActivity, orderId);
                    } else if (AdapterOrderList.ORDER_OPT_COMMENT == type) {//评价订单
                        // Besides the order id, the comment screen gets the uid from the same list
                        // entry.
                        ActivityOrderComment.launch(mContext, orderId, mOrderList.get(position).getUid());
                    } else if (AdapterOrderList.ORDER_OPT_FINISH == type) {//签收订单
                        DialogUtils.showCustomViewDialog(mContext, "签收", "签收该订单",
                                "确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        dialog.dismiss();
                                        finishOrder(orderId);
                                    }
                                }, "取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        dialog.dismiss();
                                    }
                                });
                    }
                }
            }
        });
        mRv.setAdapter(mAdapter);

        mDialog = new LoadingDialog(mContext);
        // Loads at once only if this tab is already visible; otherwise setUserVisibleHint starts
        // the first load when the tab is shown.
        if (getUserVisibleHint()) {
            getOrderList();
        }
    }

    //取消订单
    private void cancelOrder(final String orderId) {
        // The loading dialog covers the request, and every callback below dismisses it before
        // showing its own result dialog.
        mDialog.show();
        final String tag = "cancelOrder";
        Map<String, String> paramMap = ParamUtils.getParamMap();
        paramMap.put("id", StringUtils.convertNull(orderId));
        RequestManager.getDataFromServer(mContext, RequestHelper.ORDER_CANCEL,
                paramMap, tag, new RequestStringCallBack(tag, mContext) {
                    @Override
                    public void onSuccessResult(final String response) {
                        mDialog.dismiss();
                        // Posting an event rather than refreshing locally makes every registered
                        // order list fragment reload, this one included through refreshOrderList,
                        // so other tabs showing the same order are fetched again too.
                        EventBus.getDefault().post(new BusEvent.RefreshOrderList());
                        DialogUtils.showCustomViewDialog(mContext, "提交成功", "确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                dialog.dismiss();
                            }
                        });
                    }

                    @Override
                    public void onErrorResult(final String message) {
                        mDialog.dismiss();
                        // The server's message is shown when it has one; an empty or null message
                        // falls back to a fixed failure text.
                        String text = TextUtils.isEmpty(message) ? "提交失败" : message;
                        DialogUtils.showCustomViewDialog(mContext, text, "确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                dialog.dismiss();
                            }
                        });
                    }

                    @Override
                    public void onFail(final Exception e) {
                        // onFail receives an exception rather than a message, so a fixed generic
                        // text is shown here.
                        mDialog.dismiss();
                        DialogUtils.showCustomViewDialog(mContext, "请求异常", "确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                dialog.dismiss();
                            }
                        });
                    }
                });
    }

    //签收订单
    private void finishOrder(final String orderId) {
        // Same flow as cancelOrder, against ORDER_FINISH: dialog, request with the order id, a
        // refresh event on success, and a result dialog in every case.
        mDialog.show();
        final String tag = "finishOrder";
        Map<String, String> paramMap = ParamUtils.getParamMap();
        paramMap.put("id", StringUtils.convertNull(orderId));
        RequestManager.getDataFromServer(mContext, RequestHelper.ORDER_FINISH,
                paramMap, tag, new RequestStringCallBack(tag, mContext) {
                    @Override
                    public void onSuccessResult(final String response) {
                        mDialog.dismiss();
                        EventBus.getDefault().post(new BusEvent.RefreshOrderList());
                        DialogUtils.showCustomViewDialog(mContext, "签收成功", "确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                dialog.dismiss();
                            }
                        });
                    }

                    @Override
                    public void onErrorResult(final String message) {
                        mDialog.dismiss();
                        String text = TextUtils.isEmpty(message) ? "签收失败" : message;
                        DialogUtils.showCustomViewDialog(mContext, text, "确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                dialog.dismiss();
                            }
                        });
                    }

                    @Override
                    public void onFail(final Exception e) {
                        mDialog.dismiss();
                        DialogUtils.showCustomViewDialog(mContext, "签收失败，请求异常", "确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                dialog.dismiss();
                            }
                        });
                    }
                });
    }

    //删除订单
    private void deleteOrder(final String orderId) {
        // Same flow as cancelOrder, against ORDER_DELETE; the success event makes the lists fetch
        // again after the delete.
        mDialog.show();
        final String tag = "deleteOrder";
        Map<String, String> paramMap = ParamUtils.getParamMap();
        paramMap.put("id", StringUtils.convertNull(orderId));
        RequestManager.getDataFromServer(mContext, RequestHelper.ORDER_DELETE,
                paramMap, tag, new RequestStringCallBack(tag, mContext) {
                    @Override
                    public void onSuccessResult(final String response) {
                        mDialog.dismiss();
                        EventBus.getDefault().post(new BusEvent.RefreshOrderList());
                        DialogUtils.showCustomViewDialog(mContext, "删除成功", "确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                dialog.dismiss();
                            }
                        });
                    }

                    @Override
                    public void onErrorResult(final String message) {
                        mDialog.dismiss();
                        String text = TextUtils.isEmpty(message) ? "提交失败" : message;
                        DialogUtils.showCustomViewDialog(mContext, text, "确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                dialog.dismiss();
                            }
                        });
                    }

                    @Override
                    public void onFail(final Exception e) {
                        mDialog.dismiss();
                        DialogUtils.showCustomViewDialog(mContext, "请求异常", "确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                dialog.dismiss();
                            }
                        });
                    }
                });
    }


    /**
     * 刷新数据
     */
    private void refreshList() {
        // Only resets paging state. The old items stay visible until the page-1 reply arrives,
        // when onSuccessResult clears the list before adding to it.
        mCurPage = 1;
        mIsMore = true;
        getOrderList();
    }

    /**
     * 获取数据
     */
    private void getOrderList() {
        // The order state is part of the tag, so each tab has its own tag and a new request for
        // one tab cancels only that tab's earlier request.
        final String tag = "getOrderList" + mOrderState;
        RequestManager.cancelTag(tag);//取消之前的请求
        mIsLoading = true;
        // Hides the empty view while loading; finishRequest shows it again if the list is still
        // empty.
        ViewUtils.setViewVisible(mNullLay, false);

        // "-2" is the value for ORDER_STATE_ALL and for any state not matched below.
        String m_type = "-2";
        if (ORDER_STATE_PAY == mOrderState) {
            m_type = "0";
        } else if (ORDER_STATE_TRANS == mOrderState) {
            m_type = "1";
        } else if (ORDER_STATE_FINISH == mOrderState) {
            m_type = "2";
        }

        Map<String, String> paramMap = ParamUtils.getParamMap();
        paramMap.put("uid", SharePreUtils.getUserId());
        paramMap.put("paystate", m_type);
        paramMap.put("p", "" + mCurPage);
        paramMap.put("psize", "" + MAX_COUNT);
        RequestManager.getDataFromServer(mContext, RequestHelper.ORDER_LIST,
                paramMap, tag, new RequestListCallBack<OrderBase>(tag, mContext, OrderBase.class) {
                    @Override
                    public void onSuccessResult(final List<OrderBase> bean) {
                        //处理数据
                        if (1 == mCurPage) {
                            // Clearing only on page 1 keeps earlier pages when appending, and on a
                            // refresh replaces the whole list in one step.
                            mOrderList.clear();
                        }
                        mOrderList.addAll(bean);
                        mAdapter.notifyDataSetChanged();

                        // For example, page 1 returns 10 items, so mIsMore stays true and mCurPage
                        // becomes 2. Page 2 then returns 4, so mIsMore becomes false and mCurPage
                        // stays 2 until a refresh resets it.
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
                        // Errors leave the list and page unchanged, so a later scroll or pull
                        // retries the same page.
                        finishRequest();
                    }

                    @Override
                    public void onFail(final Exception e) {
                        finishRequest();
                    }
                });
    }

    /**
     * 完成了请求，状态处理
     */
    private void finishRequest() {
        // Called from all three callbacks, so the loading flag is cleared whatever the outcome and
        // scroll paging can resume.
        mIsLoading = false;
        mDialog.dismiss();
        mRefreshLay.finishRefresh();
        // With an empty list, the loading layout stays visible with its progress bar hidden,
        // alongside the empty view. With items, both layouts are hidden.
        boolean isEmpty = mOrderList.size() == 0;
        ViewUtils.setViewVisible(mLoadingLay, isEmpty);
        ViewUtils.setViewVisible(mLoadingPb, false);
        ViewUtils.setViewVisible(mNullLay, isEmpty);
    }

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Loads only when mRootView is set, the tab is becoming visible and the list is empty.
        // This covers the first showing and retries a tab that came back empty each time it is
        // shown.
        if (mRootView != null && isVisibleToUser && mOrderList.size() == 0) {
            ViewUtils.setViewVisible(mLoadingLay, true);
            ViewUtils.setViewVisible(mLoadingPb, true);
            getOrderList();
        }
    }

    /**
     * EventBus 订阅空事件 刷新订单
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshOrderList(BusEvent.RefreshOrderList event) {
        refreshList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
