package com.lanrenia.refreshlib.refresh;

/**
 * 用户实现的逻辑
 * 
 */
public abstract class MaterialRefreshListener {

    /**
     * 触发刷新时候的操作
     * @param materialRefreshLayout
     */
    public abstract void onRefresh(final MaterialRefreshLayout materialRefreshLayout);

    /**
     * 上拉加载
     * @param materialRefreshLayout
     */
    public void onRefreshLoadMore(final MaterialRefreshLayout materialRefreshLayout) {
    }

    /**
     * 刷新/或返回, 判断动画开始/ 刷新全过程完成 true:刷新开始
     * @param isPullDown
     */
    public void onRefreshStartOrCancel(boolean isPullDown) {
    }
    /**
     * 刷新全过程完全完成
     */
    public void onfinish(){
    	
    }
}
