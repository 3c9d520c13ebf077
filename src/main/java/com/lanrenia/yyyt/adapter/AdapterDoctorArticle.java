/*
 * Lists a doctor's articles in a RecyclerView with title, time, body text, view count and share
 * count. Each bind copies the strings from the ArticleList entry into the holder's five text
 * views. Count texts get a fixed suffix. The holder reports every row click to the listener as
 * type 0 with the clicked adapter position.
 */
package com.lanrenia.yyyt.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.bean.ArticleList;
import com.lanrenia.yyyt.interfa.OnRvItemClickListener;

import java.util.List;

public class AdapterDoctorArticle extends RecyclerView.Adapter<AdapterDoctorArticle.AiaHolder> {
    private Context mContext;
    private List<ArticleList> mDataList;
    private OnRvItemClickListener mClickListener;

    public AdapterDoctorArticle(Context context, List<ArticleList> dataList, OnRvItemClickListener clickListener) {
        mContext = context;
        mDataList = dataList;
        mClickListener = clickListener;
    }

    @NonNull
    @Override
    public AiaHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AiaHolder(LayoutInflater.from(mContext).inflate(R.layout.adapter_doctor_article_list, parent, false), mClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull AiaHolder holder, int position) {
        // Rows are only bound for positions below getItemCount, so get() stays in range. A null
        // entry skips binding, and the row's views keep what they last showed.
        ArticleList info = mDataList.get(position);
        if (info != null) {
            String time = info.getTime();
            String seeCount = info.getReadcount();
            String shareCount = info.getSharecount();
            String title = info.getTitle();
            String content = info.getContent();
            holder.mTitleTv.setText(title);
            holder.mTimeTv.setText(time);
            holder.mContentTv.setText(content);
            // The counts are strings from the entry, shown with a suffix. For example, readcount
            // "30" and sharecount "4" show "30人浏览" and "4次分享".
            holder.mSeeCountTv.setText(seeCount + "人浏览");
            holder.mShareCountTv.setText(shareCount + "次分享");
        }
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows.
        return mDataList == null ? 0 : mDataList.size();
    }

    /**
     * The holder is package-private while the adapter is public. It finds the five views once at
     * creation so binds do not have to look them up again.
     */
    static class AiaHolder extends RecyclerView.ViewHolder {
        private TextView mTitleTv;
        private TextView mTimeTv;
        private TextView mContentTv;
        private TextView mSeeCountTv;
        private TextView mShareCountTv;

        public AiaHolder(View itemView, final OnRvItemClickListener clickListener) {
            super(itemView);
            mTitleTv = itemView.findViewById(R.id.adapter_doctor_article_title_tv);
            mTimeTv = itemView.findViewById(R.id.adapter_doctor_article_time_tv);
            mContentTv = itemView.findViewById(R.id.adapter_doctor_article_content_tv);
            mSeeCountTv = itemView.findViewById(R.id.adapter_doctor_article_see_count_tv);
            mShareCountTv = itemView.findViewById(R.id.adapter_doctor_article_share_count_tv);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        // The position comes from getAdapterPosition at click time and can be
                        // RecyclerView.NO_POSITION (-1) for a row that is not bound.
                        clickListener.onClick(0, getAdapterPosition());
                    }
                }
            });
        }
    }
}
