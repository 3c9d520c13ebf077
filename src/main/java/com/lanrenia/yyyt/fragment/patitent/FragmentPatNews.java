/*
 * Article list tab that fills a ListView from the server. It opens the chosen article in
 * ActivityShowWeb. The list is fetched when the view is created. It is fetched again when the tab
 * is shown while the list is still empty. The request tag is shared with onDestroy, which cancels
 * any pending load.
 */
package com.lanrenia.yyyt.fragment.patitent;

import android.os.Build;
import android.view.View;
import android.widget.ListView;

import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.activity.ActivityShowWeb;
import com.lanrenia.yyyt.adapter.AdapterIndexArticle;
import com.lanrenia.yyyt.bean.ArticleList;
import com.lanrenia.yyyt.fragment.BaseFragment;
import com.lanrenia.yyyt.interfa.OnRvItemClickListener;
import com.lanrenia.yyyt.request.ParamUtils;
import com.lanrenia.yyyt.request.RequestHelper;
import com.lanrenia.yyyt.request.RequestListCallBack;
import com.lanrenia.yyyt.request.RequestManager;
import com.lanrenia.yyyt.util.ResourceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * @des 讲堂：文章列表
 */
public class FragmentPatNews extends BaseFragment {

    private List<ArticleList> mArticleList = new ArrayList<>();
    private AdapterIndexArticle mAdapter;

    public static FragmentPatNews getInstance() {
        FragmentPatNews frag = new FragmentPatNews();
        return frag;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_pat_news;
    }

    @Override
    protected void initView(View view) {
        // The status bar spacer is sized only on Lollipop and later; otherwise it keeps its layout
        // height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View statusView = view.findViewById(R.id.frag_pat_news_status_view);
            statusView.getLayoutParams().height = ResourceUtils.getStatusBarHeight();
        }

        ListView lv = view.findViewById(R.id.frag_pat_news_lv);
        mAdapter = new AdapterIndexArticle(mContext, mArticleList, new OnRvItemClickListener() {
            @Override
            public void onClick(int type, int position) {
                // Acts only on type 0 and on a position inside the list; other taps are ignored.
                if (position >= 0 && position < mArticleList.size() && type == 0) {
                    ArticleList info = mArticleList.get(position);
                    String articleId = info.getAid();
                    ActivityShowWeb.launch(mContext, info.getTitle(), RequestHelper.getArticleDetailsUrl(articleId));
                }
            }
        });
        lv.setAdapter(mAdapter);

        getArticleList();
    }

    /**
     * 获取文章列表
     */
    private void getArticleList() {
        String tag = "getNewsList";
        Map<String, String> paramMap = ParamUtils.getParamMap();
        // The tag must match the one cancelled in onDestroy; RequestManager skips callbacks of
        // cancelled calls.
        RequestManager.getDataFromServer(mContext, RequestHelper.INDEX_ARTICLE, paramMap, tag, new RequestListCallBack<ArticleList>(tag, mContext, ArticleList.class) {
            @Override
            public void onSuccessResult(List<ArticleList> bean) {
                // A success replaces the whole list; the error callbacks are empty, so a failure
                // leaves the list unchanged.
                mArticleList.clear();
                mArticleList.addAll(bean);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onErrorResult(String result) {

            }

            @Override
            public void onFail(Exception e) {

            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // For example, after a failed first load the list is empty and showing the tab retries;
        // the mRootView check skips calls made before the view exists.
        if (mRootView != null && !hidden && mArticleList.size() == 0) {
            getArticleList();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        RequestManager.cancelTag("getNewsList");
    }
}
