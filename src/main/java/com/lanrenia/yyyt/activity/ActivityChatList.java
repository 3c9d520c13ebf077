/*
 * Hosts a FragmentChat inside this activity's container and gives that fragment the first chance
 * to handle the back button.
 */
package com.lanrenia.yyyt.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.fragment.tab.FragmentChat;

/**
 * 聊天列表
 *
 */
public class ActivityChatList extends BaseActivity {

    private FragmentChat chatFrag;

    public static void launch(Context context) {
        Intent toIt = new Intent(context, ActivityChatList.class);
        context.startActivity(toIt);
    }

    @Override
    public int getContentLay() {
        return R.layout.activity_chat_list;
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
        // getInstance receives false; replace puts the fragment into the container in place of
        // whatever it held.
        chatFrag = FragmentChat.getInstance(false);
        getSupportFragmentManager().beginTransaction().replace(R.id.acti_chat_list_main_lay, chatFrag).commit();
    }


    @Override
    public void dealOtherClick(View v) {

    }

    @Override
    public void onBackPressed() {
        // When the fragment's dotCanBack returns true, the press is consumed and the activity
        // stays open. The null check covers a press before initView has created the fragment.
        if (null != chatFrag) {
            if (chatFrag.dotCanBack()) {
                return;
            }
        }
        super.onBackPressed();
    }
}
