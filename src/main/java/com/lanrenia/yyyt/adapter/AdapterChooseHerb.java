/*
 * Lists herbs to choose from in a RecyclerView, showing each herb's name and its price per unit.
 * Rows are created from one layout, and the holder sends every row click to the supplied listener
 * as type 0 with the clicked adapter position. The list is held by reference and is not copied.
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
import com.lanrenia.yyyt.interfa.OnRvItemClickListener;

import java.util.List;

public class AdapterChooseHerb extends RecyclerView.Adapter<AdapterChooseHerb.AchHolder> {
    private Context mContext;
    private List<HerbInfo> mDataList;
    private OnRvItemClickListener mClickListener;

    public AdapterChooseHerb(Context context, List<HerbInfo> dataList, OnRvItemClickListener clickListener) {
        mContext = context;
        mDataList = dataList;
        mClickListener = clickListener;
    }

    @NonNull
    @Override
    public AchHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AchHolder(LayoutInflater.from(mContext).inflate(R.layout.adapter_choose_herb_item, parent, false), mClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull AchHolder holder, int position) {
        HerbInfo info = mDataList.get(position);
        if (info != null) {
            String name = info.getHerbName();
            String price = info.getHerbPrice();
            String unit = info.getHerbUnit();
            holder.mNameTv.setText(name);
            // Price and unit are joined with a slash, e.g. price "12.5" and unit "g" give
            // "12.5/g". Java string concatenation writes a null part as "null".
            holder.mPriceTv.setText(price + "/" + unit);
        }
    }

    @Override
    public int getItemCount() {
        // A null list is treated as zero rows.
        return mDataList == null ? 0 : mDataList.size();
    }

    public static class AchHolder extends RecyclerView.ViewHolder {
        private TextView mNameTv;
        private TextView mPriceTv;

        public AchHolder(View itemView, final OnRvItemClickListener clickListener) {
            super(itemView);
            mNameTv = itemView.findViewById(R.id.adapter_choose_herb_name_tv);
            mPriceTv = itemView.findViewById(R.id.adapter_choose_herb_price_tv);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        // getAdapterPosition gives the row's position at click time. It may be
                        // RecyclerView.NO_POSITION (-1) when the row is not bound, and it is
                        // passed on as is.
                        clickListener.onClick(0, getAdapterPosition());
                    }
                }
            });
        }
    }
}
