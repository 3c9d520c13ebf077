/*
 * Shows chat entries in a RecyclerView, one row per ChatList item with avatar, name, time and a
 * one-line preview. The caller supplies the list and click listener, and the adapter keeps
 * references to both, so edits to the list appear once the caller notifies the adapter. Each
 * holder wires a single row click that reports type 0 and the row's current adapter position.
 */
package com.lanrenia.yyyt.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.bean.ChatList;
import com.lanrenia.yyyt.interfa.OnRvItemClickListener;
import com.lanrenia.yyyt.util.ImageUtils;

import java.util.List;

public class AdapterChatList extends RecyclerView.Adapter<AdapterChatList.AclHolder> {
    private Context mContext;
    private List<ChatList> mDataList;
    private OnRvItemClickListener mClickListener;

    public AdapterChatList(Context context, List<ChatList> dataList, OnRvItemClickListener clickListener) {
        mContext = context;
        mDataList = dataList;
        mClickListener = clickListener;
    }

    @NonNull
    @Override
    public AclHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AclHolder(LayoutInflater.from(mContext).inflate(R.layout.adapter_chat_list, parent, false), mClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull AclHolder holder, int position) {
        ChatList info = mDataList.get(position);
        if (info != null) {
            holder.mUserNameTv.setText(info.getName());
            holder.mChatTimeTv.setText(info.getP_time_text());
            // The preview picks a non-empty picture first, then a non-empty share, else the text.
            // For example, pic "" with share "x" shows "[医案分享]", and any non-empty pic shows
            // "[图片]" whatever share holds.
            if (TextUtils.isEmpty(info.getP_pic())) {
                if (!TextUtils.isEmpty(info.getP_share())) {
                    holder.mChatContentTv.setText("[医案分享]");
                } else {
                    holder.mChatContentTv.setText(info.getP_ctx());
                }
            } else {
                holder.mChatContentTv.setText("[图片]");
            }
            // The avatar is reloaded on every bind, so a recycled row never keeps the previous
            // entry's picture.
            ImageUtils.loadCircle(info.getFaceimg(), holder.mUserIv);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so onBindViewHolder is never asked to read from it.
        return mDataList == null ? 0 : mDataList.size();
    }

    public static class AclHolder extends RecyclerView.ViewHolder {
        private ImageView mUserIv;
        private TextView mUserNameTv;
        private TextView mChatTimeTv;
        private TextView mChatContentTv;

        public AclHolder(View itemView, final OnRvItemClickListener clickListener) {
            super(itemView);
            mUserIv = itemView.findViewById(R.id.adapter_chat_user_iv);
            mUserNameTv = itemView.findViewById(R.id.adapter_chat_user_name_tv);
            mChatContentTv = itemView.findViewById(R.id.adapter_chat_content_tv);
            mChatTimeTv = itemView.findViewById(R.id.adapter_chat_time_tv);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        // The position is read at click time rather than captured at bind, so it
                        // follows later inserts and removals. It can be RecyclerView.NO_POSITION
                        // (-1) while the row is unbound, and the listener receives that value
                        // unchanged.
                        clickListener.onClick(0, getAdapterPosition());
                    }
                }
            });
        }
    }
}
