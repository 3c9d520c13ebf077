/*
 * A FrameLayout that holds one TabLayout built in code, styled as fixed, full-width tabs in theme
 * colors. The listener, tab and ViewPager methods forward to that inner TabLayout, and
 * getTabLayout exposes it for anything not forwarded.
 */
package com.lanrenia.yyyt.view;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.lanrenia.yyyt.R;

/**
 * 包装 TabLayout 的标签栏，文字和指示条使用主题色
 */
public class EnhanceTabLayout extends FrameLayout {
    private TabLayout mTabLayout;

    public EnhanceTabLayout(Context context) {
        // Delegating with null attrs gives the code-created and XML-inflated paths the same tab
        // setup.
        this(context, null);
    }

    public EnhanceTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTabLayout = new TabLayout(context);
        // Fixed mode with fill gravity splits the full width equally among the tabs, with no
        // scrolling.
        mTabLayout.setTabMode(TabLayout.MODE_FIXED);
        mTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // The first argument is the unselected text color and the second is the selected one.
        mTabLayout.setTabTextColors(ContextCompat.getColor(context, R.color.color_tv_normal),
                ContextCompat.getColor(context, R.color.color_theme));
        mTabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(context, R.color.color_theme));
        // The inner TabLayout fills this wrapper in both directions.
        addView(mTabLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void addOnTabSelectedListener(TabLayout.OnTabSelectedListener listener) {
        mTabLayout.addOnTabSelectedListener(listener);
    }

    public void addTab(String title) {
        mTabLayout.addTab(mTabLayout.newTab().setText(title));
    }

    /**
     * 设置了适配器后，标签由适配器的页面标题重新生成
     */
    public void setupWithViewPager(ViewPager viewPager) {
        mTabLayout.setupWithViewPager(viewPager);
    }

    public TabLayout getTabLayout() {
        return mTabLayout;
    }
}
