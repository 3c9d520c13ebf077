/*
 * Renders a RecyclerView list of PrescriptionInfo rows with name, time string, effect text and
 * medicine count, and reports two kinds of tap: on the whole row and on its delete view. Both taps
 * reach the same OnRvItemClickListener and are told apart by the first argument,
 * PRES_ITEM_TYPE_ITEM or PRES_ITEM_TYPE_DELETE; the second argument is the adapter position. The
 * list is held by reference and read on each bind. To make a row disappear after a delete tap, the
 * caller has to change that list and notify the adapter.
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
import com.lanrenia.yyyt.bean.PrescriptionInfo;
import com.lanrenia.yyyt.interfa.OnRvItemClickListener;

import java.util.List;

/**
 * 处方列表适配器
 *
 */
public class AdapterPrescriptionList extends RecyclerView.Adapter<AdapterPrescriptionList.AplHolder> {

    /**
     * These values go out as the listener's first argument, so one callback can tell a row tap (0)
     * from a delete tap (1).
     */
    public static final int PRES_ITEM_TYPE_ITEM = 0;
    public static final int PRES_ITEM_TYPE_DELETE = 1;

    private Context mContext;
    private List<PrescriptionInfo> mDataList;
    private OnRvItemClickListener mClickListener;

    public AdapterPrescriptionList(Context context, List<PrescriptionInfo> dataList, OnRvItemClickListener onClickListener) {
        mContext = context;
        mDataList = dataList;
        mClickListener = onClickListener;
    }

    @NonNull
    @Override
    public AplHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View convertView = LayoutInflater.from(mContext)
                .inflate(R.layout.adapter_prescription_list, parent, false);
        return new AplHolder(convertView, mClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull AdapterPrescriptionList.AplHolder holder, int position) {

        // RecyclerView only passes positions from 0 to getItemCount()-1 of the current list.
        PrescriptionInfo info = mDataList.get(position);
        if (info != null) {
            String name = info.getPname();
            String time = info.getPtimeStr();
            String function = info.getPctx();
            int medicineCount = info.getMedicineList().size();

            holder.mNameTv.setText(name);
            holder.mTimeTv.setText(time);
            holder.mEffectTv.setText("功效：" + function);
            // For example, a prescription with two medicines shows "(2味药)", next to the effect
            // line prefixed with "功效：".
            holder.mCountTv.setText("(" + medicineCount + "味药)");
        }
    }

    @Override
    public int getItemCount() {
        return mDataList == null ? 0 : mDataList.size();
    }

    public static class AplHolder extends RecyclerView.ViewHolder {

        private TextView mNameTv;
        private TextView mCountTv;
        private TextView mTimeTv;
        private TextView mEffectTv;

        /**
         * The listener is attached once per holder rather than on every bind, because the position
         * is looked up only when a tap happens.
         */
        public AplHolder(View itemView, OnRvItemClickListener clickListener) {
            super(itemView);

            mNameTv = itemView.findViewById(R.id.adapter_pres_list_name_tv);
            mCountTv = itemView.findViewById(R.id.adapter_pres_list_count_tv);
            mTimeTv = itemView.findViewById(R.id.adapter_pres_list_time_tv);
            mEffectTv = itemView.findViewById(R.id.adapter_pres_list_effect_tv);

            // The delete view needs a click listener but no per-row data, so it is looked up here
            // and not kept as a field.
            View deleteTv = itemView.findViewById(R.id.adapter_pres_list_opt_delete_tv);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onClick(PRES_ITEM_TYPE_ITEM, getAdapterPosition());
                    }
                }
            });

            // Setting a listener makes the delete view clickable, so it consumes its own tap. A
            // tap on it reports the delete code only and does not also fire the row listener.
            deleteTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onClick(PRES_ITEM_TYPE_DELETE, getAdapterPosition());
                    }
                }
            });
        }

    }

}
