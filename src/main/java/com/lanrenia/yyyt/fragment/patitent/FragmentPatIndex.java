/*
 * Home screen for the patient side: a ListView whose header holds an image banner and two entries
 * that open the followed or recommended doctor list, with articles listed below. Articles are
 * requested from initView and banners from onActivityCreated. Each success replaces its list and
 * refreshes its view, while errors leave the lists unchanged. onHiddenChanged pauses and resumes
 * banner autoplay and retries any list that is still empty, and onDestroy cancels both requests by
 * tag.
 */
package com.lanrenia.yyyt.fragment.patitent;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;
import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.activity.ActivityShowWeb;
import com.lanrenia.yyyt.activity.patient.ActivityDoctorList;
import com.lanrenia.yyyt.adapter.AdapterIndexArticle;
import com.lanrenia.yyyt.bean.ArticleList;
import com.lanrenia.yyyt.bean.BannerEntity;
import com.lanrenia.yyyt.fragment.BaseFragment;
import com.lanrenia.yyyt.interfa.OnRvItemClickListener;
import com.lanrenia.yyyt.request.ParamUtils;
import com.lanrenia.yyyt.request.RequestHelper;
import com.lanrenia.yyyt.request.RequestListCallBack;
import com.lanrenia.yyyt.request.RequestManager;
import com.lanrenia.yyyt.util.ImageUtils;
import com.lanrenia.yyyt.util.ResourceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FragmentPatIndex extends BaseFragment {

    private Banner mBanner;
    private List<BannerEntity> mBannerList = new ArrayList<>();
    private List<ArticleList>  mArticleList = new ArrayList<>();
    private AdapterIndexArticle mAdapter;

    public static FragmentPatIndex getInstance() {
        FragmentPatIndex frag = new FragmentPatIndex();
        return frag;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_pat_index;
    }

    @Override
    protected void initView(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View statusView = view.findViewById(R.id.frag_index_status_view);
            statusView.getLayoutParams().height = ResourceUtils.getStatusBarHeight();
        }

        ListView lv = view.findViewById(R.id.frag_pat_index_lv);
        View headerView = LayoutInflater.from(mContext).inflate(R.layout.header_frag_pat_index, null);
        // The header is added before setAdapter, the order that older ListView versions require.
        lv.addHeaderView(headerView);

        View normalDocLay = headerView.findViewById(R.id.header_frag_pat_index_normal_doc_lay);
        View focusDocLay  = headerView.findViewById(R.id.header_frag_pat_index_focus_doc_lay);
        // The focus entry opens the doctor list with isFocus true, and the normal entry opens it
        // with false.
        focusDocLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityDoctorList.launch(mContext, true);
            }
        });
        normalDocLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityDoctorList.launch(mContext, false);
            }
        });



        mBanner = headerView.findViewById(R.id.frag_index_banner);
        // The banner spans the screen minus 15dp on each side at a 30:13 ratio; for example, a
        // 1080px screen with dpToPx(15) = 45 gives a width of 990 and a height of 429.
        int width = ResourceUtils.getScreenWidth() - ResourceUtils.dpToPx(15) * 2;
        int height = (int) (width * 13f / 30f);
        mBanner.getLayoutParams().height = height;

        mBanner.setBannerStyle(0)
                .setImageLoader(new BannerImageLoader())
                .setDelayTime(2000)
                .setOnBannerListener(new OnBannerListener() {
                    @Override
                    public void OnBannerClick(int position) {
                        // Position indexes mBannerList, whose order matches the image list built
                        // in getBannerList.
                        BannerEntity bannerEntity = mBannerList.get(position);
                        ActivityShowWeb.launch(mContext, bannerEntity.getTitle(), bannerEntity.getUrl());
                    }
                });

        mAdapter = new AdapterIndexArticle(mContext, mArticleList, new OnRvItemClickListener() {
            @Override
            public void onClick(int type, int position) {
                // Only type 0 clicks on a position inside the article list open the article detail
                // page.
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

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getBannerList();
    }

    /**
     * 获取文章列表
     */
    private void getArticleList() {
        String tag = "getArticleList";
        Map<String, String> paramMap = ParamUtils.getParamMap();
        RequestManager.getDataFromServer(mContext,RequestHelper.INDEX_ARTICLE, paramMap, tag, new RequestListCallBack<ArticleList>(tag, mContext, ArticleList.class) {
            @Override
            public void onSuccessResult(List<ArticleList> bean) {
                // Clearing first keeps a repeated request from doubling the list.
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

    /**
     * 获取轮播列表
     * 参数：type－1：首页幻灯片，2:专家列表页幻灯片
     */
    private void getBannerList() {
        String tag = "getBannerList";
        Map<String, String> paramMap = ParamUtils.getParamMap();
        paramMap.put("type", "1");//type－1：首页幻灯片，2:专家列表页幻灯片
        RequestManager.getDataFromServer(mContext, RequestHelper.INDEX_BANNER, paramMap, tag, new RequestListCallBack<BannerEntity>(tag, mContext, BannerEntity.class) {
            @Override
            public void onSuccessResult(List<BannerEntity> bean) {
                mBannerList.clear();
                mBannerList.addAll(bean);
                // Image paths are collected in the same order as mBannerList, so a clicked banner
                // position maps back to its entry.
                List<String> imgList = new ArrayList<>();
                for (BannerEntity entity : bean) {
                    imgList.add(entity.getPic());
                }
                mBanner.update(imgList);
                mBanner.start();
            }

            // Failures are silent; the list stays empty and is requested again by onHiddenChanged
            // when the fragment is shown.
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
        if (mRootView != null) {
            if (!hidden) {
                // Autoplay follows visibility, and any list still empty is fetched again when the
                // fragment is shown.
                mBanner.startAutoPlay();
                if (mBannerList.size() == 0) {
                    getBannerList();
                }
                if (mArticleList.size() == 0) {
                    getArticleList();
                }
            } else {
                mBanner.stopAutoPlay();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        RequestManager.cancelTag("getBannerList");
        RequestManager.cancelTag("getArticleList");
    }

    public static class BannerImageLoader extends ImageLoader {
        @Override
        public void displayImage(Context context, Object path, ImageView imageView) {
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            ImageUtils.loadRound(RequestHelper.BASE_IP + path, imageView);
        }
    }
}
