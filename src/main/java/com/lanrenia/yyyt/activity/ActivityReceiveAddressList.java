/*
 * Shows the signed-in user's receive addresses as a paged list, with keyword search and
 * pull-to-refresh, and runs in one of two modes chosen by the "isChoose" extra. In manage mode,
 * tapping an item opens the edit screen and the delete action asks before calling the delete
 * request. In choose mode, tapping an item returns it to the caller. Every load goes through
 * getAddressList, which fills the shared mAddressList and advances mCurPage. finishRequest then
 * clears the loading flag, the dialog, the refresh spinner and the empty view. A search, a delete
 * or a successful edit all restart from page 1 through refreshList.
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
import com.lanrenia.yyyt.adapter.AdapterReceiveAddressChooseList;
import com.lanrenia.yyyt.adapter.AdapterReceiveAddressList;
import com.lanrenia.yyyt.bean.ReceiveAddress;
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
 * 介绍：我的收货地址列表
 */
public class ActivityReceiveAddressList extends BaseActivity {

    /**
     * Opens the list in manage mode, so items can be edited or deleted and no result is returned.
     */
    public static void launch(Context context) {
        Intent toIt = new Intent(context, ActivityReceiveAddressList.class);
        toIt.putExtra("isChoose", false);
        context.startActivity(toIt);
    }

    /**
     * Opens the list in choose mode for a result under requestCode; info may be null, and when it
     * is not, the entry with the same address id is marked selected after loading.
     */
    public static void launch(Activity activity, ReceiveAddress info, int requestCode) {
        Intent toIt = new Intent(activity, ActivityReceiveAddressList.class);
        toIt.putExtra("addressInfo", info);
        toIt.putExtra("isChoose", true);
        activity.startActivityForResult(toIt, requestCode);
    }

    private NormalListSearchView mSearchView;
    private String mSearchKey;
    private View mNullLay;
    private MaterialRefreshLayout mRefreshLay;
    private AdapterReceiveAddressList mAddressAdapter;
    private AdapterReceiveAddressChooseList mAddressChooseAdapter;
    /**
     * Backing list handed to whichever adapter is created, so it is cleared or appended in place
     * and the adapter is notified, never replaced.
     */
    private List<ReceiveAddress> mAddressList = new ArrayList<>();
    /**
     * Page size sent as "psize", also used to detect the last page: a page shorter than this ends
     * paging.
     */
    private static final int MAX_COUNT = 20;//每页最大数量
    /**
     * Next page to request; reset to 1 by refreshList and advanced only after a full page arrives.
     */
    private int mCurPage = 1;
    private LoadingDialog mDialog;
    /**
     * Cleared when a short page arrives; together with mIsLoading it keeps scrolling from
     * requesting past the end or firing a second load while one is running.
     */
    private boolean mIsMore = true;//是否继续加载以前更多
    private boolean mIsLoading = false;
    private boolean mIsChoose = false;//是否是选择
    private ReceiveAddress mAddressInfo;

    @Override
    public int getContentLay() {
        return R.layout.activity_receive_address_list;
    }

    @Override
    public String getTitleText() {
        return null;
    }

    @Override
    public String getRightText() {
        return "添加";
    }

    @Override
    public void onRightClick(TextView rightTv) {
        // The edit screen is opened under REQUEST_CODE_EDIT, so saving an address there triggers a
        // reload in onActivityResult.
        super.onRightClick(rightTv);
        ActivityReceiveAddressEdit.launch(mActivity, REQUEST_CODE_EDIT);
    }

