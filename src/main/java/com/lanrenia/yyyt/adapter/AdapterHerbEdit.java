/*
 * Edits a list of herbs in a RecyclerView, each row showing name, description, unit, price and an
 * editable weight. Typed weights are written straight back into the bound HerbInfo through a
 * TextWatcher, so the list itself holds the edited values. Delete, add and reduce taps are not
 * applied here. They go to the listener with one of the ITEM_TYPE codes and the adapter position,
 * and the listener's owner must change the data and notify the adapter. The list is held by
 * reference and is not copied.
 */
package com.lanrenia.yyyt.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.bean.HerbInfo;
import com.lanrenia.yyyt.interfa.OnRvItemClickListener;

import java.util.List;

public class AdapterHerbEdit extends RecyclerView.Adapter<AdapterHerbEdit.AheHolder> {
    // 默认
    public static final int ITEM_TYPE_ITEM = 0;
    // 删除
    public static final int ITEM_TYPE_DELETE = 1;
    // 重量增加
    public static final int ITEM_TYPE_WEIGHT_ADD = 2;
    // 重量减少
    public static final int ITEM_TYPE_WEIGHT_REDUCE = 3;

    private Context mContext;
    private List<HerbInfo> mDataList;
    private OnRvItemClickListener mClickListener;

    public AdapterHerbEdit(Context context, List<HerbInfo> dataList, OnRvItemClickListener clickListener) {
        mContext = context;
        mDataList = dataList;
        mClickListener = clickListener;
    }

    @NonNull
    @Override
    public AheHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AheHolder(LayoutInflater.from(mContext).inflate(R.layout.adapter_herb_edit_item, parent, false), mClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull final AheHolder holder, int position) {
        HerbInfo info = mDataList.get(position);
        if (info != null) {
            String name = info.getHerbName();
            String desc = info.getHerbDesc();
            String unit = info.getHerbUnit();
            String count = info.getHerbWeight();
            String price = info.getHerbPrice();
            holder.mNameTv.setText(name);
            holder.mDescTv.setText(desc);
            holder.mUnitTv.setText(unit);
            // The price is shown as given, with a currency sign in front, e.g. "8" becomes "¥8".
            holder.mPriceTv.setText("¥" + price);

            // The tag records which HerbInfo this row now shows. The watcher reads it on every
            // change, so edits always land in the currently bound item and not in one captured
            // earlier.
            holder.mCountEv.setTag(info);
            // Focus is cleared because a recycled row may still hold focus from its previous item
            // while it is rebound to another one.
            holder.mCountEv.clearFocus();
            // The watcher of the row's previous bind is replaced, so each row keeps one.
            holder.mCountEv.removeTextChangedListener(holder.mCountWatcher);
            holder.mCountWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The typed text is stored as is, with no parsing. An empty field stores "",
                    // and a value like "1." is kept exactly as typed.
                    HerbInfo info = (HerbInfo) holder.mCountEv.getTag();
                    info.setHerbWeight(s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            };
            // The watcher is attached before setText, so setting the text runs onTextChanged once
            // and writes the same count back into the item, leaving it unchanged. Typing
            // afterwards updates the item one character at a time.
            holder.mCountEv.addTextChangedListener(holder.mCountWatcher);
            // Set last, after the tag and watcher are in place, so the programmatic update writes
            // into the correct item.
            holder.mCountEv.setText(count);
        }
    }

    @Override
    public int getItemCount() {
        return mDataList == null ? 0 : mDataList.size();
    }

    public static class AheHolder extends RecyclerView.ViewHolder {
        private TextView mNameTv;
        private TextView mDescTv;
        private EditText mCountEv;
        private TextView mUnitTv;
        private TextView mPriceTv;
        /**
         * Kept on the holder so the next bind can remove this exact instance before adding a new
         * one.
         */
        private TextWatcher mCountWatcher;

        public AheHolder(View itemView, final OnRvItemClickListener clickListener) {
            super(itemView);
            View deleteIv = itemView.findViewById(R.id.adapter_herb_edit_delete_tv);
            mNameTv = itemView.findViewById(R.id.adapter_herb_edit_name_tv);
            mDescTv = itemView.findViewById(R.id.adapter_herb_edit_desc_tv);
            // The add and reduce controls only report a type code and position. Whoever handles
            // them must change the weight in the data and rebind the row, for example with
            // notifyItemChanged, for the field to show the new value.
            View reduceIv = itemView.findViewById(R.id.adapter_herb_edit_count_reduce_tv);
            View addIv = itemView.findViewById(R.id.adapter_herb_edit_count_add_tv);
            mCountEv = itemView.findViewById(R.id.adapter_herb_edit_count_ev);
            mUnitTv = itemView.findViewById(R.id.adapter_herb_edit_unit_tv);
            mPriceTv = itemView.findViewById(R.id.adapter_herb_edit_price_tv);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onClick(ITEM_TYPE_ITEM, getAdapterPosition());
                    }
                }
            });

            deleteIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        // All four listeners use getAdapterPosition at click time, which can be
                        // RecyclerView.NO_POSITION (-1) for an unbound row. The handler receives
                        // that unchanged.
                        clickListener.onClick(ITEM_TYPE_DELETE, getAdapterPosition());
                    }
                }
            });

            reduceIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onClick(ITEM_TYPE_WEIGHT_REDUCE, getAdapterPosition());
                    }
                }
            });

            addIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onClick(ITEM_TYPE_WEIGHT_ADD, getAdapterPosition());
                    }
                }
            });
        }
    }
}
