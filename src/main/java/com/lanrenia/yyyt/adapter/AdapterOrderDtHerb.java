/*
 * Lists HerbPrescription entries, showing either the first EXPAND_SHOW_COUNT rows or all of them
 * depending on an expand flag kept in the adapter. changeExpandState flips that flag and rebinds
 * everything, and getItemCount reads the flag to cap the row count. Whether the current user is a
 * doctor is read once at construction and passed into every holder, which uses it to show either a
 * price column or a usage column.
 */
package com.lanrenia.yyyt.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.bean.HerbPrescription;
import com.lanrenia.yyyt.util.SharePreUtils;
import com.lanrenia.yyyt.util.StringUtils;
import com.lanrenia.yyyt.util.ViewUtils;

import java.util.List;

/**
 * 病历详情 药材清单
 */
public class AdapterOrderDtHerb extends RecyclerView.Adapter<AdapterOrderDtHerb.AodhHolder> {

    /**
     * Row limit while collapsed; with 5 entries and isExpand false, getItemCount returns 3.
     */
    public static final int EXPAND_SHOW_COUNT = 3;

    private Context mContext;
    private List<HerbPrescription> mDataList;
    private boolean isExpand = false; // 是否展开
    private boolean mIsDoctor;

    public AdapterOrderDtHerb(Context context, List<HerbPrescription> dataList) {
        this.mContext = context;
        this.mDataList = dataList;

        // Read only here, so a role change after construction is not reflected until a new adapter
        // is built.
        mIsDoctor = SharePreUtils.isUserDoctor();
    }

    /**
     * A full notifyDataSetChanged is used because the item count itself changes; with 5 entries
     * each toggle moves the count between 3 and 5.
     */
    public void changeExpandState() {
        isExpand = !isExpand;
        notifyDataSetChanged();
    }

    public boolean getExpandState() {
        return isExpand;
    }

    @NonNull
    @Override
    public AodhHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AodhHolder(
                LayoutInflater.from(mContext).inflate(R.layout.adapter_order_dt_herb, parent, false), mIsDoctor);
    }

    @Override public void onBindViewHolder(@NonNull AodhHolder holder, int position) {
        // While collapsed, only positions below EXPAND_SHOW_COUNT are bound, so only the first
        // entries of the list appear.
        HerbPrescription info = mDataList.get(position);
        if (info != null) {
            String name = info.getName();
            String weight = info.getNum();
            String unit = info.getUnit();
            String price = info.getPrice();
            String spec = info.getUsage();

            holder.mNameTv.setText(name);
            holder.mSpecTv.setText(spec);
            // Weight passes through StringUtils.convertHerbWeight before the unit is appended;
            // price passes through convertHerbMoneyItem.
            holder.mWeightTv.setText(StringUtils.convertHerbWeight(weight) + unit);
            holder.mPriceTv.setText("¥" + StringUtils.convertHerbMoneyItem(price));
        }
    }

    @Override
    public int getItemCount() {
        // A list of 3 or fewer entries is always shown in full, so toggling the flag changes
        // nothing for it.
        int count = mDataList == null ? 0 : mDataList.size();

        if (count > EXPAND_SHOW_COUNT && !isExpand) {
            // 如果大于指定数量，且关闭展开的，返回指定数量
            return EXPAND_SHOW_COUNT;
        }

        // 否则展示全部
        return count;
    }

    public static class AodhHolder extends RecyclerView.ViewHolder {

        private TextView mNameTv;
        private TextView mWeightTv;
        private TextView mSpecTv;
        private TextView mPriceTv;

        /**
         * isDoctor fixes the row layout for the holder's lifetime, since it is applied here and
         * not on bind.
         */
        public AodhHolder(View itemView, boolean isDoctor) {
            super(itemView);
            mNameTv = itemView.findViewById(R.id.adapter_order_dt_herb_name_tv);
            mWeightTv = itemView.findViewById(R.id.adapter_order_dt_herb_weight_tv);
            mSpecTv = itemView.findViewById(R.id.adapter_order_dt_herb_spec_tv);
            mPriceTv = itemView.findViewById(R.id.adapter_order_dt_herb_price_tv);


            // 规格 和 价格目前差一个，根据角色设置显示
            mWeightTv.setGravity(isDoctor ? Gravity.CENTER : Gravity.RIGHT);
            // For either role exactly one of the usage and price views is visible: doctors see
            // price with centred weight, others see usage with right-aligned weight.
            ViewUtils.setViewVisible(mSpecTv, !isDoctor);
            ViewUtils.setViewVisible(mPriceTv, isDoctor);
        }
    }
}