    @Override
    public void initView() {
        // The current field value false is the default, so an intent without the extra opens
        // manage mode.
        mIsChoose = getIntent().getBooleanExtra("isChoose", mIsChoose);
        mAddressInfo = (ReceiveAddress) getIntent().getSerializableExtra("addressInfo");
        setTitleText(mIsChoose ? "选择收货地址" : "管理收货地址");

        mSearchView = findViewById(R.id.normal_list_search_lay);
        mSearchView.setSearchListener(new NormalListSearchView.OnSearchListener() {
            @Override
            public void search(String key) {
                // The key is kept in a field because every later page request, including
                // load-more, reuses it as "kw" until a new search.
                mSearchKey = key;
                mDialog.show();
                refreshList();
            }
        });

        mNullLay = findViewById(R.id.view_list_null_lay);
        mRefreshLay = findViewById(R.id.acti_receive_address_list_refresh_lay);
        mRefreshLay.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
                refreshList();
            }
        });
        RecyclerView mRv = findViewById(R.id.acti_receive_address_list_rv);
        mRv.setLayoutManager(new LinearLayoutManager(mActivity));
        // Each scroll event checks the flags first, so a request is only started when none is
        // running, more pages exist and ViewUtils reports the view can load more.
        mRv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                //加载更多
                if (!mIsLoading && mIsMore && ViewUtils.canRecyclerViewLoadMore(recyclerView)) {
                    getAddressList();
                }
            }
        });
        // Only one of the two adapters is ever created, and later code picks the one to notify by
        // mIsChoose, so the mode must not change after this point.
        if (mIsChoose) {
            mAddressChooseAdapter = new AdapterReceiveAddressChooseList(mActivity, mAddressList, new OnRvItemClickListener() {
                @Override
                public void onClick(int type, int position) {
                    // Guards against a stale position arriving after the list was cleared or
                    // shortened by a reload.
                    if (position >= 0 && position < mAddressList.size()) {
                        // In choose mode only click type 0 selects; the chosen address goes back
                        // under "addressInfo" with RESULT_OK and the screen closes.
                        if (type == 0) {
                            ReceiveAddress info = mAddressList.get(position);
                            Intent reIt = new Intent();
                            reIt.putExtra("addressInfo", info);
                            setResult(RESULT_OK, reIt);
                            ActivityReceiveAddressList.this.finish();
                        }
                    }
                }
            });
            mRv.setAdapter(mAddressChooseAdapter);
        } else {
            mAddressAdapter = new AdapterReceiveAddressList(mActivity, mAddressList, new OnRvItemClickListener() {
                @Override
                public void onClick(int type, int position) {
                    if (position >= 0 && position < mAddressList.size()) {
                        if (type == AdapterReceiveAddressList.PRES_ITEM_TYPE_ITEM) {
                            ActivityReceiveAddressEdit.launch(mActivity, mAddressList.get(position), REQUEST_CODE_EDIT);
                        } else if (AdapterReceiveAddressList.PRES_ITEM_TYPE_DELETE == type) {
                            // The id is read now rather than in the confirm handler, so the
                            // address confirmed is the one deleted even if a reload changes the
                            // list while the dialog is open.
                            final String addressId = mAddressList.get(position).getAddressId();
                            DialogUtils.showCustomViewDialog(mContext, "删除", "删除该地址？", "确定", new DialogInterface.OnClickListener() {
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
                        }
                    }
                }
            });
            mRv.setAdapter(mAddressAdapter);
        }

        // Created after the listeners are set up; they only use it once events fire, after
        // initView has finished.
        mDialog = new LoadingDialog(mActivity);
        // The first page is loaded behind the loading dialog, which finishRequest dismisses.
        mDialog.show();
        getAddressList();
    }

    @Override
    public void dealOtherClick(View v) {

    }

    private void refreshList() {
        // Resets paging so the next response replaces the list instead of appending to it.
        mCurPage = 1;
        mIsMore = true;
        getAddressList();
    }

    /**
     * 获取收货地址列表
     */
    private void getAddressList() {
        // The empty view is hidden while loading and only shown again by finishRequest if the list
        // is still empty.
        ViewUtils.setViewVisible(mNullLay, false);
        mIsLoading = true;
        String tag = "getAddressList";
        // Any request still running under this tag is cancelled, so a refresh started during a
        // load-more is the one whose result is applied.
        RequestManager.cancelTag(tag);//取消之前的请求
        Map<String, String> paramMap = ParamUtils.getParamMap();
        paramMap.put("uid", SharePreUtils.getUserId());
        paramMap.put("p", "" + mCurPage);
        paramMap.put("psize", "" + MAX_COUNT);
        paramMap.put("kw", StringUtils.convertNull(mSearchKey));
        RequestManager.getDataFromServer(mActivity, RequestHelper.RECEIVE_ADDRESS_LIST,
                paramMap, tag, new RequestListCallBack<ReceiveAddress>(tag, mActivity, ReceiveAddress.class) {
                    @Override
                    public void onSuccessResult(List<ReceiveAddress> response) {
                        // Page 1 replaces the list; later pages append to it.
                        if (1 == mCurPage) {
                            mAddressList.clear();
                        }
                        mAddressList.addAll(response);
                        if (!mIsChoose) {
                            mAddressAdapter.notifyDataSetChanged();
                        } else {
                            mAddressChooseAdapter.notifyDataSetChanged();
                            // The previous choice is found by address id and only the first match
                            // is marked; the adapter is notified again so the mark is drawn.
                            if (mAddressInfo != null) {
                                for (ReceiveAddress info : mAddressList) {
                                    if (info.getAddressId().equals(mAddressInfo.getAddressId())) {
                                        info.setSelected(true);
                                        break;
                                    }
                                }
                                mAddressChooseAdapter.notifyDataSetChanged();
                            }
                        }
                        // With MAX_COUNT 20, a response of 20 items moves mCurPage from 1 to 2 and
                        // allows another load, while 7 items stops paging.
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
                        finishRequest();
                    }

                    @Override
                    public void onFail(Exception e) {
                        finishRequest();
                    }
                });
    }

    /**
     * Called from success, server error and failure alike, so the loading flag is always cleared
     * and scrolling can retry after an error.
     */
    private void finishRequest() {
        mIsLoading = false;
        mDialog.dismiss();
        mRefreshLay.finishRefresh();
        // The empty view is only shown when nothing is loaded; a failed page leaves rows from
        // earlier pages on screen.
        ViewUtils.setViewVisible(mNullLay, mAddressList.size() == 0);
    }

    /**
     * 删除收货地址
     */
    private void deleteAddress(String addressId) {
        // On success refreshList reloads page 1 and the dialog stays up until that load's
        // finishRequest; the error paths dismiss it here.
        mDialog.show();
        String tag = "deleteAddress";
        Map<String, String> paramMap = ParamUtils.getParamMap();
        paramMap.put("aid", addressId);
        RequestManager.getDataFromServer(mActivity, RequestHelper.RECEIVE_ADDRESS_DELETE, paramMap,
                tag, new RequestStringCallBack(tag, mActivity) {
                    @Override
                    public void onSuccessResult(String response) {
                        refreshList();
                    }

                    @Override
                    public void onErrorResult(String errorMsg) {
                        mDialog.dismiss();
                        // Falls back to a fixed message when the server gives an empty error text.
                        String s = TextUtils.isEmpty(errorMsg) ? "删除失败" : errorMsg;
                        DialogUtils.showCustomViewDialog(mContext, s);
                    }

                    @Override
                    public void onFail(Exception e) {
                        mDialog.dismiss();
                        DialogUtils.showCustomViewDialog(mContext, "请求异常，请重试");
                    }
                });
    }

    /**
     * Request code for the edit screen, used both when adding from the title button and when
     * editing an item.
     */
    private static final int REQUEST_CODE_EDIT = 1002;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from the edit screen reloads the list; a cancelled edit leaves it as it
        // was.
        if (REQUEST_CODE_EDIT == requestCode && RESULT_OK == resultCode) {
            //编辑了地址
            mDialog.show();
            refreshList();
        }
    }

    @Override
    public void onBackPressed() {
        // When resetSearch() returns true the back press is consumed and the screen stays open;
        // only a false return lets the activity handle back normally.
        if (!mSearchView.resetSearch()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both tags are cancelled so no callback runs after the activity is destroyed.
        RequestManager.cancelTag("getAddressList");
        RequestManager.cancelTag("deleteAddress");
    }
}
