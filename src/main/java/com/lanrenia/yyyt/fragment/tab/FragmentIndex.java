/*
 * Builds the home tab: an image banner sized to the screen width and a grid of nine shortcut tiles
 * that open other screens. The banner list loads after the activity is created, and again when the
 * tab is shown if the list is still empty. A banner click reads the entry at the same index in
 * mBannerList, which is filled in step with the image paths given to the banner. The badge on the
 * seventh tile comes from a separate count request made on every resume and every show, and
 * reaches AdapterIndexOptions through changeCount. Showing and hiding the tab starts and stops
 * banner autoplay.
 */
package com.lanrenia.yyyt.fragment.tab;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;
import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.activity.ActivityChatList;
import com.lanrenia.yyyt.activity.ActivityDoctorIndexNew;
import com.lanrenia.yyyt.activity.ActivityMedicalRecordEdit;
import com.lanrenia.yyyt.activity.ActivityMyHonor;
import com.lanrenia.yyyt.activity.ActivityMyWalletNew;
import com.lanrenia.yyyt.activity.ActivityPrescriptionList;
import com.lanrenia.yyyt.activity.ActivityShowWeb;
import com.lanrenia.yyyt.activity.ActivitySubscribeList;
import com.lanrenia.yyyt.activity.ActivityZuozhen;
import com.lanrenia.yyyt.bean.BannerEntity;
import com.lanrenia.yyyt.fragment.BaseFragment;
import com.lanrenia.yyyt.interfa.OnRvItemClickListener;
import com.lanrenia.yyyt.request.ParamUtils;
import com.lanrenia.yyyt.request.RequestHelper;
import com.lanrenia.yyyt.request.RequestListCallBack;
import com.lanrenia.yyyt.request.RequestManager;
import com.lanrenia.yyyt.request.RequestObjectCallBack;
import com.lanrenia.yyyt.util.DialogUtils;
import com.lanrenia.yyyt.util.ImageUtils;
import com.lanrenia.yyyt.util.ResourceUtils;
import com.lanrenia.yyyt.util.SharePreUtils;
import com.lanrenia.yyyt.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 首页
 *
 */
public class FragmentIndex extends BaseFragment {

    private Banner mBanner;
    private AdapterIndexOptions mOptionsAdapter;

    /**
     * Kept in the same order as the image list passed to the banner, so a click position indexes
     * the matching title and URL.
     */
    private List<BannerEntity> mBannerList = new ArrayList<>();

    public static FragmentIndex getInstance(){
        FragmentIndex frag = new FragmentIndex();
        return frag;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_index;
    }

    @Override
    protected void initView(View view) {
        // The status-bar spacer is resized only from Lollipop on. Below that, its layout height is
        // left as declared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            View statusView = view.findViewById(R.id.frag_index_status_view);
            statusView.getLayoutParams().height = ResourceUtils.getStatusBarHeight();
        }
        mBanner = view.findViewById(R.id.frag_index_banner);
        // The banner keeps a 30:13 width-to-height ratio, using the width left after 15dp margins
        // on each side. Example: a 1080px screen at 3x density gives a width of 1080 - 90 = 990
        // and a height of 990 * 13 / 30 = 429.
        int width = ResourceUtils.getScreenWidth() - ResourceUtils.dpToPx(15) * 2;
        int height = (int) (width * 13.0f / 30.0f);
        mBanner.getLayoutParams().height = height;

