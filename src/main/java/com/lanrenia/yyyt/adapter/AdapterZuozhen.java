/*
 * Backs a ListView-style widget with a BaseAdapter over VisitList entries, reusing row views
 * through a holder stored as each view's tag. Each row shows either the attached visit's time slot
 * and name, or a placeholder view when the entry has no visit info. Taps report type 0 and the row
 * position to the shared listener.
 */
package com.lanrenia.yyyt.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.bean.VisitInfo;
import com.lanrenia.yyyt.bean.VisitList;
import com.lanrenia.yyyt.interfa.OnRvItemClickListener;

import java.util.List;

/**
 * 坐诊列表Adapter
 *
 */
public class AdapterZuozhen extends BaseAdapter {

    private Context mContext;
    private List<VisitList> mDataList;

    private OnRvItemClickListener mClickListener;

    public AdapterZuozhen(Context context, List<VisitList> dataList, OnRvItemClickListener onClickListener) {
        mContext = context;
        mDataList = dataList;
        mClickListener = onClickListener;
    }

    @Override
    public int getCount() {
        return mDataList == null ? 0 : mDataList.size();
    }

    @Override
    public Object getItem(int position) {
        // The position must be below getCount(), which also means the list must be non-null here.
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever entries are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        AzzHolder holder;
        // A null convertView means there is no row to reuse, so one is inflated and its child
        // views are cached in the tag. Later calls read the holder back instead of searching the
        // view tree again.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_zuozhen_item, parent, false);

            holder = new AzzHolder();

            holder.mNullTv = convertView.findViewById(R.id.adapter_zuozhen_item_null_tv);
            holder.mTimeTv = convertView.findViewById(R.id.adapter_zuozhen_item_time_tv);
            holder.mNameTv = convertView.findViewById(R.id.adapter_zuozhen_item_name_tv);

            convertView.setTag(holder);
        } else {
            holder = (AzzHolder) convertView.getTag();
        }

        VisitList info = mDataList.get(position);

        if (info != null) {

            VisitInfo visitInfo = info.getAddressInfo();
            // A missing VisitInfo shows the placeholder and hides time and name. Both branches set
            // all three visibilities because a reused row may arrive in the opposite state.
            if (visitInfo != null) {

                holder.mNullTv.setVisibility(View.GONE);
                holder.mTimeTv.setVisibility(View.VISIBLE);
                holder.mNameTv.setVisibility(View.VISIBLE);

                String time = visitInfo.getTimeslot();
                String name = visitInfo.getVname();

                holder.mTimeTv.setText(time);
                holder.mNameTv.setText(name);

            } else {

                holder.mNullTv.setVisibility(View.VISIBLE);
                holder.mTimeTv.setVisibility(View.GONE);
                holder.mNameTv.setVisibility(View.GONE);
            }
        }

        // A new listener is set on every call because a reused view may now stand for a different
        // position, and the captured position has to match the row currently shown.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mClickListener != null) {
                    mClickListener.onClick(0, position);
                }
            }
        });

        return convertView;
    }

    private static class AzzHolder {

        /**
         * Typed as View because only its visibility is ever changed.
         */
        private View mNullTv;
        private TextView mTimeTv;
        private TextView mNameTv;

    }

}
