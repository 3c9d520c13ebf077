/*
 * Builds an order screen with four tabs, each backed by a FragmentOrderList for one order state,
 * paged through a ViewPager. Two Bundle arguments set how it looks and where it opens: isFromMain
 * adds status-bar padding and hides the back arrow when the fragment sits in the main tabs, and
 * curIndex picks the initial page. Tab titles and page fragments are kept in two parallel lists
 * indexed by position, so their order must match.
 */
package com.lanrenia.yyyt.fragment.tab;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;

import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.fragment.BaseFragment;
import com.lanrenia.yyyt.fragment.FragmentOrderList;
import com.lanrenia.yyyt.util.ResourceUtils;
import com.lanrenia.yyyt.util.ViewUtils;
import com.lanrenia.yyyt.view.EnhanceTabLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * @des 订单
 */
public class FragmentOrder extends BaseFragment {


    /**
     * Used from the main screen: status-bar padding on, back arrow hidden, first tab selected.
     */
    public static FragmentOrder getInstance() {
        return getInstance(true, 0);
    }

    /**
     * The keys written here must match those read in initView; a state of 2, for example, opens on
     * the 配送中 page.
     */
    public static FragmentOrder getInstance(boolean isMain, int state) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("isFromMain", isMain);
        bundle.putInt("curIndex", state);
        FragmentOrder frag = new FragmentOrder();
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_order;
    }

    @Override
    protected void initView(View view) {
        boolean isFromMain = true;
        int curIndex = 0;
        // Without arguments the defaults apply, so the fragment behaves as the main-tab version on
        // the first page.
        if (getArguments() != null) {
            isFromMain = getArguments().getBoolean("isFromMain", true);
            curIndex = getArguments().getInt("curIndex", 0);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isFromMain) {
            View statusView = view.findViewById(R.id.frag_order_status_view);
            statusView.getLayoutParams().height = ResourceUtils.getStatusBarHeight();
        }
        View backIv = view.findViewById(R.id.title_bar_back_iv);
        // The back arrow shows only when the screen was opened outside the main tabs, where there
        // is a previous screen to return to.
        ViewUtils.setViewVisible(backIv, !isFromMain);
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards against a tap arriving after the fragment has lost its activity.
                if (mActivity != null) {
                    mActivity.onBackPressed();
                }
            }
        });
        final ViewPager mViewPager = view.findViewById(R.id.frag_order_vp);
        EnhanceTabLayout mEnhanceTabLayout = view.findViewById(R.id.enhance_tab_layout);
        mEnhanceTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.e("log", "onTabSelected");
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // Title order must line up with the fragment order below: 全部 with ALL, 待支付 with PAY, 配送中
        // with TRANS, 已签收 with FINISH.
        List<String> sTitle = new ArrayList<>();
        sTitle.add("全部");
        sTitle.add("待支付");
        sTitle.add("配送中");
        sTitle.add("已签收");
        for (int i = 0; i < sTitle.size(); i++) {
            mEnhanceTabLayout.addTab(sTitle.get(i));
        }
        mEnhanceTabLayout.setupWithViewPager(mViewPager);
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(FragmentOrderList.getInstance(FragmentOrderList.ORDER_STATE_ALL));
        fragments.add(FragmentOrderList.getInstance(FragmentOrderList.ORDER_STATE_PAY));
        fragments.add(FragmentOrderList.getInstance(FragmentOrderList.ORDER_STATE_TRANS));
        fragments.add(FragmentOrderList.getInstance(FragmentOrderList.ORDER_STATE_FINISH));
        // The child fragment manager makes the page fragments owned by this fragment rather than
        // by the activity.
        MyAdapter adapter = new MyAdapter(getChildFragmentManager(), fragments, sTitle);
        mViewPager.setAdapter(adapter);
        // Keeps the tab selection in step when the user swipes between pages.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mEnhanceTabLayout.getTabLayout()));
        mEnhanceTabLayout.setupWithViewPager(mViewPager);
        // ViewPager clamps out-of-range indexes, so a curIndex of 7 lands on the last page and -1
        // on the first.
        mViewPager.setCurrentItem(curIndex);
    }


    /**
     * Defers entirely to the superclass; the tab adds no work on visibility changes.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Serves prebuilt page instances; FragmentPagerAdapter only calls getItem for a position whose
     * fragment is not already held by the manager.
     */
    private static class MyAdapter extends FragmentPagerAdapter {

        private List<Fragment> mFragmentList;
        private List<String> titleList;

        public MyAdapter(FragmentManager fm, List<Fragment> mFragmentList, List<String> titleList) {
            super(fm);
            this.titleList = titleList;
            this.mFragmentList = mFragmentList;
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            // Reads the parallel title list by position, so it must hold at least as many entries
            // as the fragment list that getCount reports.
            return titleList.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
