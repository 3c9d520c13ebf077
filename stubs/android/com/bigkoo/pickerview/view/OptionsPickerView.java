/*
 * This project's small replacement for the API of com.bigkoo.pickerview (Android-PickerView 4.x),
 * written from the app's call sites: a dialog with three linked columns (such as province, city,
 * area) and a submit and a cancel text in its title bar.
 */
package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shows three linked columns in a dialog as lists picked by tapping a row, where the library uses
 * scrolling wheels. A tap stores that row's index, resets the later columns to their first row
 * when restore is on, and refills those columns from the nested option lists. Submit passes the
 * three stored indices to the listener and then dismisses the dialog; cancel only dismisses it.
 */
public class OptionsPickerView<T> {

    private final Dialog mDialog;
    private final ListView[] mColumns;
    private final int mTextSize;
    private final boolean mRestoreItem;
    private final int[] mSelected = new int[3];
    private List<T> mOptions1 = Collections.emptyList();
    private List<List<T>> mOptions2;
    private List<List<List<T>>> mOptions3;

    /** Made by OptionsPickerBuilder.build(), which lays out the dialog and its views. */
    public OptionsPickerView(Dialog dialog, final View submit, View cancel, ListView[] columns,
                             int textSize, boolean restoreItem, final OnOptionsSelectListener listener) {
        mDialog = dialog;
        mColumns = columns;
        mTextSize = textSize;
        mRestoreItem = restoreItem;
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onOptionsSelect(mSelected[0], mSelected[1], mSelected[2], submit);
                }
                mDialog.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        for (int i = 0; i < columns.length; i++) {
            final int column = i;
            columns[i].setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            columns[i].setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    mSelected[column] = position;
                    for (int next = column + 1; next < mSelected.length; next++) {
                        mSelected[next] = mRestoreItem ? 0 : mSelected[next];
                    }
                    refill(column + 1);
                }
            });
        }
    }

    public void setPicker(List<T> options1, List<List<T>> options2, List<List<List<T>>> options3) {
        mOptions1 = options1;
        mOptions2 = options2;
        mOptions3 = options3;
        refill(0);
    }

    public void setSelectOptions(int option1, int option2, int option3) {
        mSelected[0] = option1;
        mSelected[1] = option2;
        mSelected[2] = option3;
        refill(0);
    }

    public void show() {
        mDialog.show();
    }

    /** Fills the columns from the given one on with the rows that the selections before them lead to. */
    private void refill(int from) {
        if (from <= 0) {
            fill(0, mOptions1);
        }
        if (from <= 1) {
            fill(1, pick(mOptions2, mSelected[0]));
        }
        if (from <= 2) {
            fill(2, pick(pick(mOptions3, mSelected[0]), mSelected[1]));
        }
    }

    private <E> List<E> pick(List<List<E>> lists, int index) {
        if (lists == null || index >= lists.size()) {
            return Collections.emptyList();
        }
        return lists.get(index);
    }

    private void fill(int column, List<T> rows) {
        if (rows == null) {
            rows = Collections.emptyList();
        }
        // A selection beyond the rows (a shorter list, or no restore) falls to the last row.
        mSelected[column] = Math.max(0, Math.min(mSelected[column], rows.size() - 1));
        ListView list = mColumns[column];
        list.setAdapter(new ArrayAdapter<T>(list.getContext(),
                android.R.layout.simple_list_item_activated_1, new ArrayList<>(rows)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
                return view;
            }
        });
        if (!rows.isEmpty()) {
            list.setItemChecked(mSelected[column], true);
            list.setSelection(mSelected[column]);
        }
    }
}
