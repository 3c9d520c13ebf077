/*
 * Lists PatientInfo entries with name, gender and age, each row offering a tap action and a delete
 * action. Both go through one OnRvItemClickListener as PATIENT_ITEM_TYPE_ITEM or
 * PATIENT_ITEM_TYPE_DELETE plus the adapter position. The adapter removes nothing itself, so after
 * a delete the caller must change the list and notify the adapter for the row to disappear.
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
import com.lanrenia.yyyt.bean.PatientInfo;
import com.lanrenia.yyyt.interfa.OnRvItemClickListener;

import java.util.List;

/**
 * 就诊人 列表
 */
public class AdapterPatientList extends RecyclerView.Adapter<AdapterPatientList.AplHolder> {

    /**
     * Codes sent as the first argument of OnRvItemClickListener.onClick; the caller must compare
     * against these same values to tell a row tap from a delete.
     */
    public final static  int PATIENT_ITEM_TYPE_ITEM = 0;
    public final static  int PATIENT_ITEM_TYPE_DELETE = 1;

    private Context mContext;
    private List<PatientInfo> mDataList;
    private OnRvItemClickListener mClickListener;


    public AdapterPatientList(Context context, List<PatientInfo> dataList, OnRvItemClickListener clickListener) {
        this.mContext = context;
        this.mDataList = dataList;
        mClickListener = clickListener;
    }

    @NonNull
    @Override
    public AplHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AplHolder(
                LayoutInflater.from(mContext).inflate(R.layout.adapter_patient_list, parent, false), mClickListener);
    }

    @Override public void onBindViewHolder(@NonNull AplHolder holder, int position) {
        // A null entry is skipped, leaving the recycled holder's earlier text in place.
        PatientInfo info = mDataList.get(position);
        if (info != null) {
            String name = info.getPatientName();
            String age = info.getPatientAge();
            String sex = info.getPatientSexName();

            holder.mNameTv.setText(name);
            holder.mSexTv.setText(sex);
            // Age is suffixed directly, e.g. "30" gives "30岁"; a null age shows as "null岁".
            holder.mAgeTv.setText(age + "岁");
        }
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows instead of throwing.
        return mDataList == null ? 0 : mDataList.size();
    }

    public static class AplHolder extends RecyclerView.ViewHolder {
        private TextView mNameTv;
        private TextView mSexTv;
        private TextView mAgeTv;

        public AplHolder(View itemView, OnRvItemClickListener clickListener) {
            super(itemView);
            mNameTv = itemView.findViewById(R.id.adapter_patient_list_name_tv);
            mSexTv = itemView.findViewById(R.id.adapter_patient_list_sex_tv);
            mAgeTv = itemView.findViewById(R.id.adapter_patient_list_age_tv);
            // Kept as a local because the delete view is only needed to attach its listener;
            // binding never touches it, so it shows on every row.
            View deleteTv = itemView.findViewById(R.id.adapter_patient_list_opt_delete_tv);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (clickListener != null) {
                        // Position is read at click time, so it tracks list changes; it can be
                        // RecyclerView.NO_POSITION (-1) during a removal.
                        clickListener.onClick(PATIENT_ITEM_TYPE_ITEM, getAdapterPosition());
                    }
                }
            });

            // The delete view consumes its own tap, so a delete does not also send
            // PATIENT_ITEM_TYPE_ITEM for the row.
            deleteTv.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (clickListener != null) {
                        // A second tap before the caller updates the list can send the same
                        // position again, since nothing here disables the view.
                        clickListener.onClick(PATIENT_ITEM_TYPE_DELETE, getAdapterPosition());
                    }
                }
            });
        }
    }
}
