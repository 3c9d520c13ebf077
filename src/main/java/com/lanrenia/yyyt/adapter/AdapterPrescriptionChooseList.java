/*
 * Feeds a RecyclerView with one row per PrescriptionInfo, showing its name, effect text, medicine
 * count and a check icon that mirrors the item's selected flag. The adapter keeps the caller's
 * list by reference and only reads it. To change the check marks, the caller must change the
 * selected flags on those objects and then notify the adapter. Row taps go to the shared click
 * listener with type 0 and the row's adapter position.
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
import com.lanrenia.yyyt.bean.PrescriptionInfo;
import com.lanrenia.yyyt.interfa.OnRvItemClickListener;

import java.util.List;

/**
 * 处方选择列表适配器
 */
public class AdapterPrescriptionChooseList extends RecyclerView.Adapter<AdapterPrescriptionChooseList.AplHolder> {

    private Context mContext;
    private List<PrescriptionInfo> mDataList;
    private OnRvItemClickListener mClickListener;

    /**
     * The list is stored as given, not copied. A null list simply shows nothing, because
     * getItemCount reports 0.
     */
    public AdapterPrescriptionChooseList(Context context, List<PrescriptionInfo> dataList, OnRvItemClickListener onClickListener) {
        mContext = context;
        mDataList = dataList;
        mClickListener = onClickListener;
    }

    @NonNull
    @Override
    public AplHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating with the parent but attachToRoot false applies the layout's own size params
        // and leaves attaching the row to RecyclerView.
        View convertView = LayoutInflater.from(mContext)
                .inflate(R.layout.adapter_prescription_choose_list, parent, false);
        return new AplHolder(convertView, mClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull AdapterPrescriptionChooseList.AplHolder holder, int position) {

        PrescriptionInfo info = mDataList.get(position);
        if (info != null) {
            String name = info.getPname();
            String function = info.getPctx();
            // The count is the size of the medicine list, so three medicines render as "(3味药)".
            int medicineCount = info.getMedicineList().size();

            holder.mNameTv.setText(name);
            holder.mEffectTv.setText("功效：" + function);
            holder.mCountTv.setText("(" + medicineCount + "味药)");

            // Both icon states are set on every bind because holders are recycled; otherwise a
            // reused row would keep the previous row's check mark.
            holder.mCheckIv.setImageDrawable(mContext.getResources()
                    .getDrawable(info.isSelected() ? R.drawable.ic_check_checked : R.drawable.ic_check_normal));
        }
    }

    @Override
    public int getItemCount() {
        return mDataList == null ? 0 : mDataList.size();
    }

    public static class AplHolder extends RecyclerView.ViewHolder {

        private ImageView mCheckIv;
        private TextView mNameTv;
        private TextView mCountTv;
        private TextView mEffectTv;

        public AplHolder(View itemView, OnRvItemClickListener clickListener) {
            super(itemView);

            mCheckIv = itemView.findViewById(R.id.adapter_pres_choose_iv);
            mNameTv = itemView.findViewById(R.id.adapter_pres_choose_name_tv);
            mCountTv = itemView.findViewById(R.id.adapter_pres_choose_count_tv);
            mEffectTv = itemView.findViewById(R.id.adapter_pres_choose_effect_tv);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        // The position is read at tap time, not captured when the holder is built,
                        // so it stays right after the holder is rebound to another row. It is
                        // RecyclerView.NO_POSITION (-1) while the holder has no current position.
                        clickListener.onClick(0, getAdapterPosition());
                    }
                }
            });
        }

    }

}
