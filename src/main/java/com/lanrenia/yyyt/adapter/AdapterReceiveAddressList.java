/*
 * Lists ReceiveAddress entries in a RecyclerView, each row showing name, mobile number and address
 * as plain text. A tap on the row and a tap on its delete view go to the same
 * OnRvItemClickListener, separated by the first argument, PRES_ITEM_TYPE_ITEM or
 * PRES_ITEM_TYPE_DELETE, with the adapter position second. The data list is shared by reference
 * and read at bind time, so any removal has to happen in that list, followed by a notify call on
 * the adapter.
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
import com.lanrenia.yyyt.bean.ReceiveAddress;
import com.lanrenia.yyyt.interfa.OnRvItemClickListener;

import java.util.List;

/**
 * 收货地址列表Adapter
 *
 */
public class AdapterReceiveAddressList extends RecyclerView.Adapter<AdapterReceiveAddressList.AplHolder> {

    /**
     * These codes are the listener's first argument. They carry the same names and values, 0 and
     * 1, as the prescription list adapter's codes.
     */
    public static final int PRES_ITEM_TYPE_ITEM = 0;
    public static final int PRES_ITEM_TYPE_DELETE = 1;

    private Context mContext;
    private List<ReceiveAddress> mDataList;
    private OnRvItemClickListener mClickListener;

    public AdapterReceiveAddressList(Context context, List<ReceiveAddress> dataList, OnRvItemClickListener onClickListener) {
        mContext = context;
        mDataList = dataList;
        mClickListener = onClickListener;
    }

    @NonNull
    @Override
    public AplHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View convertView = LayoutInflater.from(mContext)
                .inflate(R.layout.adapter_receive_address_list, parent, false);
        return new AplHolder(convertView, mClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull AdapterReceiveAddressList.AplHolder holder, int position) {

        // Each bind reads the entry at the position RecyclerView asks for, so the list must not
        // shrink without the adapter being notified.
        ReceiveAddress info = mDataList.get(position);
        if (info != null) {
            String name = info.getUserName();
            String mobile = info.getUserMobile();
            String address = info.getUserAddress();

            // The three strings are shown as stored, with no labels or formatting added.
            holder.mNameTv.setText(name);
            holder.mMobileTv.setText(mobile);
            holder.mAddressTv.setText(address);
        }
    }

    @Override
    public int getItemCount() {
        return mDataList == null ? 0 : mDataList.size();
    }

    public static class AplHolder extends RecyclerView.ViewHolder {

        private TextView mNameTv;
        private TextView mMobileTv;
        private TextView mAddressTv;

        public AplHolder(View itemView, OnRvItemClickListener clickListener) {
            super(itemView);

            mNameTv = itemView.findViewById(R.id.adapter_receive_address_list_name_tv);
            mMobileTv = itemView.findViewById(R.id.adapter_receive_address_list_mobile_tv);
            mAddressTv = itemView.findViewById(R.id.adapter_receive_address_list_address_tv);

            // The delete view only needs a click listener, so it is looked up once here and not
            // kept as a field.
            View deleteTv = itemView.findViewById(R.id.adapter_receive_address_list_opt_delete_tv);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onClick(PRES_ITEM_TYPE_ITEM, getAdapterPosition());
                    }
                }
            });

            // As a clickable child, the delete view consumes its own tap, so a delete never also
            // triggers the row tap above.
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
