package com.lanrenia.refreshlib.refresh;

public interface MaterialHeadListener {
	/**
	 * 拉动时调用
	 * @param materialRefreshLayout
	 * @param fraction  下拉距离/ 刷新距离  __ 大于1表示可以释放刷新  此值可能 大于1   
	 */
    public void onPull(MaterialRefreshLayout materialRefreshLayout,
                       float fraction);

    /**
     * 开始动画前此方法回调
     * @param materialRefreshLayout
     */
    public void onBegin(MaterialRefreshLayout materialRefreshLayout);

    /**
     * 释放回调
     * @param materialRefreshLayout
     * @param fraction 此值可能 大于1
     */
    public void onRelease(MaterialRefreshLayout materialRefreshLayout,
                          float fraction);

    /**
     * 刷新动画结束回调
     * @param materialRefreshLayout
     */
    public void onRefreshing(MaterialRefreshLayout materialRefreshLayout);

    /**
     * 刷新全过程结束回调
     * @param materialRefreshLayout
     */
    public void onComplete(MaterialRefreshLayout materialRefreshLayout);
}
