/*
 * Lists ZuozhenAddress entries in a RecyclerView, each row showing the place name, a combined
 * time-and-phone line, and the address. Three tap targets per row feed the same
 * OnRvItemClickListener: the row itself, an edit view and a delete view. They are distinguished by
 * ZUOZHEN_ITEM_TYPE_ITEM, _UPDATE or _DELETE as the first argument, with the adapter position read
 * at tap time. The list is held by reference, so edits and deletions are applied by the caller to
 * that list before notifying the adapter.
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
import com.lanrenia.yyyt.bean.ZuozhenAddress;
import com.lanrenia.yyyt.interfa.OnRvItemClickListener;

import java.util.List;

/**
 * 坐诊地址列表Adapter
 *
 */
public class AdapterZuozhenAddressList extends RecyclerView.Adapter<AdapterZuozhenAddressList.AplHolder> {

    /**
     * These codes are the listener's first argument: 0 for a row tap, 1 for edit, 2 for delete.
     */
    public static final int ZUOZHEN_ITEM_TYPE_ITEM = 0;
    public static final int ZUOZHEN_ITEM_TYPE_UPDATE = 1;
    public static final int ZUOZHEN_ITEM_TYPE_DELETE = 2;

    private Context mContext;
    private List<ZuozhenAddress> mDataList;
    private OnRvItemClickListener mClickListener;

    public AdapterZuozhenAddressList(Context context, List<ZuozhenAddress> dataList, OnRvItemClickListener onClickListener) {
        mContext = context;
        mDataList = dataList;
        mClickListener = onClickListener;
    }

    @NonNull
    @Override
    public AplHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View convertView = LayoutInflater.from(mContext)
                .inflate(R.layout.adapter_zuozhen_address_list, parent, false);
        return new AplHolder(convertView, mClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull AdapterZuozhenAddressList.AplHolder holder, int position) {

        // RecyclerView only asks for positions within the current size, so the list must match
        // what the adapter was last notified of.
        ZuozhenAddress info = mDataList.get(position);
        if (info != null) {
            String name = info.getVname();
            String time = info.getTimeslot();
            String mobile = info.getVtel();
            String address = info.getVaddress();

            holder.mNameTv.setText(name);
            // Time slot and phone number are merged into one line. For example, "9:00-12:00" and
            // "123" become "坐诊时间：9:00-12:00   联系电话：123", and a null part prints as "null".
            holder.mTimeTv.setText("坐诊时间：" + time + "   联系电话：" + mobile);
            holder.mAddressTv.setText(address);
        }
    }

    @Override
    public int getItemCount() {
        return mDataList == null ? 0 : mDataList.size();
    }

    public static class AplHolder extends RecyclerView.ViewHolder {

        private TextView mNameTv;
        private TextView mTimeTv;
        private TextView mAddressTv;

        /**
         * All three listeners are attached once, when the holder is created. Each resolves its
         * position only when tapped, so recycled holders report the row they currently show.
         */
        public AplHolder(View itemView, OnRvItemClickListener clickListener) {
            super(itemView);

            mNameTv = itemView.findViewById(R.id.adapter_zuozhen_address_list_name_tv);
            mTimeTv = itemView.findViewById(R.id.adapter_zuozhen_address_list_time_tv);
            mAddressTv = itemView.findViewById(R.id.adapter_zuozhen_address_list_address_tv);

            // The edit and delete views only need listeners, so they are looked up here and not
            // stored as fields.
            View editTv = itemView.findViewById(R.id.adapter_zuozhen_address_list_opt_update_tv);
            View deleteTv = itemView.findViewById(R.id.adapter_zuozhen_address_list_opt_delete_tv);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onClick(ZUOZHEN_ITEM_TYPE_ITEM, getAdapterPosition());
                    }
                }
            });

            // Each action view is clickable once its listener is set, so it consumes its own tap.
            // A tap on edit or delete does not also fire the row listener above.
            editTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onClick(ZUOZHEN_ITEM_TYPE_UPDATE, getAdapterPosition());
                    }
                }
            });

            deleteTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onClick(ZUOZHEN_ITEM_TYPE_DELETE, getAdapterPosition());
                    }
                }
            });
        }

    }

}
