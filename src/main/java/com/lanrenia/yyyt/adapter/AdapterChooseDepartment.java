/*
 * Fills a ListView-style widget with department names, styling each row by its selected flag. Row
 * views are reused through a tag-stored holder. Each getView call attaches a fresh click listener
 * that reports type 0 and that call's position. Selection state lives in the UserDepartment items,
 * so the click handler must flip the flags and refresh the adapter for the colors to change.
 */
package com.lanrenia.yyyt.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.bean.UserDepartment;
import com.lanrenia.yyyt.interfa.OnRvItemClickListener;

import java.util.List;

public class AdapterChooseDepartment extends BaseAdapter {
    private Context mContext;
    private List<UserDepartment> mDataList;
    private OnRvItemClickListener mClickListener;

    public AdapterChooseDepartment(Context context, List<UserDepartment> dataList, OnRvItemClickListener clickListener) {
        mContext = context;
        mDataList = dataList;
        mClickListener = clickListener;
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
        // The id is just the position, so ids are not stable when items move.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        AcdHolder holder;
        // A null view means there is nothing to recycle, so the row is inflated and its holder is
        // built once and kept in the view's tag. A recycled view reuses that tag instead of
        // calling findViewById again.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.adapter_choose_department, viewGroup, false);

            holder = new AcdHolder();
            holder.mNameTv = view.findViewById(R.id.adapter_choose_department_name_tv);

            view.setTag(holder);
        } else {
            holder = (AcdHolder) view.getTag();
        }

        UserDepartment info = mDataList.get(position);
        if (info != null) {
            String name = info.getDepartmentName();
            boolean isSelected = info.isSelected();
            holder.mNameTv.setText(name);

            // 字体颜色
            holder.mNameTv.setTextColor(mContext.getResources().getColor(isSelected ? R.color.color_white : R.color.color_theme));
            // 背景
            holder.mNameTv.setBackgroundDrawable(mContext.getResources().getDrawable(isSelected ? R.drawable.round_theme_bg : R.drawable.round_white_grey_border_1dp_bg));
        }

        // The listener is replaced on every call because a recycled view would otherwise report
        // the position it was first built for. It is set outside the null check, so a null entry
        // can still be clicked.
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

    private static class AcdHolder {
        private TextView mNameTv;
    }
}
