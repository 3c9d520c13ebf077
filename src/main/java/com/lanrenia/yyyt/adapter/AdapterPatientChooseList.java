/*
 * Lists PatientInfo entries for selection, drawing a checked or unchecked icon from each entry's
 * isSelected flag along with name, gender and age. The adapter never changes selection itself: row
 * taps go to the OnRvItemClickListener with code 0 and the position, and the icon changes only
 * after the caller updates the flags and rebinds the rows.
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
import com.lanrenia.yyyt.bean.PatientInfo;
import com.lanrenia.yyyt.interfa.OnRvItemClickListener;

import java.util.List;

/**
 * 就诊人 选择
 */
public class AdapterPatientChooseList extends RecyclerView.Adapter<AdapterPatientChooseList.AplHolder> {

    private Context mContext;
    private List<PatientInfo> mDataList;
    private OnRvItemClickListener mClickListener;


    public AdapterPatientChooseList(Context context, List<PatientInfo> dataList, OnRvItemClickListener clickListener) {
        this.mContext = context;
        this.mDataList = dataList;
        mClickListener = clickListener;
    }

    @NonNull
    @Override
    public AplHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AplHolder(
                LayoutInflater.from(mContext).inflate(R.layout.adapter_patient_choose_list, parent, false),
                mClickListener);
    }

    @Override public void onBindViewHolder(@NonNull AplHolder holder, int position) {
        // A null entry is skipped, so a recycled holder would keep the previous patient's text and
        // check mark.
        PatientInfo info = mDataList.get(position);
        if (info != null) {
            String name = info.getPatientName();
            String age = info.getPatientAge();
            String sex = info.getPatientSexName();

            holder.mNameTv.setText(name);
            holder.mSexTv.setText(sex);
            // Age is suffixed directly, e.g. "30" gives "30岁"; a null age shows as "null岁".
            holder.mAgeTv.setText(age + "岁");

            // The icon is set on every bind for both states, so a recycled row never carries
            // another patient's check mark.
            holder.mCheckIv.setImageDrawable(
                    mContext.getResources().getDrawable(info.isSelected() ? R.drawable.ic_check_checked :
                            R.drawable.ic_check_normal));
        }
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows instead of throwing.
        return mDataList == null ? 0 : mDataList.size();
    }

    public static class AplHolder extends RecyclerView.ViewHolder {
        private ImageView mCheckIv;
        private TextView mNameTv;
        private TextView mSexTv;
        private TextView mAgeTv;

        /**
         * The click listener is captured from this argument, so a null listener makes taps do
         * nothing.
         */
        public AplHolder(View itemView, OnRvItemClickListener clickListener) {
            super(itemView);
            mCheckIv = itemView.findViewById(R.id.adapter_patient_choose_iv);
            mNameTv = itemView.findViewById(R.id.adapter_patient_choose_name_tv);
            mSexTv = itemView.findViewById(R.id.adapter_patient_choose_sex_tv);
            mAgeTv = itemView.findViewById(R.id.adapter_patient_choose_age_tv);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (clickListener != null) {
                        // Position is read at click time and can be RecyclerView.NO_POSITION (-1)
                        // while the row is being removed; the listener gets it unchecked.
                        clickListener.onClick(0, getAdapterPosition());
                    }
                }
            });
        }
    }
}
