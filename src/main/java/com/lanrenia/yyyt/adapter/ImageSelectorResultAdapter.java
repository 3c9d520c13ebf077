/*
 * RecyclerView adapter for a grid of chosen image paths, where a null entry is drawn as the add
 * cell. Every item has the same given size. The item count is capped at maxCount, which hides a
 * trailing add cell once the list is full. Taps are reported to one listener as a type plus the
 * adapter position. Type 0 means delete and type 1 means a tap on the cell.
 */
package com.lanrenia.yyyt.adapter;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.interfa.OnRvItemClickListener;
import com.lanrenia.yyyt.util.ImageUtils;
import com.lanrenia.yyyt.util.ViewUtils;

import java.util.List;

/**
 * 已选图片列表。列表中的 null 是“添加”格子，已选满 maxCount 张时不再显示。
 * 点击删除回调 (0, 位置)，点击格子回调 (1, 位置)
 */
public class ImageSelectorResultAdapter extends RecyclerView.Adapter<ImageSelectorResultAdapter.IsrHolder> {
    private Activity mActivity;
    private List<String> mDataList;
    private int mItemWidth;
    private int mItemHeight;
    private int mMaxCount;
    private OnRvItemClickListener mClickListener;

    public ImageSelectorResultAdapter(Activity activity, List<String> dataList, int itemWidth, int itemHeight,
                                      int maxCount, OnRvItemClickListener clickListener) {
        mActivity = activity;
        mDataList = dataList;
        mItemWidth = itemWidth;
        mItemHeight = itemHeight;
        mMaxCount = maxCount;
        mClickListener = clickListener;
    }

    @NonNull
    @Override
    public IsrHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(mActivity).inflate(R.layout.adapter_image_selector_result, parent, false);
        // Passing the parent with attach set to false gives the view layout params, which are then
        // overwritten with the fixed cell size.
        itemView.getLayoutParams().width = mItemWidth;
        itemView.getLayoutParams().height = mItemHeight;
        return new IsrHolder(itemView, mClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull IsrHolder holder, int position) {
        String path = mDataList.get(position);
        // A null path becomes the add cell, showing only the add view; any other path shows the
        // image with its delete button.
        boolean isAdd = path == null;
        ViewUtils.setViewVisible(holder.mAddView, isAdd);
        ViewUtils.setViewVisible(holder.mDeleteView, !isAdd);
        ViewUtils.setViewVisible(holder.mImageIv, !isAdd);
        if (!isAdd) {
            ImageUtils.loadFile(path, holder.mImageIv);
        }
    }

    @Override
    public int getItemCount() {
        // 末尾的添加格子在选满时被截掉
        return mDataList == null ? 0 : Math.min(mDataList.size(), mMaxCount);
    }

    public static class IsrHolder extends RecyclerView.ViewHolder {
        private ImageView mImageIv;
        private View mAddView;
        private View mDeleteView;

        /**
         * Listeners are attached once per holder, and getAdapterPosition is read at click time so
         * the position stays current; it can be RecyclerView.NO_POSITION (-1) while an update is
         * pending.
         */
        public IsrHolder(View itemView, final OnRvItemClickListener clickListener) {
            super(itemView);
            mImageIv = itemView.findViewById(R.id.adapter_image_selector_result_iv);
            mAddView = itemView.findViewById(R.id.adapter_image_selector_result_add_tv);
            mDeleteView = itemView.findViewById(R.id.adapter_image_selector_result_delete_tv);

            // The delete view has its own listener, so tapping it reports type 0 and does not also
            // report type 1.
            mDeleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onClick(0, getAdapterPosition());
                    }
                }
            });
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onClick(1, getAdapterPosition());
                    }
                }
            });
        }
    }
}
