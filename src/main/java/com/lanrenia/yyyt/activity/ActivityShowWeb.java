/*
 * Web page screen whose title and URL come from the "title" and "url" extras that launch writes;
 * the two overrides read them back for BaseWebActivity.
 */
package com.lanrenia.yyyt.activity;

import android.content.Context;
import android.content.Intent;

/**
 * 显示网页，标题和地址由启动参数给出
 */
public class ActivityShowWeb extends BaseWebActivity {

    public static void launch(Context context, String title, String url) {
        Intent toIt = new Intent(context, ActivityShowWeb.class);
        toIt.putExtra("title", title);
        toIt.putExtra("url", url);
        context.startActivity(toIt);
    }

    @Override
    public String getTitleText() {
        // Returns null if the activity was started without this extra.
        return getIntent().getStringExtra("title");
    }

    @Override
    protected String loadHrefUrl() {
        return getIntent().getStringExtra("url");
    }
}
