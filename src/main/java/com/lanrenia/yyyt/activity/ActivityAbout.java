/*
 * Web screen for the about-us page: launch starts it, and loadHrefUrl gives the page address that
 * RequestHelper looks up for the about type.
 */
package com.lanrenia.yyyt.activity;

import android.content.Context;
import android.content.Intent;

import com.lanrenia.yyyt.request.RequestHelper;

/**
 * 关于我们
 * 
 *
 */
public class ActivityAbout extends BaseWebActivity{
	
	public static void launch(Context context){
		Intent toIt = new Intent(context, ActivityAbout.class);
		context.startActivity(toIt);		
	}
	
	@Override
	public String getTitleText() {
		return "关于我们";
	}

	@Override
	protected String loadHrefUrl() {
		return RequestHelper.getWebHrefByType(RequestHelper.WEB_TYPE_ABOUT);
	}

}
