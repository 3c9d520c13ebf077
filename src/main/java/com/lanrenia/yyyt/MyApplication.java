/*
 * Holds process-wide state: the Application instance, set in onCreate, and one shared province
 * list. onCreate also resets the user-check and version-check flags, so each launch checks them
 * once.
 */
package com.lanrenia.yyyt;

import android.app.Application;

import com.lanrenia.yyyt.bean.ProvinceBean;
import com.lanrenia.yyyt.util.SharePreUtils;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {
	private static Application mApplication;

	public static String WX_APP_ID = "YOUR_WX_APP_ID";

	/**
	 * 整个app执行过程中返回;如果要请求，则需要调用addProvinceList 重置
	 */
	private static List<ProvinceBean> mAllProvinceList = new ArrayList<>();

	/**
	 * Returns null until onCreate has run.
	 */
	public static Application getInstance() {
		return mApplication;
	}

	public static List<ProvinceBean> getProvinceList() {
		return mAllProvinceList;
	}

	public static void addProvinceList(List<ProvinceBean> provinceList) {
		// Clears and refills the same list, so callers already holding the list from
		// getProvinceList see the new contents.
		mAllProvinceList.clear();
		mAllProvinceList.addAll(provinceList);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mApplication = this;
		// 设置用户信息每次打开只验证一次
		SharePreUtils.changeUserCheckState(false);
		// 每次只请求一次版本信息
		SharePreUtils.changeVersionCheckState(false);
	}

}
