/*
 * Shows a list of HerbInfo entries in a RecyclerView, one row per herb with its name, description,
 * weight with unit, and price. The adapter stores the caller's list reference rather than a copy
 * of its own, so edits to that list need a notify call from the caller before the rows refresh.
 * Each holder looks up its four TextViews once, and onBindViewHolder only sets text on them.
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
import com.lanrenia.yyyt.bean.HerbInfo;
import com.lanrenia.yyyt.util.ResourceUtils;
import com.lanrenia.yyyt.util.ViewUtils;

import java.util.List;

/**
 * 病历 药方列表
 */
public class AdapterMedicalRecordHerb extends RecyclerView.Adapter<AdapterMedicalRecordHerb.AheHolder> {

    private Context mContext;
    private List<HerbInfo> mDataList;

    public AdapterMedicalRecordHerb(Context context, List<HerbInfo> dataList) {
        this.mContext = context;
        this.mDataList = dataList;
    }

    @NonNull
    @Override
    public AheHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AheHolder(
                LayoutInflater.from(mContext).inflate(R.layout.adapter_medical_record_herb_item, parent, false));
    }

    @Override public void onBindViewHolder(@NonNull AheHolder holder, int position) {
        // A null entry is skipped entirely, so a recycled holder keeps the text of whatever row it
        // showed before.
        HerbInfo info = mDataList.get(position);
        if (info != null) {
            String name = info.getHerbName();
            String desc = info.getHerbDesc();
            String unit = info.getHerbUnit();
            String count = info.getHerbWeight();
            String price = info.getHerbPrice();

            holder.mNameTv.setText(name);
            holder.mDescTv.setText(desc);
            // Weight and unit are joined with no space, e.g. weight "10" and unit "g" give "10g";
            // a null from either getter appears as the text "null".
            holder.mCountTv.setText(count + unit);

            // 金额
            ViewUtils.convertHerbMoneyShow(holder.mPriceTv, ResourceUtils.dpToPx(14), price);
        }
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows instead of throwing.
        return mDataList == null ? 0 : mDataList.size();
    }

    /**
     * Caches the row's views so binding does not repeat findViewById for every row.
     */
    public static class AheHolder extends RecyclerView.ViewHolder {

        private TextView mNameTv;
        private TextView mDescTv;
        private TextView mCountTv;
        private TextView mPriceTv;

        public AheHolder(View itemView) {
            super(itemView);
            mNameTv = itemView.findViewById(R.id.adapter_medical_record_herb_name_tv);
            mDescTv = itemView.findViewById(R.id.adapter_medical_record_herb_desc_tv);
            mCountTv = itemView.findViewById(R.id.adapter_medical_record_herb_weight_tv);
            mPriceTv = itemView.findViewById(R.id.adapter_medical_record_herb_price_tv);
        }
    }
}
