/*
 * Hosts a FragmentOrder in acti_order_list_main_lay and opens it at the index passed to launch;
 * this activity only creates and attaches it.
 */
package com.lanrenia.yyyt.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.fragment.tab.FragmentOrder;

public class ActivityOrderList extends BaseActivity {


    /**
     * Opens the screen at index 0.
     */
    public static void launch(Context context){
       launch(context, 0);
    }

    public static void launch(Context context, int index){
        Intent toIt = new Intent(context, ActivityOrderList.class);
        toIt.putExtra("curIndex", index);
        context.startActivity(toIt);
    }

    @Override
    public int getContentLay() {
        return R.layout.activity_order_list;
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
        // Falls back to 0 when the extra is missing, matching the one-argument launch.
        int index = getIntent().getIntExtra("curIndex", 0);

        FragmentOrder orderFrag = FragmentOrder.getInstance(false, index);

        getSupportFragmentManager().beginTransaction().replace(
                R.id.acti_order_list_main_lay, orderFrag).commit();

    }

    @Override
    public void dealOtherClick(View v) {

    }
}
