/*
 * Shows a paged list of doctors, either the followed ones or the recommended ones depending on the
 * isFocus argument, and lets the user open a doctor or unfollow one. initView wires
 * pull-to-refresh and scroll-to-end to getDoctorList, which requests page mCurPage with MAX_COUNT
 * items. Every response path ends in finishRequest, which clears mIsLoading and toggles the
 * loading and empty layouts. mCurPage, mIsMore and mIsLoading are shared by the refresh, scroll
 * and visibility paths. refreshList must reset the first two before fetching so that page 1
 * replaces the list rather than extending it.
 */
package com.lanrenia.yyyt.fragment.patitent;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lanrenia.refreshlib.refresh.MaterialRefreshLayout;
import com.lanrenia.refreshlib.refresh.MaterialRefreshListener;
import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.activity.ActivityDoctorIndexNew;
import com.lanrenia.yyyt.adapter.AdapterDoctorList;
import com.lanrenia.yyyt.bean.DoctorList;
import com.lanrenia.yyyt.fragment.BaseFragment;
import com.lanrenia.yyyt.interfa.OnRvItemClickListener;
import com.lanrenia.yyyt.request.ParamUtils;
import com.lanrenia.yyyt.request.RequestHelper;
import com.lanrenia.yyyt.request.RequestListCallBack;
import com.lanrenia.yyyt.request.RequestManager;
import com.lanrenia.yyyt.request.RequestStringCallBack;
import com.lanrenia.yyyt.util.LogUtils;
import com.lanrenia.yyyt.util.SharePreUtils;
import com.lanrenia.yyyt.util.ToastUtils;
import com.lanrenia.yyyt.util.ViewUtils;
import com.lanrenia.yyyt.view.LoadingDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FragmentDoctorList extends BaseFragment {

    private MaterialRefreshLayout mRefreshLay;
    private View mLoadingLay;
    private View mLoadingPb;
    private View mNullLay;
    private AdapterDoctorList mAdapter;
    /**
     * Backing data for the adapter: replaced by a page-1 response, appended to by later pages, and
     * shrunk by a successful unfollow.
     */
    private List<DoctorList> mDoctorList = new ArrayList<>();
    /**
     * True lists followed doctors and false lists recommended ones; it also picks the request URL
     * and the request tag suffix.
     */
    private boolean mIsFocus = false;
    /**
     * Next page to request, starting at 1; it only advances when a full page comes back.
     */
    private int mCurPage      = 1;
    private boolean mIsMore   = true;
    /**
     * Set while a list request is in flight so scrolling does not start a second one; cleared in
     * finishRequest.
     */
    private boolean mIsLoading = false;
    private LoadingDialog mDialog;
    /**
     * Index of the last clicked row, written by the click listener just before cancelFocus reads
     * it.
     */
    private int mCurPosition;

    /**
     * Page size sent as psize; a shorter page is taken as the last one.
     */
    private static final int MAX_COUNT = 10;

    public static FragmentDoctorList getInstance(boolean isFocus) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("isFocus", isFocus);
        FragmentDoctorList frag = new FragmentDoctorList();
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_doctor_list;
    }

    @Override
    protected void initView(View view) {
        if (getArguments() != null) {
            // Falls back to the current mIsFocus, which is false, when the argument is absent.
            mIsFocus = getArguments().getBoolean("isFocus", mIsFocus);
        }

        mLoadingLay = view.findViewById(R.id.frag_doctor_list_loading_lay);
        mLoadingPb  = view.findViewById(R.id.frag_doctor_list_loading_pb);
        mNullLay    = view.findViewById(R.id.frag_doctor_list_null_lay);
        mRefreshLay = view.findViewById(R.id.frag_doctor_list_refresh_lay);
        mRefreshLay.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
                refreshList();
            }
        });
        RecyclerView mRv = view.findViewById(R.id.frag_doctor_list_rv);
        mRv.setLayoutManager(new LinearLayoutManager(mContext));
        mRv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Loads the next page only when no request is pending, the last page was full, and
                // ViewUtils.canRecyclerViewLoadMore reports true for the list.
                if (!mIsLoading && mIsMore && ViewUtils.canRecyclerViewLoadMore(recyclerView)) {
                    getDoctorList();
                }
            }
        });

        mAdapter = new AdapterDoctorList(mContext, mDoctorList, mIsFocus, new OnRvItemClickListener() {
            @Override
            public void onClick(int type, int position) {
                // Guards against positions outside the current list before it is indexed.
                if (position >= 0 && position < mDoctorList.size()) {
                    mCurPosition = position;
                    if (type == AdapterDoctorList.ITEM_TYPE_ITEM) {
                        ActivityDoctorIndexNew.launch(mContext, mDoctorList.get(position).getDoctorId());
                    } else if (AdapterDoctorList.ITEM_TYPE_DELETE == type) {
                        //取消关注
                        cancelFocus();
                    }
                }
            }
        });
        mRv.setAdapter(mAdapter);

        mDialog = new LoadingDialog(mContext);
        getDoctorList();
    }

    /**
     * 取消关注
     */
    private void cancelFocus() {
        mDialog.show();
        Map<String, String> paramMap = ParamUtils.getParamMap();
        paramMap.put("uid", SharePreUtils.getUserId());
        // The doctor object is captured so that the success callback removes that entry by object,
        // not by index.
        final DoctorList doctor = mDoctorList.get(mCurPosition);
        paramMap.put("doc_uid", doctor.getDoctorId());
        String tag = "cancelFocus";
        RequestManager.getDataFromServer(mContext, RequestHelper.DOCTOR_FOLLOW, paramMap, tag, new RequestStringCallBack(tag, mContext) {
            @Override
            public void onSuccessResult(String response) {
                mDialog.dismiss();
                mDoctorList.remove(doctor);
                mAdapter.notifyDataSetChanged();
                // Uses the same visibility rule as finishRequest: an empty list shows the loading
                // and empty layouts with the spinner hidden.
                boolean isEmpty = mDoctorList.size() == 0;
                ViewUtils.setViewVisible(mLoadingLay, isEmpty);
                ViewUtils.setViewVisible(mLoadingPb, false);
                ViewUtils.setViewVisible(mNullLay, isEmpty);
                ToastUtils.showToast(mContext, "取消成功");
            }

            @Override
            public void onErrorResult(String result) {
                mDialog.dismiss();
                ToastUtils.showToast(mContext, "取消失败");
            }

            @Override
            public void onFail(Exception e) {
                mDialog.dismiss();
                ToastUtils.showToast(mContext, "取消失败，请求异常");
            }
        });
    }

    private void refreshList() {
        // Resetting mIsMore re-enables the scroll loading that a short last page had turned off.
        mCurPage  = 1;
        mIsMore   = true;
        getDoctorList();
    }

    /**
     * 获取关注医生，推荐医生列表
     * 参数：uid-用户id，p－当前页，psize-每页条数
     */
    private void getDoctorList() {
        mIsLoading = true;
        ViewUtils.setViewVisible(mNullLay, false);
        // Separate tags per list type, such as getDoctorListtrue and getDoctorListfalse, keep a
        // followed-list request and a recommended-list request from cancelling each other.
        String tag  = "getDoctorList" + mIsFocus;
        RequestManager.cancelTag(tag);//取消之前的请求
        Map<String, String> paramMap = ParamUtils.getParamMap();
        paramMap.put("uid", SharePreUtils.getUserId());
        paramMap.put("p", mCurPage + "");//页码数
        paramMap.put("psize", MAX_COUNT+"");//每页条数
        String url;
        if (!mIsFocus) {
            url = RequestHelper.DOCTOR_LIST;//推荐
        } else {
            url = RequestHelper.DOCTOR_LIST_FOCUS;//我关注的
        }
        RequestManager.getDataFromServer(mContext, url, paramMap, tag, new RequestListCallBack<DoctorList>(tag, mContext, DoctorList.class) {
            @Override
            public void onSuccessResult(List<DoctorList> bean) {
                for (DoctorList doc:bean) {
                    LogUtils.showLog("testDoctorId","doctorId="+doc.getDoctorId());
                }
                // A page-1 response, from the first load or from a refresh, replaces the old list.
                if (1 == mCurPage) {
                    mDoctorList.clear();
                }
                mDoctorList.addAll(bean);
                mAdapter.notifyDataSetChanged();
                // Example: page 1 returns 10 items, so mIsMore stays true and mCurPage becomes 2;
                // page 2 returns 4, so mIsMore turns false and mCurPage stays 2.
                if (bean.size() < MAX_COUNT) {
                    mIsMore = false;
                } else {
                    mIsMore = true;
                    mCurPage++;
                }
                finishRequest();
            }

            @Override
            public void onErrorResult(String result) {
                // On errors the page counter is left unchanged, so the next scroll or refresh asks
                // for the same page again.
                finishRequest();
            }

            @Override
            public void onFail(Exception e) {
                finishRequest();
            }
        });
    }

    /**
     * Runs after every request outcome and also ends the pull-to-refresh animation.
     */
    private void finishRequest() {
        mIsLoading = false;
        mRefreshLay.finishRefresh();
        boolean isEmpty = mDoctorList.size() == 0;
        ViewUtils.setViewVisible(mLoadingLay, isEmpty);
        ViewUtils.setViewVisible(mLoadingPb, false);
        ViewUtils.setViewVisible(mNullLay, isEmpty);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (mRootView != null) {
            // Reloads when the fragment becomes visible with nothing loaded, showing the loading
            // layout and spinner until finishRequest hides them.
            if (!hidden && mDoctorList.size() == 0) {
                ViewUtils.setViewVisible(mLoadingLay, true);
                ViewUtils.setViewVisible(mLoadingPb, true);
                getDoctorList();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Uses the same tag as getDoctorList, so a pending list request is cancelled along with
        // the fragment.
        RequestManager.cancelTag("getDoctorList" + mIsFocus);
    }
}
