/*
 * Renders OrderBase records with time, state, reason, a patient summary and total amount, plus
 * action buttons whose visibility comes from each order's capability flags. Every click, on the
 * row itself or on any of the seven action views, goes to the single OnRvItemClickListener as an
 * ORDER_OPT_* code with the adapter position, so the caller dispatches on the code. The listener
 * is passed from the adapter into each holder at creation; binding only changes text and
 * visibility, so all click wiring happens once per holder.
 */
package com.lanrenia.yyyt.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrenia.yyyt.R;
import com.lanrenia.yyyt.bean.OrderBase;
import com.lanrenia.yyyt.interfa.OnRvItemClickListener;
import com.lanrenia.yyyt.util.StringUtils;

import java.util.List;

/**
 * 医嘱 进行中 未支付
 */
public class AdapterOrderList extends RecyclerView.Adapter<AdapterOrderList.AolHolder> {

    /**
     * Codes sent as the first argument of OnRvItemClickListener.onClick: 0 for a tap on the row, 1
     * to 7 for the action buttons; the caller must compare against these same constants.
     */
    public final static  int ORDER_OPT_ITEM = 0;
    public final static  int ORDER_OPT_CANCEL = 1;
    public final static  int ORDER_OPT_PAY = 2;
    public final static  int ORDER_OPT_EDIT = 3;
    public final static  int ORDER_OPT_NEW = 4;
    public final static  int ORDER_OPT_DELETE = 5;
    public final static  int ORDER_OPT_FINISH = 6;
    public final static  int ORDER_OPT_COMMENT = 7;


    private Context mContext;
    private List<OrderBase> mDataList;
    private OnRvItemClickListener mClickListener;


    public AdapterOrderList(Context context, List<OrderBase> dataList, OnRvItemClickListener clickListener) {
        this.mContext = context;
        this.mDataList = dataList;
        mClickListener = clickListener;
    }

