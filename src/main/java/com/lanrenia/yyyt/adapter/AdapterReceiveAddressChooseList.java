/*
 * Shows ReceiveAddress entries as selectable rows, each with name, mobile number, address and a
 * check icon driven by the entry's selected flag. Row taps reach the shared listener as type 0
 * with the current adapter position. The adapter never changes selection itself: the caller
 * updates the flags in the shared list and notifies the adapter so the icons are redrawn.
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
import com.lanrenia.yyyt.bean.ReceiveAddress;
import com.lanrenia.yyyt.interfa.OnRvItemClickListener;

import java.util.List;

/**
 * 收货地址选择列表Adapter
 *
 */
public class AdapterReceiveAddressChooseList extends RecyclerView.Adapter<AdapterReceiveAddressChooseList.AplHolder> {

    private Context mContext;
    private List<ReceiveAddress> mDataList;
    private OnRvItemClickListener mClickListener;

    /**
     * The list is kept by reference, so entries added or re-flagged later appear once the adapter
     * is notified.
     */
    public AdapterReceiveAddressChooseList(Context context, List<ReceiveAddress> dataList, OnRvItemClickListener onClickListener) {
        mContext = context;
        mDataList = dataList;
        mClickListener = onClickListener;
    }

    @NonNull
    @Override
    public AplHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View convertView = LayoutInflater.from(mContext)
                .inflate(R.layout.adapter_receive_address_choose_list, parent, false);
        // The listener is handed to each holder as it is created, so every row reports to the same
        // callback.
        return new AplHolder(convertView, mClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull AdapterReceiveAddressChooseList.AplHolder holder, int position) {

        ReceiveAddress info = mDataList.get(position);
        if (info != null) {
            String name = info.getUserName();
            String mobile = info.getUserMobile();
            String address = info.getUserAddress();

            holder.mNameTv.setText(name);
            holder.mMobileTv.setText(mobile);
            holder.mAddressTv.setText(address);

            // Both icon states are set explicitly so a recycled holder never carries over the
            // check mark of the row it showed before.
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
        private TextView mMobileTv;
        private TextView mAddressTv;

        public AplHolder(View itemView, OnRvItemClickListener clickListener) {
            super(itemView);

            mCheckIv = itemView.findViewById(R.id.adapter_receive_address_choose_iv);
            mNameTv = itemView.findViewById(R.id.adapter_receive_address_choose_name_tv);
            mMobileTv = itemView.findViewById(R.id.adapter_receive_address_choose_mobile_tv);
            mAddressTv = itemView.findViewById(R.id.adapter_receive_address_choose_address_tv);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        // The position is looked up at tap time so recycling does not make it
                        // stale. It is -1 (NO_POSITION) if the holder currently has no position.
                        clickListener.onClick(0, getAdapterPosition());
                    }
                }
            });
        }

    }

}
