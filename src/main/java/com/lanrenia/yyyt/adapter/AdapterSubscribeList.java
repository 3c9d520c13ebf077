/*
 * Feeds a RecyclerView with SubscribeList entries, showing the patient name, a time string, and
 * gender plus age combined into one line. Row taps go to the shared listener as type 0 with the
 * adapter position looked up at tap time. The list is shared by reference and read on every bind.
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
import com.lanrenia.yyyt.bean.SubscribeList;
import com.lanrenia.yyyt.interfa.OnRvItemClickListener;

import java.util.List;

/**
 * 预约列表Adapter
 *
 */
public class AdapterSubscribeList extends RecyclerView.Adapter<AdapterSubscribeList.AslHolder> {

    private Context mContext;
    private List<SubscribeList> mDataList;
    private OnRvItemClickListener mClickListener;

    /**
     * The list is kept without copying; a null list makes getItemCount return 0, so nothing is
     * bound.
     */
    public AdapterSubscribeList(Context context, List<SubscribeList> dataList, OnRvItemClickListener onClickListener) {
        mContext = context;
        mDataList = dataList;
        mClickListener = onClickListener;
    }

    @NonNull
    @Override
    public AslHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_subscribe_list, parent, false);
        return new AslHolder(convertView, mClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull AslHolder holder, int position) {

        SubscribeList info = mDataList.get(position);
        if (info != null) {
            String name = info.getPat_name();
            String time = info.getTime();
            String age = info.getPat_age();
            // Gender comes from getGenderText rather than a raw field, so the row shows whatever
            // label the bean produces.
            String sex = info.getGenderText();

            holder.mUserNameTv.setText(name);
            holder.mTimeTv.setText(time);
            // For example, sex "男" and age "30" give "男   30岁", with three spaces between them. A
            // null part is printed by string concatenation as "null".
            holder.mContentTv.setText(sex + "   " + age + "岁");
        }
    }

    @Override
    public int getItemCount() {
        return mDataList == null ? 0 : mDataList.size();
    }

    public static class AslHolder extends RecyclerView.ViewHolder {

        private TextView mUserNameTv;
        private TextView mContentTv;
        private TextView mTimeTv;

        public AslHolder(View itemView, OnRvItemClickListener clickListener) {
            super(itemView);

            mUserNameTv = itemView.findViewById(R.id.adapter_subscribe_user_name_tv);
            mContentTv = itemView.findViewById(R.id.adapter_subscribe_content_tv);
            mTimeTv = itemView.findViewById(R.id.adapter_subscribe_time_tv);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        // Type 0 is the only code this adapter sends, because rows have a single
                        // tappable area.
                        clickListener.onClick(0, getAdapterPosition());
                    }
                }
            });
        }

    }

}
