/*
 * Small view helpers: a RecyclerView end-of-list check, visibility setters that ignore null and
 * touch a view only when its state changes, and a price formatter that prefixes ¥ and sizes the
 * amount with a span.
 */
package com.lanrenia.yyyt.util;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.TextView;

public class ViewUtils {
    public static boolean canRecyclerViewLoadMore(RecyclerView recyclerView) {
        boolean canLoadMore = false;
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        // GridLayoutManager is tested first because it extends LinearLayoutManager; any other
        // manager gives false.
        if(manager instanceof GridLayoutManager) {
            GridLayoutManager layoutManager = (GridLayoutManager) manager;
            int lastCompletelyVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();
            // True when the last item is fully visible. With an empty adapter both sides are -1
            // (NO_POSITION, and 0 minus 1), so it also returns true.
            if(lastCompletelyVisibleItemPosition == (layoutManager.getItemCount() - 1)) {
                canLoadMore = true;
            }
        } else if(manager instanceof LinearLayoutManager) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) manager;
            int lastCompletelyVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();
            if(lastCompletelyVisibleItemPosition == (layoutManager.getItemCount() - 1)) {
                canLoadMore = true;
            }
        }

        return canLoadMore;
    }

    public static void setViewVisible(View view, boolean visible) {
        if(view != null) {
            // Hiding uses GONE, so the view gives up its layout space; setViewVisibility can set
            // INVISIBLE instead.
            if(visible) {
                if(view.getVisibility() != View.VISIBLE) {
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                if (View.GONE != view.getVisibility()) {
                    view.setVisibility(View.GONE);
                }
            }
        }
    }

    public static void setViewVisibility(View view, int visibleState) {
        if(view != null) {
            if(visibleState != view.getVisibility()) {
                view.setVisibility(visibleState);
            }
        }
    }

    public static void convertHerbMoneyShow(TextView tv, int tvSize, String money) {
        // Null or whitespace-only money clears the text.
        if(money != null && !"".equals(money.trim())) {
            String newMoney = "¥" + StringUtils.convertHerbMoneyItem(money);
            // The span starts after the ¥ sign, so only the amount takes tvSize pixels. If
            // convertHerbMoneyItem yields "12.50", "¥12.50" is spanned from index 1 to 6 and the
            // sign keeps the TextView's own size.
            int spanStart = 1;
            int spanEnd = newMoney.length();
            SpannableString span = new SpannableString(newMoney);
            span.setSpan(new AbsoluteSizeSpan(tvSize), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            tv.setText(span);
        } else {
            tv.setText("");
        }
    }
}
