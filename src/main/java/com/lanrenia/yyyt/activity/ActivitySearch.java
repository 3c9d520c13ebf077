/*
 * Search input screen that either opens a result list or hands the typed keyword back to the
 * screen that opened it. Each launch overload puts "searchType" and "searchFrom" into the intent,
 * and the list variants also put a prefilled "searchKey". initView reads these extras back and
 * fills the box. When the search button is tapped, dealOtherClick trims the text and uses
 * mSearchFrom to pick a branch: start ActivitySearchResult, or set RESULT_OK with a "searchKey"
 * extra. The screen finishes in both cases.
 */
package com.lanrenia.yyyt.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.util.ResourceUtils;
import com.lanrenia.yyyt.util.StringUtils;

/**
 * 搜索
 */

public class ActivitySearch extends BaseActivity {

    private EditText mSearchEv;
    /**
     * Default kept when the intent has no "searchFrom" extra; it decides whether the search button
     * opens a new result screen or returns a result.
     */
    private int mSearchFrom = SEARCH_FROM_NORMAL;//搜索来源
    private int mSearchType = SEARCH_TYPE_DOCTOR;

    public static final int SEARCH_TYPE_DOCTOR = 0;//搜索医生

    public static final int SEARCH_FROM_NORMAL = 0;//通用
    public static final int SEARCH_FROM_LIST = 1;//列表跳转过来的，搜索结果页点击跳转过来

    /**
     * Plain entry point with no prefilled key; started without a request code, so the search opens
     * ActivitySearchResult instead of returning anything.
     */
    public static void launch(Context context, int searchType) {
        Intent toIt = new Intent(context, ActivitySearch.class);
        toIt.putExtra("searchType", searchType);
        toIt.putExtra("searchFrom", SEARCH_FROM_NORMAL);
        context.startActivity(toIt);
    }

    /**
     * Used from a result list: the current key is prefilled and SEARCH_FROM_LIST makes the new
     * keyword come back to the caller's onActivityResult under requestCode.
     */
    public static void launch(Activity activity, String searchKey, int searchType, int requestCode) {
        Intent toIt = new Intent(activity, ActivitySearch.class);
        toIt.putExtra("searchKey", searchKey);
        toIt.putExtra("searchType", searchType);
        toIt.putExtra("searchFrom", SEARCH_FROM_LIST);
        activity.startActivityForResult(toIt, requestCode);
    }

    /**
     * Same as the Activity variant, but the result is delivered to the fragment's
     * onActivityResult.
     */
    public static void launch(Fragment fragment, String searchKey, int searchType, int requestCode) {
        Intent toIt = new Intent(fragment.getContext(), ActivitySearch.class);
        toIt.putExtra("searchKey", searchKey);
        toIt.putExtra("searchType", searchType);
        toIt.putExtra("searchFrom", SEARCH_FROM_LIST);
        fragment.startActivityForResult(toIt, requestCode);
    }

    @Override
    public int getContentLay() {
        return R.layout.activity_search;
    }

    @Override
    public String getTitleText() {
        return null;
    }

    @Override
    public String getRightText() {
        return null;
    }

    @Override
    public void initView() {
        String searchKey = getIntent().getStringExtra("searchKey");
        // The current field values act as defaults when an extra is absent.
        mSearchType = getIntent().getIntExtra("searchType", mSearchType);
        mSearchFrom = getIntent().getIntExtra("searchFrom", mSearchFrom);

        mSearchEv = findViewById(R.id.acti_search_search_ev);
        View searchTv = findViewById(R.id.acti_search_search_tv);
        searchTv.setOnClickListener(this);

        // searchKey is null on the plain launch path, which puts no "searchKey" extra.
        mSearchEv.setText(StringUtils.convertNull(searchKey));
        // Puts the caret after the prefilled text so the user can keep typing.
        mSearchEv.setSelection(mSearchEv.getText().length());
    }

    @Override
    public void dealOtherClick(View v) {
        if (R.id.acti_search_search_tv == v.getId()) {
            String searchKey = mSearchEv.getText().toString().trim();
            // The trimmed keyword may be an empty string; it is passed on unchanged in both
            // branches.
            if (mSearchFrom == SEARCH_FROM_NORMAL) {
                ActivitySearchResult.launch(mContext, searchKey, mSearchType);
            } else {
                Intent toIt = new Intent();
                toIt.putExtra("searchKey", searchKey);
                setResult(Activity.RESULT_OK, toIt);
            }
            // Runs in both branches; in the list case the caller only receives the result after
            // this finish.
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ResourceUtils.hiddenSoft(mSearchEv);
    }
}
