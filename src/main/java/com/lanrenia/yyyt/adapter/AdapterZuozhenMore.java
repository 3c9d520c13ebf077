/*
 * Binds a list of VisitInfo entries into RecyclerView rows that show a name, address and time
 * slot, and styles each row so the rows together look like one rounded white card. The constructor
 * stores the context and list and computes a vertical padding once. onCreateViewHolder inflates a
 * row and AzmHolder caches its text views. onBindViewHolder then fills in the text and picks a
 * background from the row's position, and getItemCount treats a null list as empty.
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
import com.lanrenia.yyyt.bean.VisitInfo;
import com.lanrenia.yyyt.util.ResourceUtils;

import java.util.List;

public class AdapterZuozhenMore extends RecyclerView.Adapter<AdapterZuozhenMore.AzmHolder> {

    private Context mContext;
    private List<VisitInfo> mDataList;
    /**
     * Vertical padding in pixels from ResourceUtils.dpToPx(10). It is applied only to the top of
     * the first row and the bottom of the last row.
     */
    private int mPaddingTb;

    public AdapterZuozhenMore(Context mContext, List<VisitInfo> mDataList) {
        this.mContext = mContext;
        // The list is stored by reference, not copied.
        this.mDataList = mDataList;
        mPaddingTb = ResourceUtils.dpToPx(10);
    }

    @NonNull
    @Override
    public AzmHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AzmHolder(LayoutInflater.from(mContext).inflate(R.layout.adapter_zuozhen_more, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull AzmHolder holder, int position) {
        VisitInfo info = mDataList.get(position);
        holder.mNameTv.setText(info.getVname());
        holder.mAddressTv.setText(info.getVaddress());
        holder.mTimeTv.setText(info.getTimeslot());

        // rounded corners only on the outer edges of the whole list
        int allSize = mDataList.size();
        // Each branch sets both the background and all four paddings because holders are recycled:
        // a holder that last showed the first row would otherwise keep its top padding when
        // rebound to a middle row. Example with 4 items: position 0 gets the top-rounded drawable
        // and top padding, positions 1 and 2 get plain white with no padding, and position 3 gets
        // the bottom-rounded drawable and bottom padding.
        if (allSize == 1) {
            holder.mMainView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.round_white_bg));
            holder.mMainView.setPadding(0, mPaddingTb, 0, mPaddingTb);
        } else if (position == 0) {
            holder.mMainView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.round_top_white_bg));
            holder.mMainView.setPadding(0, mPaddingTb, 0, 0);
        } else if (allSize == 2 || position == allSize - 1) {
            holder.mMainView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.round_bottom_white_bg));
            holder.mMainView.setPadding(0, 0, 0, mPaddingTb);
        } else {
            holder.mMainView.setBackgroundColor(mContext.getResources().getColor(R.color.color_white));
            holder.mMainView.setPadding(0, 0, 0, 0);
        }
    }

    @Override
    public int getItemCount() {
        // Returning 0 for a null list means onBindViewHolder, which reads mDataList directly, is
        // not reached.
        return mDataList == null ? 0 : mDataList.size();
    }

    public static class AzmHolder extends RecyclerView.ViewHolder {

        /**
         * The inflated row root; the background and padding chosen in onBindViewHolder go on it,
         * not on a child view.
         */
        private View mMainView;
        private TextView mNameTv;
        private TextView mAddressTv;
        private TextView mTimeTv;

        public AzmHolder(View itemView) {
            super(itemView);
            mMainView = itemView;
            mNameTv = itemView.findViewById(R.id.adapter_zuozhen_more_name_tv);
            mAddressTv = itemView.findViewById(R.id.adapter_zuozhen_more_address_tv);
            mTimeTv = itemView.findViewById(R.id.adapter_zuozhen_more_time_tv);
        }
    }
}
