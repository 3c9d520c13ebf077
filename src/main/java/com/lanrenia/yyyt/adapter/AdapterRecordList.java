/*
 * Binds RecordList entries to a RecyclerView, one row each with date, time, state text, tip and
 * money amount. All values are shown exactly as the bean supplies them, with no formatting. Rows
 * have no click handling, so the list is display-only, and a null list shows as empty.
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
import com.lanrenia.yyyt.bean.RecordList;

import java.util.List;

/**
 * 记录列表Adapter
 *
 */
public class AdapterRecordList extends RecyclerView.Adapter<AdapterRecordList.ArlHolder> {

    private Context mContext;
    private List<RecordList> mDataList;

    /**
     * No listener is taken because the rows are not interactive.
     */
    public AdapterRecordList(Context context, List<RecordList> dataList) {
        mContext = context;
        mDataList = dataList;
    }

    @NonNull
    @Override
    public AdapterRecordList.ArlHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // There is only one row layout, so viewType is ignored.
        View convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_record_list, parent, false);
        return new AdapterRecordList.ArlHolder(convertView);
    }

    @Override
    public void onBindViewHolder(@NonNull AdapterRecordList.ArlHolder holder, int position) {

        RecordList info = mDataList.get(position);
        if (info != null) {
            String date = info.getDate();
            String time = info.getTime();
            String state = info.getTxt();
            String tips = info.getTip();
            // Money is already a String in the bean, so any currency sign or decimal places come
            // from the data, not from this adapter.
            String money = info.getMoney();

            holder.mDateTv.setText(date);
            holder.mTimeTv.setText(time);
            holder.mStateTv.setText(state);
            holder.mDescTv.setText(tips);
            holder.mMoneyTv.setText(money);
        }
    }

    @Override
    public int getItemCount() {
        return mDataList == null ? 0 : mDataList.size();
    }

    public static class ArlHolder extends RecyclerView.ViewHolder {

        private TextView mDateTv;
        private TextView mTimeTv;
        private TextView mStateTv;
        private TextView mDescTv;
        private TextView mMoneyTv;

        /**
         * The view ids are resolved once per holder so each bind only has to make setText calls.
         */
        public ArlHolder(View itemView) {
            super(itemView);

            mDateTv = itemView.findViewById(R.id.adapter_record_date_tv);
            mTimeTv = itemView.findViewById(R.id.adapter_record_time_tv);
            mStateTv = itemView.findViewById(R.id.adapter_record_state_tv);
            mDescTv = itemView.findViewById(R.id.adapter_record_desc_tv);
            mMoneyTv = itemView.findViewById(R.id.adapter_record_money_tv);
        }

    }

}
