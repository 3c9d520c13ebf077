/*
 * Pull-to-refresh container that wraps its first child and moves that child down as the user
 * drags. A downward drag is intercepted only while the child cannot scroll further up. The child
 * is translated by half the finger distance, capped at twice the header height. On release, the
 * layout either locks into refreshing at header height or snaps back to zero. While mIsRefreshing
 * is true all touch handling is bypassed until finishRefresh resets the translation and notifies
 * the listener.
 */
package com.lanrenia.refreshlib.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * 下拉刷新容器，包含一个内容控件（如 RecyclerView）。
 * 内容在顶部时下拉超过头部高度后松手，调用 onRefresh；刷新时头部显示进度圈，finishRefresh 后收起
 */
public class MaterialRefreshLayout extends FrameLayout {
    /**
     * Finger movement is halved, so a 100 px drag moves the content 50 px.
     */
    private static final float DRAG_RATE = 0.5f;

    private View mChildView;
    private ProgressBar mHeadPb;
    private int mHeadHeight;
    private int mTouchSlop;
    private float mDownY;
    private boolean mIsRefreshing = false;
    private MaterialRefreshListener mRefreshListener;

    public MaterialRefreshLayout(Context context) {
        this(context, null);
    }

    public MaterialRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // The 60dp header is rounded to whole pixels; with density 3 this gives 180.5, stored as
        // 180 px.
        mHeadHeight = (int) (60 * density + 0.5f);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child 0 must be the content view; if there are no children this is null, and both touch
        // handlers then pass events through.
        mChildView = getChildAt(0);
        // The progress bar is half the header height and centred in the header area; with a 180 px
        // header the bar is 90 px with a 45 px top margin.
        int pbSize = mHeadHeight / 2;
        mHeadPb = new ProgressBar(getContext());
        LayoutParams lp = new LayoutParams(pbSize, pbSize, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        lp.topMargin = (mHeadHeight - pbSize) / 2;
        mHeadPb.setVisibility(GONE);
        addView(mHeadPb, lp);
    }

    public void setMaterialRefreshListener(MaterialRefreshListener refreshListener) {
        mRefreshListener = refreshListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While refreshing, or with no content view, the gesture is never taken from the children.
        if (mIsRefreshing || mChildView == null) {
            return false;
        }
        int action = ev.getActionMasked();
        if (MotionEvent.ACTION_DOWN == action) {
            // This DOWN position is the baseline for the whole drag, because once a MOVE is
            // intercepted onTouchEvent receives the later MOVEs but not this DOWN.
            mDownY = ev.getY();
        } else if (MotionEvent.ACTION_MOVE == action) {
            // 内容已在顶部且向下拉，由本控件处理
            return ev.getY() - mDownY > mTouchSlop && !mChildView.canScrollVertically(-1);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mIsRefreshing || mChildView == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // This is reached only when no child consumed the DOWN; returning true keeps the
                // rest of the gesture in this view.
                mDownY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Dragging back above the start clamps to 0, and the result is capped at twice the
                // header; with a 180 px header, a 500 px finger drag gives 250, which is capped to
                // 360.
                float pull = Math.max(0, (ev.getY() - mDownY) * DRAG_RATE);
                setPullDistance(Math.min(pull, mHeadHeight * 2));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A release at or beyond the header height starts a refresh, for example at 200 ≥
                // 180; a shorter pull snaps back and reports false, and zero translation does
                // nothing.
                if (mChildView.getTranslationY() >= mHeadHeight) {
                    startRefresh();
                } else if (mChildView.getTranslationY() > 0) {
                    setPullDistance(0);
                    if (mRefreshListener != null) {
                        mRefreshListener.onRefreshStartOrCancel(false);
                    }
                }
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }

    /**
     * Shared by dragging, refreshing and finishing, so the progress bar is visible exactly while
     * the content is displaced.
     */
    private void setPullDistance(float distance) {
        mChildView.setTranslationY(distance);
        mHeadPb.setVisibility(distance > 0 ? VISIBLE : GONE);
    }

    private void startRefresh() {
        // The flag is set before the callbacks, so a listener that calls finishRefresh
        // synchronously still finds it true and resets.
        mIsRefreshing = true;
        setPullDistance(mHeadHeight);
        if (mRefreshListener != null) {
            mRefreshListener.onRefreshStartOrCancel(true);
            mRefreshListener.onRefresh(this);
        }
    }

    /**
     * 结束刷新，收起头部；未在刷新时不做处理
     */
    public void finishRefresh() {
        if (mIsRefreshing) {
            mIsRefreshing = false;
            setPullDistance(0);
            if (mRefreshListener != null) {
                mRefreshListener.onfinish();
            }
        }
    }
}
