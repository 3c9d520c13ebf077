/*
 * Gives each grid cell left and right offsets whose sum is the same for every column, so cells
 * keep equal widths. Every row except the first also gets a top gap.
 */
package com.lanrenia.yyyt.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 网格列表的间距：格子之间（横向、纵向）留相同的间距，四周不留
 */
public class RvGridManagerItemDecoration extends RecyclerView.ItemDecoration {
    private int mSpacing;

    public RvGridManagerItemDecoration(Context context, int spacing) {
        mSpacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // A layout manager that is not a grid counts as one column, so items get left 0, right 0
        // and only the top gap.
        int spanCount = 1;
        RecyclerView.LayoutManager manager = parent.getLayoutManager();
        if (manager instanceof GridLayoutManager) {
            spanCount = ((GridLayoutManager) manager).getSpanCount();
        }
        int position = parent.getChildAdapterPosition(view);
        // A view with no adapter position (negative) gets no offsets set.
        if (position < 0) {
            return;
        }
        // Example with spacing 30 and 3 columns: column 0 gets left 0 and right 20, column 1 gets
        // 10 and 10, column 2 gets 20 and 0, and every column sums to 20.
        int column = position % spanCount;
        // 每个格子分到的左右间距之和相同，所以格子等宽
        outRect.left = column * mSpacing / spanCount;
        outRect.right = mSpacing - (column + 1) * mSpacing / spanCount;
        if (position >= spanCount) {
            outRect.top = mSpacing;
        }
    }
}
