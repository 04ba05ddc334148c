// Stand-in for the fcalendar library's com.azurechen.fcalendar.data.CalendarAdapter (a calendar widget
// library that no registry here serves), written from the app's calls: the month that a FlexibleCalendar
// shows, as whole weeks from Monday to Sunday, and the view of each of their days.
package com.azurechen.fcalendar.data;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CalendarAdapter {

    private final Context mContext;
    private final Calendar mCal;
    private final List<Day> mItemList = new ArrayList<>();

    public CalendarAdapter(Context context, Calendar cal) {
        mContext = context;
        mCal = Calendar.getInstance();
        mCal.clear();
        mCal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 1);
        refresh();
    }

    public int getYear() {
        return mCal.get(Calendar.YEAR);
    }

    public int getMonth() {
        return mCal.get(Calendar.MONTH);
    }

    public void setMonth(int year, int month) {
        mCal.set(year, month, 1);
        refresh();
    }

    public int getCount() {
        return mItemList.size();
    }

    public Day getItem(int position) {
        return mItemList.get(position);
    }

    public View getView(int position) {
        Day day = mItemList.get(position);
        TextView textView = new TextView(mContext);
        textView.setGravity(Gravity.CENTER);
        textView.setText(String.valueOf(day.getDay()));
        textView.setTextColor(day.getMonth() == getMonth() ? Color.BLACK : Color.GRAY);
        return textView;
    }

    private void refresh() {
        mItemList.clear();
        Calendar c = (Calendar) mCal.clone();
        int offset = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        int weeks = (offset + c.getActualMaximum(Calendar.DAY_OF_MONTH) + 6) / 7;
        c.add(Calendar.DATE, -offset);
        for (int i = 0; i < weeks * 7; i++) {
            mItemList.add(new Day(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)));
            c.add(Calendar.DATE, 1);
        }
    }
}
