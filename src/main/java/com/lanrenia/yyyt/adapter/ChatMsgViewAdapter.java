/*
 * Chat list adapter that shows each message on the right or the left. The side depends on the
 * sender code p_who and on whether the current user is a doctor. Each row layout contains both
 * sides; binding hides one side and fills the other with the time, avatar and either a picture or
 * text. Tapping a picture opens it in MultiImgShowActivity.
 */
package com.lanrenia.yyyt.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.activity.MultiImgShowActivity;
import com.lanrenia.yyyt.bean.ChatContent;
import com.lanrenia.yyyt.util.ImageUtils;
import com.lanrenia.yyyt.util.SharePreUtils;
import com.lanrenia.yyyt.util.ViewUtils;

import java.util.List;

/**
 * 聊天消息：自己发的在右侧，对方发的在左侧。p_who 为 "1" 是患者发的，"2" 是医生发的
 */
public class ChatMsgViewAdapter extends BaseAdapter {
    private Activity mActivity;
    private List<ChatContent> mDataList;
    /**
     * Read once in the constructor; a role change needs a new adapter.
     */
    private boolean mIsDoctor;

    public ChatMsgViewAdapter(Activity activity, List<ChatContent> dataList) {
        mActivity = activity;
        mDataList = dataList;
        mIsDoctor = SharePreUtils.isUserDoctor();
    }

    @Override
    public int getCount() {
        return mDataList == null ? 0 : mDataList.size();
    }

    @Override
    public Object getItem(int position) {
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        CmvHolder holder;
        if (view == null) {
            view = LayoutInflater.from(mActivity).inflate(R.layout.adapter_chat_msg, viewGroup, false);

            holder = new CmvHolder();
            holder.mTimeTv = view.findViewById(R.id.adapter_chat_msg_time_tv);
            holder.mLeftLay = view.findViewById(R.id.adapter_chat_msg_left_lay);
            holder.mLeftHeadIv = view.findViewById(R.id.adapter_chat_msg_left_head_iv);
            holder.mLeftContentTv = view.findViewById(R.id.adapter_chat_msg_left_content_tv);
            holder.mLeftPicIv = view.findViewById(R.id.adapter_chat_msg_left_pic_iv);
            holder.mRightLay = view.findViewById(R.id.adapter_chat_msg_right_lay);
            holder.mRightHeadIv = view.findViewById(R.id.adapter_chat_msg_right_head_iv);
            holder.mRightContentTv = view.findViewById(R.id.adapter_chat_msg_right_content_tv);
            holder.mRightPicIv = view.findViewById(R.id.adapter_chat_msg_right_pic_iv);

            view.setTag(holder);
        } else {
            holder = (CmvHolder) view.getTag();
        }

        ChatContent info = mDataList.get(position);
        if (info != null) {
            String who = info.getP_who();
            // 当前用户自己发的消息显示在右侧
            boolean isMine = mIsDoctor ? "2".equals(who) : "1".equals(who);
            ViewUtils.setViewVisible(holder.mLeftLay, !isMine);
            ViewUtils.setViewVisible(holder.mRightLay, isMine);
            ImageView headIv = isMine ? holder.mRightHeadIv : holder.mLeftHeadIv;
            TextView contentTv = isMine ? holder.mRightContentTv : holder.mLeftContentTv;
            ImageView picIv = isMine ? holder.mRightPicIv : holder.mLeftPicIv;

            holder.mTimeTv.setText(info.getP_time_text());
            // The avatar follows the sender, not the side: "1" uses the patient image, and any
            // other code uses the doctor image.
            ImageUtils.loadUser("1".equals(who) ? info.getP_img() : info.getD_img(), headIv);

            final String pic = info.getP_pic();
            // A null or empty p_pic means a text message; a picture message hides the text view.
            boolean isPic = !TextUtils.isEmpty(pic);
            ViewUtils.setViewVisible(picIv, isPic);
            ViewUtils.setViewVisible(contentTv, !isPic);
            if (isPic) {
                ImageUtils.loadRound(pic, picIv);
                // The listener is set again on every bind, so a recycled row opens the picture of
                // its current message.
                picIv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MultiImgShowActivity.launch(mActivity, ImageUtils.convertImageUrl(pic));
                    }
                });
            } else {
                // A message with a non-empty p_share shows a fixed label instead of its text.
                contentTv.setText(TextUtils.isEmpty(info.getP_share()) ? info.getP_ctx() : "[医案分享]");
            }
        }

        return view;
    }

    /**
     * Holds both sides' views per row, so findViewById runs only when a row is inflated.
     */
    private static class CmvHolder {
        private TextView mTimeTv;
        private View mLeftLay;
        private ImageView mLeftHeadIv;
        private TextView mLeftContentTv;
        private ImageView mLeftPicIv;
        private View mRightLay;
        private ImageView mRightHeadIv;
        private TextView mRightContentTv;
        private ImageView mRightPicIv;
    }
}
