/*
 * Shows a doctor list with two tabs, a normal list and a focus list, each a FragmentDoctorList,
 * plus a search entry. launch passes which tab opens first. initView marks that tab's underline
 * and puts both fragments into one container, showing only the chosen one. dealOtherClick maps tab
 * clicks to changeOptionsType, which swaps the underlines and hands off to changeFragmentShow to
 * swap the visible fragment.
 */
package com.lanrenia.yyyt.activity.patient;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.activity.ActivitySearch;
import com.lanrenia.yyyt.activity.BaseActivity;
import com.lanrenia.yyyt.fragment.patitent.FragmentDoctorList;

public class ActivityDoctorList extends BaseActivity {


    /**
     * Tab ids held in mCurType and used as switch keys in both switching methods.
     */
    private static final int OP_TYPE_NORMAL = 0;
    private static final int OP_TYPE_FOCUS = 1;

    private FragmentDoctorList mNormalDocFrag;
    private FragmentDoctorList mFocusDocFrag;
    private View mNavNormalDv;
    /**
     * Compared in changeOptionsType so that tapping the tab already shown does nothing.
     */
    private int mCurType = OP_TYPE_NORMAL;
    private View mNavFocusDv;

    public static void launch(Context context,boolean isFocus){
        Intent toIt = new Intent(context,ActivityDoctorList.class);
        toIt.putExtra("isFocus",isFocus);
        context.startActivity(toIt);
    }

    @Override
    public int getContentLay() {
        return R.layout.activity_doctor_list;
    }

    @Override
    public String getTitleText() {
        return "我的医生";
    }

    @Override
    public String getRightText() {
        return null;
    }

    @Override
    public void initView() {
        // Falls back to the normal tab when the extra is absent.
        boolean isFocus = getIntent().getBooleanExtra("isFocus", false);
        View searchTv = findViewById(R.id.acti_doctor_search_tv);
        searchTv.setOnClickListener(this);
        View navNormalLay = findViewById(R.id.acti_doctor_list_nav_doc_lay);
        mNavNormalDv = findViewById(R.id.acti_doctor_list_nav_doc_dv);
        View navFocusLay = findViewById(R.id.acti_doctor_list_nav_focus_lay);
        mNavFocusDv = findViewById(R.id.acti_doctor_list_nav_focus_dv);
        navFocusLay.setOnClickListener(this);
        navNormalLay.setOnClickListener(this);
        // Both fragments are added once and then switched with show and hide instead of replace.
        // Each tab therefore keeps its state while the other is on screen. Only the first is
        // added by replace, which drops the copies a recreated screen has restored.
        mNormalDocFrag = FragmentDoctorList.getInstance(false);
        mFocusDocFrag = FragmentDoctorList.getInstance(true);
        mCurType = isFocus?OP_TYPE_FOCUS:OP_TYPE_NORMAL;
        // At start the unselected underline is GONE. After the first switch, an unselected
        // underline is INVISIBLE instead and keeps its space.
        mNavNormalDv.setVisibility(isFocus?View.GONE:View.VISIBLE);
        mNavFocusDv.setVisibility(isFocus?View.VISIBLE:View.GONE);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.acti_doctor_list_content_lay, mNormalDocFrag)
                .add(R.id.acti_doctor_list_content_lay, mFocusDocFrag)
                .show(isFocus?mFocusDocFrag:mNormalDocFrag)
                .hide(isFocus?mNormalDocFrag:mFocusDocFrag)
                .commit();
    }

    @Override
    public void dealOtherClick(View v) {
        // The search view opens the doctor search. Ids other than the three handled are ignored.
        int vId = v.getId();
        if(R.id.acti_doctor_list_nav_doc_lay == vId){
            changeOptionsType(OP_TYPE_NORMAL);
        }else if(R.id.acti_doctor_list_nav_focus_lay == vId){
            changeOptionsType(OP_TYPE_FOCUS);
        }else if(R.id.acti_doctor_search_tv == vId){
            ActivitySearch.launch(mContext,ActivitySearch.SEARCH_TYPE_DOCTOR);
        }
    }

    /**
     * Hides the old underline before showing the new one, then swaps fragments. A repeat click on
     * the current tab skips all of it.
     */
    private void changeOptionsType(int type){
        if(mCurType != type){
            switch (mCurType){
                case OP_TYPE_NORMAL:
                    mNavNormalDv.setVisibility(View.INVISIBLE);
                    break;
                case OP_TYPE_FOCUS:
                    mNavFocusDv.setVisibility(View.INVISIBLE);
                    break;
            }
            switch (type){
                case OP_TYPE_NORMAL:
                    mNavNormalDv.setVisibility(View.VISIBLE);
                    break;
                case OP_TYPE_FOCUS:
                    mNavFocusDv.setVisibility(View.VISIBLE);
                    break;
            }
            changeFragmentShow(type);
        }
    }

    private void changeFragmentShow(int type){
        // mCurType is updated before the transaction. Each branch shows one of the two fragments
        // added in initView and hides the other. An unknown type changes mCurType but commits
        // nothing.
        mCurType = type;
        switch (type) {
            case OP_TYPE_NORMAL:
                getSupportFragmentManager().beginTransaction()
                        .show(mNormalDocFrag)
                        .hide(mFocusDocFrag)
                        .commit();
                break;
            case OP_TYPE_FOCUS:
                getSupportFragmentManager().beginTransaction()
                        .show(mFocusDocFrag)
                        .hide(mNormalDocFrag)
                        .commit();
                break;
        }
    }

}
