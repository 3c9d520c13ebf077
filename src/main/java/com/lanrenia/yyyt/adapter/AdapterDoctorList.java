/*
 * Shows doctors in a RecyclerView with photo, name, specialty, hospital and specialties text. A
 * focus flag, fixed at construction, picks between a right arrow and a delete icon on every row.
 * Clicks go to one listener with a type code telling a row tap (ITEM_TYPE_ITEM) from a delete tap
 * (ITEM_TYPE_DELETE), plus the adapter position at click time. The list is held by reference, so
 * after a delete the caller must change it and notify the adapter.
 */
package com.lanrenia.yyyt.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.bean.DoctorList;
import com.lanrenia.yyyt.interfa.OnRvItemClickListener;
import com.lanrenia.yyyt.util.ImageUtils;

import java.util.List;

public class AdapterDoctorList extends RecyclerView.Adapter<AdapterDoctorList.AdlHolder> {
    // 点击条目
    public static final int ITEM_TYPE_ITEM = 0;
    // 点击删除
    public static final int ITEM_TYPE_DELETE = 1;

    private Context mContext;
    private List<DoctorList> mDataList;
    /**
     * Read only when holders are created, so changing it later would leave existing rows
     * unchanged.
     */
    private boolean mIsFocus = false;
    private OnRvItemClickListener mClickListener;

    public AdapterDoctorList(Context context, List<DoctorList> dataList, boolean isFocus, OnRvItemClickListener clickListener) {
        mContext = context;
        mDataList = dataList;
        mIsFocus = isFocus;
        mClickListener = clickListener;
    }

    @NonNull
    @Override
    public AdlHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The focus flag goes to the holder constructor because it is the same for every row and
        // only needs setting once per view.
        return new AdlHolder(LayoutInflater.from(mContext).inflate(R.layout.adapter_doctor_list, parent, false), mIsFocus, mClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull AdlHolder holder, int position) {
        DoctorList info = mDataList.get(position);
        if (info != null) {
            holder.mDoctorNameTv.setText(info.getDoctorName());
            holder.mDoctorSpecTv.setText(info.getDoctorSpec());
            holder.mDoctorHospitalTv.setText(info.getDoctorHospital());
            // A fixed label is put before the value, e.g. "内科" becomes "擅长：内科". A null value shows
            // as "null" through string concatenation.
            holder.mDoctorGoodAtTv.setText("擅长：" + info.getDoctorGoodAt());
            ImageUtils.loadRound(info.getDoctorImg(), holder.mDoctorIv);
        }
    }

    @Override
    public int getItemCount() {
        return mDataList == null ? 0 : mDataList.size();
    }

    public static class AdlHolder extends RecyclerView.ViewHolder {
        private ImageView mDoctorIv;
        private TextView mDoctorNameTv;
        private TextView mDoctorSpecTv;
        private TextView mDoctorHospitalTv;
        private TextView mDoctorGoodAtTv;

        public AdlHolder(View itemView, boolean isFocus, final OnRvItemClickListener clickListener) {
            super(itemView);
            mDoctorIv = itemView.findViewById(R.id.adapter_doctor_list_iv);
            mDoctorNameTv = itemView.findViewById(R.id.adapter_doctor_list_name_tv);
            mDoctorSpecTv = itemView.findViewById(R.id.adapter_doctor_list_spec_tv);
            mDoctorHospitalTv = itemView.findViewById(R.id.adapter_doctor_list_hospital_tv);
            mDoctorGoodAtTv = itemView.findViewById(R.id.adapter_doctor_list_good_at_tv);

            View arrowRightIv = itemView.findViewById(R.id.adapter_doctor_list_right_iv);
            View deleteIv = itemView.findViewById(R.id.adapter_doctor_list_delete_iv);
            // In focus mode the arrow is GONE and gives up its space to the delete icon. Otherwise
            // the delete icon is INVISIBLE, so it still takes its space and the row layout stays
            // the same.
            if (isFocus) {
                arrowRightIv.setVisibility(View.GONE);
                deleteIv.setVisibility(View.VISIBLE);
            } else {
                arrowRightIv.setVisibility(View.VISIBLE);
                deleteIv.setVisibility(View.INVISIBLE);
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onClick(ITEM_TYPE_ITEM, getAdapterPosition());
                    }
                }
            });

            // The delete listener is attached even when the icon is hidden. An INVISIBLE view does
            // not receive taps, so in practice it reports only in focus mode.
            deleteIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        // The position is read at click time and can be RecyclerView.NO_POSITION
                        // (-1) if the row is unbound. The listener gets it unchanged.
                        clickListener.onClick(ITEM_TYPE_DELETE, getAdapterPosition());
                    }
                }
            });
        }
    }
}
