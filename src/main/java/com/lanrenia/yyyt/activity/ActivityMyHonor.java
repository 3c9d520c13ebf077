/*
 * Web page screen titled 我的荣誉, whose address comes from RequestHelper for the honor page type;
 * launch opens it from any Context.
 */
package com.lanrenia.yyyt.activity;

import android.content.Context;
import android.content.Intent;

import com.lanrenia.yyyt.request.RequestHelper;

/**
 * 我的荣誉
 */
public class ActivityMyHonor extends BaseWebActivity {

    public static void launch(Context context) {
        Intent toIt = new Intent(context, ActivityMyHonor.class);
        context.startActivity(toIt);
    }

    @Override
    public String getTitleText() {
        return "我的荣誉";
    }

    @Override
    protected String loadHrefUrl() {
        return RequestHelper.getWebHrefByType(RequestHelper.WEB_TYPE_HONOR);
    }

}
