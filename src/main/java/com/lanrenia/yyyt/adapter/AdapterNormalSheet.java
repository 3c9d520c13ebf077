/*
 * ListView adapter that shows each string of the supplied list as one text row. The list is held
 * by reference, so changes the caller makes appear after notifyDataSetChanged.
 */
package com.lanrenia.yyyt.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanrenia.yyyt.R;

import java.util.List;

/**
 * 底部弹框中的单行文字选项
 */
public class AdapterNormalSheet extends BaseAdapter {
    private Context mContext;
    private List<String> mDataList;

    public AdapterNormalSheet(Context context, List<String> dataList) {
        mContext = context;
        mDataList = dataList;
    }

    @Override
    public int getCount() {
        // A null list shows zero rows, so getItem and getView are only called for positions below
        // this count.
        return mDataList == null ? 0 : mDataList.size();
    }

    @Override
    public Object getItem(int position) {
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids do not follow items when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // Recycled rows are reused as they are and only their text is rebound.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.adapter_normal_sheet, viewGroup, false);
        }
        TextView nameTv = view.findViewById(R.id.adapter_normal_sheet_tv);
        nameTv.setText(mDataList.get(position));
        return view;
    }
}