    @NonNull
    @Override
    public AolHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AolHolder(
                LayoutInflater.from(mContext).inflate(R.layout.adapter_order_list, parent, false), mClickListener);
    }

    @Override public void onBindViewHolder(@NonNull AolHolder holder, int position) {
        // A null entry skips both text and button visibility, so a recycled holder would keep the
        // previous order's buttons.
        OrderBase info = mDataList.get(position);
        if (null != info) {
            String time = info.getTimeText();
            String stateName = info.getStateText();
            String reason = info.getReason();
            String name = info.getPat_name();
            String sex = info.getGenderText();
            String age = info.getPat_age();
            String money = info.getTotal_money();

            // The placeholder stays unless name, gender text and age are all non-empty; with all
            // three set, name "A", age "30", gender "男" gives "就诊人：A   30岁   男".
            String patientInfo = "就诊人：暂无";
            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(sex) && !TextUtils.isEmpty(age)) {
                patientInfo = "就诊人：" + name + "   " + age + "岁   " + sex;
            }
            holder.mTimeTv.setText("医诊时间：" + time);
            holder.mDescTv.setText(reason);
            holder.mStateTv.setText(stateName);
            holder.mNameTv.setText(patientInfo);

            // The total passes through StringUtils.convertHerbMoneyTotal; a null time above shows
            // as "医诊时间：null" since it is not checked.
            holder.mMoneyTv.setText("¥" + StringUtils.convertHerbMoneyTotal(money));

            // 各种可用状态
            holder.mOptionCancelTv.setVisibility(info.isCanPay() ? View.VISIBLE : View.GONE);
            // Cancel and pay both follow isCanPay, so they always appear and disappear together;
            // every other button has its own flag.
            holder.mOptionPayTv.setVisibility(info.isCanPay() ? View.VISIBLE : View.GONE);
            // Each button is set on every bind, to VISIBLE or GONE, because holders are recycled;
            // setting only the visible case would leave buttons from an earlier order on screen.
            holder.mOptionEditTv.setVisibility(info.isCanEdit() ? View.VISIBLE : View.GONE);
            holder.mOptionNewTv.setVisibility(info.isCanNew() ? View.VISIBLE : View.GONE);
            holder.mOptionDeleteTv.setVisibility(info.isCanDelete() ? View.VISIBLE : View.GONE);
            holder.mOptionFinishTv.setVisibility(info.isCanFinish() ? View.VISIBLE : View.GONE);
            holder.mOptionCommentTv.setVisibility(info.isCanComment() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mDataList == null ? 0 : mDataList.size();
    }

    public static class AolHolder extends RecyclerView.ViewHolder {

        private TextView mTimeTv;
        private TextView mStateTv;
        private TextView mDescTv;
        private TextView mNameTv;
        private TextView mMoneyTv;

        private View mOptionLay;
        /**
         * Typed as plain View because only visibility and click listeners are used on the action
         * buttons.
         */
        private View mOptionCancelTv;
        private View mOptionPayTv;
        private View mOptionDeleteTv;

        private View mOptionFinishTv;
        private View mOptionCommentTv;


        private View mOptionEditTv;
        private View mOptionNewTv;


        /**
         * All eight listeners are attached once per holder and capture the constructor argument,
         * not the adapter field; a null listener turns every tap into a no-op.
         */
        public AolHolder(View itemView, OnRvItemClickListener clickListener) {
            super(itemView);
            mTimeTv = itemView.findViewById(R.id.adapter_order_list_time_tv);
            mStateTv = itemView.findViewById(R.id.adapter_order_list_state_tv);
            mDescTv = itemView.findViewById(R.id.adapter_order_list_desc_tv);
            mNameTv = itemView.findViewById(R.id.adapter_order_list_name_tv);
            mMoneyTv = itemView.findViewById(R.id.adapter_order_list_money_tv);

            mOptionLay = itemView.findViewById(R.id.adapter_order_list_opt_lay);
            mOptionCancelTv = itemView.findViewById(R.id.adapter_order_list_opt_cancel_tv);
            mOptionPayTv = itemView.findViewById(R.id.adapter_order_list_opt_pay_tv);
            mOptionEditTv = itemView.findViewById(R.id.adapter_order_list_opt_edit_tv);
            mOptionNewTv = itemView.findViewById(R.id.adapter_order_list_opt_new_tv);
            mOptionDeleteTv = itemView.findViewById(R.id.adapter_order_list_opt_delete_tv);

            // 完成评论
            mOptionFinishTv = itemView.findViewById(R.id.adapter_order_list_opt_finish_tv);
            mOptionCommentTv = itemView.findViewById(R.id.adapter_order_list_opt_comment_tv);


            itemView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (clickListener != null) {
                        // A tap on a visible button is consumed by that button's own listener, so
                        // it does not also send ORDER_OPT_ITEM for the row.
                        clickListener.onClick(ORDER_OPT_ITEM, getAdapterPosition());
                    }
                }
            });

            // 完成 - 评价
            mOptionCommentTv.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (clickListener != null) {
                        // Position is read when the click happens, so it tracks list changes; it
                        // can be RecyclerView.NO_POSITION (-1) during a removal and is passed on
                        // unchecked.
                        clickListener.onClick(ORDER_OPT_COMMENT, getAdapterPosition());
                    }
                }
            });
            // 完成 - 确认完成
            mOptionFinishTv.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (clickListener != null) {
                        // Reachable only for orders whose isCanFinish was true at bind, since the
                        // view is GONE otherwise.
                        clickListener.onClick(ORDER_OPT_FINISH, getAdapterPosition());
                    }
                }
            });
            // 完成 - 删除
            mOptionDeleteTv.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (clickListener != null) {
                        // The adapter does not remove the row itself; the caller must change the
                        // list and notify after handling this code.
                        clickListener.onClick(ORDER_OPT_DELETE, getAdapterPosition());
                    }
                }
            });

            // 完成 - 新开
            mOptionNewTv.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onClick(ORDER_OPT_NEW, getAdapterPosition());
                    }
                }
            });

            // 完成 - 编辑
            mOptionEditTv.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onClick(ORDER_OPT_EDIT, getAdapterPosition());
                    }
                }
            });

            // 未支付 - 支付
            mOptionPayTv.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (clickListener != null) {
                        // Pay and cancel share the isCanPay flag, so either code arrives only for
                        // orders that were payable when bound.
                        clickListener.onClick(ORDER_OPT_PAY, getAdapterPosition());
                    }
                }
            });

            // 未支付 - 取消
            mOptionCancelTv.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (clickListener != null) {
                        // Like the other actions, this only reports the code and position; any
                        // change to the order and the list is left to the caller.
                        clickListener.onClick(ORDER_OPT_CANCEL, getAdapterPosition());
                    }
                }
            });
        }
    }
}
