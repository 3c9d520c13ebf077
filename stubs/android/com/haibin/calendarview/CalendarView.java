/*
 * This project's small replacement for the API of com.haibin.calendarview (CalendarView 3.x),
 * written from the app's call sites: a grid of the days of the current month, showing the marks
 * given by setSchemeDate and reporting taps on days.
 */
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

public class CalendarView extends LinearLayout {

    private static final String[] WEEK_NAMES = {"日", "一", "二", "三", "四", "五", "六"};

    private final int mCurYear;
    private final int mCurMonth;
    private final int mCurDay;
    /** The days of the month shown, and the cell of each. */
    private final List<Calendar> mDays = new ArrayList<>();
    private final List<TextView> mCells = new ArrayList<>();
    private String mMinKey = "";
    private String mMaxKey = "99999999";
    private Map<String, Calendar> mSchemes = Collections.emptyMap();
    private Calendar mSelected;
    private OnCalendarSelectListener mSelectListener;
    private OnCalendarInterceptListener mInterceptListener;

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        java.util.Calendar today = java.util.Calendar.getInstance();
        mCurYear = today.get(java.util.Calendar.YEAR);
        mCurMonth = today.get(java.util.Calendar.MONTH) + 1;
        mCurDay = today.get(java.util.Calendar.DAY_OF_MONTH);

        LinearLayout header = new LinearLayout(context);
        for (String name : WEEK_NAMES) {
            TextView cell = cell(context, header);
            cell.setText(name);
            cell.setTextColor(Color.GRAY);
        }
        addView(header);

        GregorianCalendar first = new GregorianCalendar(mCurYear, mCurMonth - 1, 1);
        int offset = first.get(java.util.Calendar.DAY_OF_WEEK) - 1;
        int dayCount = first.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
        LinearLayout row = null;
        for (int i = 0; i < offset + dayCount || i % 7 != 0; i++) {
            if (i % 7 == 0) {
                row = new LinearLayout(context);
                addView(row);
            }
            TextView cell = cell(context, row);
            int day = i - offset + 1;
            if (day >= 1 && day <= dayCount) {
                final Calendar calendar = new Calendar();
                calendar.setYear(mCurYear);
                calendar.setMonth(mCurMonth);
                calendar.setDay(day);
                cell.setContentDescription(calendar.toString());
                cell.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        choose(calendar, true);
                    }
                });
                mDays.add(calendar);
                mCells.add(cell);
            }
        }
        render();
    }

    public int getCurYear() {
        return mCurYear;
    }

    public int getCurMonth() {
        return mCurMonth;
    }

    /** The days of the month shown (the current month), in order. */
    public List<Calendar> getCurrentMonthCalendars() {
        return new ArrayList<>(mDays);
    }

    /** Selects today, reporting it as a selection that was not a tap. */
    public void scrollToCurrent() {
        Calendar today = mDays.get(mCurDay - 1);
        if (inRange(today)) {
            choose(today, false);
        }
    }

    /** Days outside min..max (both included) can't be selected. */
    public void setRange(int minYear, int minMonth, int minDay, int maxYear, int maxMonth, int maxDay) {
        mMinKey = key(minYear, minMonth, minDay);
        mMaxKey = key(maxYear, maxMonth, maxDay);
        render();
    }

    /** Marks the days whose yyyyMMdd key (Calendar.toString()) is in the map with their scheme. */
    public void setSchemeDate(Map<String, Calendar> schemes) {
        mSchemes = schemes;
        render();
    }

    public void setOnCalendarSelectListener(OnCalendarSelectListener listener) {
        mSelectListener = listener;
    }

    public void setOnCalendarInterceptListener(OnCalendarInterceptListener listener) {
        mInterceptListener = listener;
    }

    /** Only the current month is shown, so the year never changes. */
    public void setOnYearChangeListener(OnYearChangeListener listener) {
    }

    /** Only the current month is shown, so the month never changes. */
    public void setOnMonthChangeListener(OnMonthChangeListener listener) {
    }

    private void choose(Calendar calendar, boolean isClick) {
        if (!inRange(calendar)) {
            if (mSelectListener != null) {
                mSelectListener.onCalendarOutOfRange(calendar);
            }
        } else if (mInterceptListener != null && mInterceptListener.onCalendarIntercept(calendar)) {
            mInterceptListener.onCalendarInterceptClick(calendar, isClick);
        } else {
            mSelected = calendar;
            render();
            if (mSelectListener != null) {
                mSelectListener.onCalendarSelect(calendar, isClick);
            }
        }
    }

    private boolean inRange(Calendar calendar) {
        String key = calendar.toString();
        return key.compareTo(mMinKey) >= 0 && key.compareTo(mMaxKey) <= 0;
    }

    private static String key(int year, int month, int day) {
        Calendar calendar = new Calendar();
        calendar.setYear(year);
        calendar.setMonth(month);
        calendar.setDay(day);
        return calendar.toString();
    }

    /** Shows each day's number, its scheme under it, whether it is in range and the selection. */
    private void render() {
        for (int i = 0; i < mDays.size(); i++) {
            Calendar day = mDays.get(i);
            TextView cell = mCells.get(i);
            Calendar scheme = mSchemes.get(day.toString());
            String number = String.valueOf(day.getDay());
            if (scheme != null && scheme.scheme != null) {
                SpannableString text = new SpannableString(number + "\n" + scheme.scheme);
                text.setSpan(new ForegroundColorSpan(scheme.schemeColor), number.length() + 1,
                        text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                cell.setText(text);
            } else {
                cell.setText(number);
            }
            cell.setTextColor(inRange(day) ? Color.BLACK : Color.LTGRAY);
            cell.setBackgroundColor(day == mSelected ? 0xFFCCE0F5 : Color.TRANSPARENT);
        }
    }

    private static TextView cell(Context context, LinearLayout row) {
        TextView cell = new TextView(context);
        cell.setGravity(Gravity.CENTER);
        int height = (int) (48 * context.getResources().getDisplayMetrics().density);
        row.addView(cell, new LayoutParams(0, height, 1));
        return cell;
    }

    public interface OnCalendarSelectListener {

        /** A day outside the range set by setRange was tapped. */
        void onCalendarOutOfRange(Calendar calendar);

        /** A day was selected, by a tap (isClick) or by scrollToCurrent. */
        void onCalendarSelect(Calendar calendar, boolean isClick);
    }

    public interface OnYearChangeListener {

        void onYearChange(int year);
    }

    public interface OnMonthChangeListener {

        void onMonthChange(int year, int month);
    }

    public interface OnCalendarInterceptListener {

        /** true keeps the day from being selected: onCalendarInterceptClick is called instead. */
        boolean onCalendarIntercept(Calendar calendar);

        void onCalendarInterceptClick(Calendar calendar, boolean isClick);
    }
}
