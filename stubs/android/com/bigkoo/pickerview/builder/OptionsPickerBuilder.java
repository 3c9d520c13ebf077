/*
 * This project's small replacement for the API of com.bigkoo.pickerview (Android-PickerView 4.x),
 * written from the app's call sites: sets the looks of a three-column picker dialog and builds it.
 */
package com.bigkoo.pickerview.builder;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;

public class OptionsPickerBuilder {

    private final Context mContext;
    private final OnOptionsSelectListener mListener;
    private String mSubmitText = "OK";
    private String mCancelText = "Cancel";
    private String mTitleText = "";
    private int mSubCalSize = 17;
    private int mTitleSize = 18;
    private int mTitleColor = Color.BLACK;
    private int mSubmitColor = Color.BLUE;
    private int mCancelColor = Color.BLUE;
    private int mTitleBgColor = Color.WHITE;
    private int mBgColor = Color.WHITE;
    private int mContentTextSize = 18;
    private boolean mOutSideCancelable = true;
    private boolean mIsDialog;
    private boolean mRestoreItem;

    public OptionsPickerBuilder(Context context, OnOptionsSelectListener listener) {
        mContext = context;
        mListener = listener;
    }

    public OptionsPickerBuilder setSubmitText(String text) {
        mSubmitText = text;
        return this;
    }

    public OptionsPickerBuilder setCancelText(String text) {
        mCancelText = text;
        return this;
    }

    public OptionsPickerBuilder setTitleText(String text) {
        mTitleText = text;
        return this;
    }

    /** Text size (sp) of the submit and cancel texts. */
    public OptionsPickerBuilder setSubCalSize(int size) {
        mSubCalSize = size;
        return this;
    }

    public OptionsPickerBuilder setTitleSize(int size) {
        mTitleSize = size;
        return this;
    }

    public OptionsPickerBuilder setTitleColor(int color) {
        mTitleColor = color;
        return this;
    }

    public OptionsPickerBuilder setSubmitColor(int color) {
        mSubmitColor = color;
        return this;
    }

    public OptionsPickerBuilder setCancelColor(int color) {
        mCancelColor = color;
        return this;
    }

    public OptionsPickerBuilder setTitleBgColor(int color) {
        mTitleBgColor = color;
        return this;
    }

    /** Background of the columns. */
    public OptionsPickerBuilder setBgColor(int color) {
        mBgColor = color;
        return this;
    }

    /** Text size (sp) of the rows of the columns. */
    public OptionsPickerBuilder setContentTextSize(int size) {
        mContentTextSize = size;
        return this;
    }

    /** The columns draw no labels, so there is nothing to centre. */
    public OptionsPickerBuilder isCenterLabel(boolean centerLabel) {
        return this;
    }

    /** The columns are lists that end at their last row: they never wrap round. */
    public OptionsPickerBuilder setCyclic(boolean cyclic1, boolean cyclic2, boolean cyclic3) {
        return this;
    }

    /** Whether a tap outside the dialog dismisses it. */
    public OptionsPickerBuilder setOutSideCancelable(boolean cancelable) {
        mOutSideCancelable = cancelable;
        return this;
    }

    /** true: a dialog in the middle of the screen; false: a full-width sheet at the bottom. */
    public OptionsPickerBuilder isDialog(boolean isDialog) {
        mIsDialog = isDialog;
        return this;
    }

    /** true: a change in one column sets the columns after it back to their first row. */
    public OptionsPickerBuilder isRestoreItem(boolean restoreItem) {
        mRestoreItem = restoreItem;
        return this;
    }

    public <T> OptionsPickerView<T> build() {
        LinearLayout root = new LinearLayout(mContext);
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout titleBar = new LinearLayout(mContext);
        titleBar.setBackgroundColor(mTitleBgColor);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        TextView cancel = text(mCancelText, mSubCalSize, mCancelColor);
        TextView title = text(mTitleText, mTitleSize, mTitleColor);
        title.setGravity(Gravity.CENTER);
        TextView submit = text(mSubmitText, mSubCalSize, mSubmitColor);
        titleBar.addView(cancel);
        titleBar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        titleBar.addView(submit);
        root.addView(titleBar);

        LinearLayout columnBar = new LinearLayout(mContext);
        columnBar.setBackgroundColor(mBgColor);
        ListView[] columns = new ListView[3];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = new ListView(mContext);
            columnBar.addView(columns[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        root.addView(columnBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(220)));

        Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        dialog.setCanceledOnTouchOutside(mOutSideCancelable);
        Window window = dialog.getWindow();
        if (window != null && !mIsDialog) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        return new OptionsPickerView<>(dialog, submit, cancel, columns, mContentTextSize, mRestoreItem, mListener);
    }

    private TextView text(String text, int sizeSp, int color) {
        TextView view = new TextView(mContext);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTextColor(color);
        view.setPadding(dp(15), dp(10), dp(15), dp(10));
        return view;
    }

    private int dp(int value) {
        return (int) (value * mContext.getResources().getDisplayMetrics().density + 0.5f);
    }
}