        //设置banner样式
        mBanner.setBannerStyle(0)
                //设置图片加载器
                .setImageLoader(new BannerImageLoader())
                //设置轮播时间
                .setDelayTime(2000)
                .setOnBannerListener(new OnBannerListener() {
                    @Override
                    public void OnBannerClick(int position) {
                        BannerEntity bannerEntity = mBannerList.get(position);
                        ActivityShowWeb.launch(mContext, bannerEntity.getTitle(), bannerEntity.getUrl());
                    }
                });
        GridView optionsGv = view.findViewById(R.id.frag_index_options_gv);
        mOptionsAdapter = new AdapterIndexOptions(mContext, new OnRvItemClickListener() {
            @Override
            public void onClick(int type, int position) {
                // Users without authorised access get the tips dialog for every tile except
                // position 7, the encyclopedia web page, which stays open to them.
                if (SharePreUtils.isUserNotAuthAccess() && position != 7){
                    DialogUtils.showAutherTipsDialog(mContext);
                    return;
                }
                // Cases follow the order of titleList and iconList in AdapterIndexOptions.
                // Reordering those arrays also requires reordering these cases.
                switch (position){
                    case 0:
                        // 我的医馆 会返回一个 本用户的医馆页面
                        ActivityDoctorIndexNew.launch(mContext,SharePreUtils.getUserId());
                        break;
                    case 1:
                        ActivityMedicalRecordEdit.launch(mContext);
                        break;
                    case 2:
                        ActivityMyWalletNew.launch(mContext);
                        break;
                    case 3:
                        ActivityChatList.launch(mContext);
                        break;
                    case 4:
                        ActivityPrescriptionList.launch(mContext);
                        break;
                    case 5:
                        ActivityZuozhen.launch(mContext);
                        break;
                    case 6:
                        ActivitySubscribeList.launch(mContext);
                        break;
                    case 7:
                        // Opens a web page whose address RequestHelper builds for the encyclopedia
                        // type, with the title 百科.
                        ActivityShowWeb.launch(mContext,"百科",RequestHelper.getWebHrefByType(RequestHelper.WEB_TYPE_BAIKE));
                        break;
                    case 8:
                        ActivityMyHonor.launch(mContext);
                        break;
                }
            }
        });
        optionsGv.setAdapter(mOptionsAdapter);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loaded here rather than in initView. onHiddenChanged retries only if this load left the
        // list empty.
        getBannerList();
    }

    /**
     * 获取Banner数据
     */
    private void getBannerList(){
        String tag = "getBannerList";
        Map<String,String> paramMap = ParamUtils.getParamMap();
        // Sends type 1 to the banner endpoint.
        paramMap.put("type","1");
        RequestManager.getDataFromServer(mContext, RequestHelper.INDEX_BANNER,
                paramMap,tag,new RequestListCallBack<BannerEntity>(tag,mContext,BannerEntity.class) {
                    @Override
                    public void onSuccessResult(List<BannerEntity> bean) {
                        // The entity list is replaced before the banner is updated, so click
                        // positions index the new entries.
                        mBannerList.clear();
                        mBannerList.addAll(bean);
                        List<String> imgList = new ArrayList<>();
                        for (BannerEntity entity:bean){
                            imgList.add(entity.getPic());
                        }
                        // The banner gets only the image paths. BannerImageLoader adds the server
                        // prefix when each one is drawn.
                        mBanner.update(imgList);
                        mBanner.start();
                    }

                    // On error the banner stays empty. The next time the tab is shown it retries,
                    // because mBannerList is still empty.
                    @Override
                    public void onErrorResult(String msg) {
                        
                    }

                    @Override
                    public void onFail(Exception e) {
                        
                    }
                });
    }

    /**
     * 获取抄方数量
     */
    private void getChaofangCount(){
        String tag = "getChaofangCount";
        // Cancels the previous count request, since onResume and onHiddenChanged can fire one
        // after the other.
        RequestManager.cancelTag(tag);//取消之前的请求
        Map<String,String> paramMap = ParamUtils.getParamMap();
        paramMap.put("uid",SharePreUtils.getUserId());
        RequestManager.getDataFromServer(mContext, RequestHelper.CHAOFANG_ORDER_COUNT,
                paramMap,tag,new RequestObjectCallBack<String>(tag,mContext,
                String.class) {
            @Override
            public void onSuccessResult(String bean) {
                // Checks for the adapter, which is only set once initView has run.
                if (mOptionsAdapter != null){
                    // The server string is turned into a number, which becomes the badge count on
                    // tile 6.
                    mOptionsAdapter.changeCount(StringUtils.convertString2Count(bean));
                }
            }

            @Override
            public void onErrorResult(String msg) {
                
            }

            @Override
            public void onFail(Exception e) {
                
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Skips everything until the root view exists, because mBanner is set in initView.
        if (mRootView != null){
            if (!hidden){
                mBanner.startAutoPlay();
                if (mBannerList.size() == 0){
                    getBannerList();
                }
                // The count is fetched on every show, and the banner list only when it is still
                // empty.
                getChaofangCount();
            }else{
                mBanner.stopAutoPlay();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mRootView != null){
            // Together with onHiddenChanged, this means both returning from another activity and
            // switching back to this tab refresh the badge.
            getChaofangCount();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels both tagged requests so their callbacks do not run after destruction.
        RequestManager.cancelTag("getBannerList");
        RequestManager.cancelTag("getChaofangCount");
    }

    /**
     * Stretches each image to fill the view. Each path is prefixed with RequestHelper.BASE_IP, so
     * the banner's image list holds the paths from BannerEntity.getPic as they arrive.
     */
    public static class BannerImageLoader extends ImageLoader {
        @Override
        public void displayImage(Context context, Object path, ImageView imageView) {
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            ImageUtils.loadRound(RequestHelper.BASE_IP + path, imageView);
        }
    }

    /**
     * Adapter for nine fixed tiles. titleList and iconList must keep the same length and order,
     * because getView indexes both by position.
     */
    public static class AdapterIndexOptions extends BaseAdapter {
        private String[] titleList = {"我的医馆", "电子处方", "我的钱包", "我的患者", "常用处方","坐诊信息","抄方申请","中医百科","我的荣誉"};
        private int[] iconList = {R.drawable.ic_index_op_wdyg, R.drawable.ic_index_op_dzcf, R.drawable
                .ic_index_op_wdqb, R.drawable.ic_index_op_wdhz, R.drawable.ic_index_op_cycf, R
                .drawable.ic_index_op_zzxx, R.drawable.ic_index_op_cfsq, R.drawable.ic_index_op_zybk, R.drawable.ic_index_op_wdry};
        /**
         * Count for the badge on position 6. A value of 0 or less keeps the badge hidden.
         */
        private int mCurCount = 0;
        private Context mContext;
        private OnRvItemClickListener mClickListener;

        public AdapterIndexOptions(Context context, OnRvItemClickListener listener) {
            this.mContext = context;
            this.mClickListener = listener;
        }

        /**
         * notifyDataSetChanged makes the grid rebind every tile, so the badge text and visibility
         * pick up the new value.
         */
        public void changeCount(int count){
            mCurCount = count;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return titleList.length;
        }

        @Override
        public Object getItem(int position) {
            return titleList[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            AioHolder holder;
            // Inflates and caches the child views only for a new cell. Recycled cells reuse the
            // holder stored in the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_index_options,
                        parent, false);
                holder = new AioHolder();
                holder.mIconIv = convertView.findViewById(R.id
                        .adapter_index_options_iv);
                holder.mNameTv = convertView.findViewById(R.id
                        .adapter_index_options_tv);
                holder.mTipsTv = convertView.findViewById(R.id
                        .adapter_index_options_tips_tv);
                convertView.setTag(holder);
            } else {
                holder = (AioHolder) convertView.getTag();
            }
            // Every tile gets the count text, but only position 6 with a count above zero shows
            // it. Visibility is set on each bind because cells are recycled.
            holder.mTipsTv.setText(mCurCount + "");
            holder.mTipsTv.setVisibility(position == 6 && mCurCount > 0 ? View.VISIBLE : View.GONE);
            holder.mNameTv.setText(titleList[position]);
            holder.mIconIv.setImageDrawable(mContext.getResources().getDrawable(iconList[position]));
            // A new listener is set on every bind so a recycled cell reports its current position,
            // always with type 0.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mClickListener != null) {
                        mClickListener.onClick(0, position);
                    }
                }
            });
            return convertView;
        }

        private static class AioHolder {
            private ImageView mIconIv;
            private TextView mNameTv;
            private TextView mTipsTv;
        }
    }

}
