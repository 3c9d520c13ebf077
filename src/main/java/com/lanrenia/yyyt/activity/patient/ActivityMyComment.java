/*
 * Screen that only hosts one FragmentOrderList, created with ORDER_STATE_FINISH, in the
 * acti_my_comment_main_lay container; listing and commenting are done by that fragment.
 */
package com.lanrenia.yyyt.activity.patient;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.activity.BaseActivity;
import com.lanrenia.yyyt.fragment.FragmentOrderList;

/**
 * 我的评价：已签收的订单，可在列表中评价
 */
public class ActivityMyComment extends BaseActivity {

    public static void launch(Context context) {
        Intent toIt = new Intent(context, ActivityMyComment.class);
        context.startActivity(toIt);
    }

    @Override
    public int getContentLay() {
        return R.layout.activity_my_comment;
    }

    @Override
    public String getTitleText() {
        return "我的评价";
    }

    @Override
    public String getRightText() {
        return null;
    }

    @Override
    public void initView() {
        // replace rather than add, so the container never holds more than this one list fragment.
        FragmentOrderList orderFrag = FragmentOrderList.getInstance(FragmentOrderList.ORDER_STATE_FINISH);
        getSupportFragmentManager().beginTransaction().replace(
                R.id.acti_my_comment_main_lay, orderFrag).commit();
    }

    @Override
    public void dealOtherClick(View v) {

    }
}
