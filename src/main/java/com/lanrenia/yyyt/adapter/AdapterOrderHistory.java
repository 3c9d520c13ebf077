/*
 * Renders OrderBase records as rows with time, state, reason, a patient summary and a total
 * amount, and reports row taps to an OnRvItemClickListener. The listener goes from the adapter
 * into each holder when it is created, and every tap reports the fixed code 0 together with the
 * row's adapter position. Binding only sets text, so holders can be reused across rows freely.
 */
package com.lanrenia.yyyt.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.bean.OrderBase;
import com.lanrenia.yyyt.interfa.OnRvItemClickListener;
import com.lanrenia.yyyt.util.StringUtils;

import java.util.List;

/**
 * 医嘱 已完成 适配器
 */
public class AdapterOrderHistory extends RecyclerView.Adapter<AdapterOrderHistory.AolHolder> {

    private Context mContext;
    private List<OrderBase> mDataList;
    private OnRvItemClickListener mClickListener;


    public AdapterOrderHistory(Context context, List<OrderBase> dataList, OnRvItemClickListener clickListener) {
        this.mContext = context;
        this.mDataList = dataList;
        mClickListener = clickListener;
    }

    @NonNull
    @Override
    public AolHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AolHolder(
                LayoutInflater.from(mContext).inflate(R.layout.adapter_order_history, parent, false), mClickListener);
    }

    @Override public void onBindViewHolder(@NonNull AolHolder holder, int position) {
        // A null entry leaves the recycled holder showing its previous row's text.
        OrderBase info = mDataList.get(position);
        if (null != info) {
            String time = info.getTimeText();
            String stateName = info.getStateText();
            String reason = info.getReason();
            String name = info.getPat_name();
            String sex = info.getGenderText();
            String age = info.getPat_age();
            String money = info.getTotal_money();

            // The placeholder stays unless name, gender text and age are all non-empty; a record
            // with a name but an empty age still shows the placeholder.
            String patientInfo = "就诊人：暂无";
            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(sex) && !TextUtils.isEmpty(age)) {
                // Example: name "A", age "30", gender text "男" gives "就诊人：A   30岁   男".
                patientInfo = "就诊人：" + name + "   " + age + "岁   " + sex;
            }
            // Time is not checked, so a null time shows as "医诊时间：null".
            holder.mTimeTv.setText("医诊时间：" + time);
            holder.mDescTv.setText(reason);
            holder.mStateTv.setText(stateName);
            holder.mNameTv.setText(patientInfo);

            // The total passes through StringUtils.convertHerbMoneyTotal before the ¥ prefix is
            // added.
            holder.mMoneyTv.setText("¥" + StringUtils.convertHerbMoneyTotal(money));
        }
    }

    @Override
    public int getItemCount() {
        return mDataList == null ? 0 : mDataList.size();
    }

    public static class AolHolder extends RecyclerView.ViewHolder {

        private TextView mTimeTv;
        private TextView mStateTv;
        private TextView mDescTv;
        private TextView mNameTv;
        private TextView mMoneyTv;

        /**
         * The listener is captured from this argument, so a null listener makes taps do nothing.
         */
        public AolHolder(View itemView, OnRvItemClickListener clickListener) {
            super(itemView);
            mTimeTv = itemView.findViewById(R.id.adapter_order_history_time_tv);
            mStateTv = itemView.findViewById(R.id.adapter_order_history_state_tv);
            mDescTv = itemView.findViewById(R.id.adapter_order_history_desc_tv);
            mNameTv = itemView.findViewById(R.id.adapter_order_history_name_tv);
            mMoneyTv = itemView.findViewById(R.id.adapter_order_history_money_tv);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (clickListener != null) {
                        // The position is read at click time rather than captured at bind, so it
                        // follows inserts and removals; it can be RecyclerView.NO_POSITION (-1)
                        // while the row is being removed, and the listener receives that value as
                        // is.
                        clickListener.onClick(0, getAdapterPosition());
                    }
                }
            });
        }
    }
}
