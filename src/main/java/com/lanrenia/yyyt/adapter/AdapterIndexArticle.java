/*
 * Fills a ListView-style widget with article summaries: author avatar and name, time, view count,
 * title, body text and a thumbnail. Row views are recycled through a holder stored in the view's
 * tag, so view lookups happen only when a row is first inflated. Each getView call sets the texts,
 * starts both image loads and attaches a fresh click listener that reports type 0 with that call's
 * position.
 */
package com.lanrenia.yyyt.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.bean.ArticleList;
import com.lanrenia.yyyt.interfa.OnRvItemClickListener;
import com.lanrenia.yyyt.util.ImageUtils;

import java.util.List;

public class AdapterIndexArticle extends BaseAdapter {
    private Context mContext;
    private List<ArticleList> mDataList;
    private OnRvItemClickListener mClickListener;

    public AdapterIndexArticle(Context context, List<ArticleList> dataList, OnRvItemClickListener clickListener) {
        mContext = context;
        mDataList = dataList;
        mClickListener = clickListener;
    }

    @Override
    public int getCount() {
        // A null list gives a count of zero, so getView and getItem are never called for it.
        return mDataList == null ? 0 : mDataList.size();
    }

    @Override
    public Object getItem(int position) {
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever items are inserted or removed.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        AiaHolder holder;
        // A null view means a fresh row is needed. The holder is built once and saved in the tag,
        // and recycled rows get it back with getTag.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.adapter_index_article_list, viewGroup, false);

            holder = new AiaHolder();
            holder.mUserIv = view.findViewById(R.id.adapter_index_article_user_iv);
            holder.mUserNameTv = view.findViewById(R.id.adapter_index_article_user_name_tv);
            holder.mTimeTv = view.findViewById(R.id.adapter_index_article_time_tv);
            holder.mSeeCountTv = view.findViewById(R.id.adapter_index_article_see_count_tv);
            holder.mTitleTv = view.findViewById(R.id.adapter_index_article_title_tv);
            holder.mContentTv = view.findViewById(R.id.adapter_index_article_content_tv);
            holder.mThumbIv = view.findViewById(R.id.adapter_index_article_thumb_iv);

            view.setTag(holder);
        } else {
            holder = (AiaHolder) view.getTag();
        }

        ArticleList info = mDataList.get(position);
        if (info != null) {
            String imgUrl = info.getUserImg();
            String userName = info.getUserName();
            String time = info.getTime();
            String seeCount = info.getReadcount();
            String title = info.getTitle();
            String content = info.getContent();
            String thumb = info.getThumb();

            holder.mUserNameTv.setText(userName);
            holder.mTimeTv.setText(time);
            // The count string gets a suffix, e.g. readcount "12" shows "12次浏览".
            holder.mSeeCountTv.setText(seeCount + "次浏览");
            holder.mTitleTv.setText(title);
            holder.mContentTv.setText(content);

            // Both images load on every call, so a recycled row switches to the current entry's
            // pictures.
            ImageUtils.loadUser(imgUrl, holder.mUserIv);
            ImageUtils.loadRound(thumb, holder.mThumbIv);
        }
        // The listener is replaced each time to capture this call's position. Without that, a
        // recycled row would report the position it was first built for. It is set even when the
        // entry is null.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mClickListener != null) {
                    mClickListener.onClick(0, position);
                }
            }
        });

        return view;
    }

    /**
     * Holds the seven looked-up views for one row and lives in that row's tag.
     */
    private static class AiaHolder {
        private ImageView mUserIv;
        private TextView mUserNameTv;
        private TextView mTimeTv;
        private TextView mSeeCountTv;
        private TextView mTitleTv;
        private TextView mContentTv;
        private ImageView mThumbIv;
    }
}
