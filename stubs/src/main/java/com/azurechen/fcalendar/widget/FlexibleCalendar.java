// Stand-in for the fcalendar library's com.azurechen.fcalendar.widget.FlexibleCalendar (a calendar widget
// library that no registry here serves), written from the app's calls: a header with the month between
// a previous and a next arrow, over a grid of day cells (the whole month when expanded, the week of the
// selected day when collapsed). Days with entries, events or other things get a coloured dot; days out of
// minDate..maxDate are dimmed and can't be picked. Its CalendarListener hears of each day picked and of
// each move to another month or week.
package com.azurechen.fcalendar.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.azurechen.fcalendar.data.CalendarAdapter;
import com.azurechen.fcalendar.data.Day;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class FlexibleCalendar extends LinearLayout {

    public interface CalendarListener {
        void onDaySelect();

        void onItemClick(View v);

        void onDataUpdate();

        void onMonthChange();

        void onWeekChange(int position);
    }

    private static final int COLOR_SELECTED = Color.rgb(0x33, 0x66, 0xCC);
    private static final int COLOR_ENTRY = Color.rgb(0x2E, 0x9E, 0x4F);
    private static final int COLOR_EVENT = Color.rgb(0xE5, 0x39, 0x35);
    private static final int COLOR_OTHER = Color.rgb(0xFF, 0x98, 0x00);

    public Calendar minDate;
    public Calendar maxDate;
    public boolean canChangeCalendar = true;

    private final TextView mTitle;
    private final LinearLayout mGrid;
    private CalendarAdapter mAdapter;
    private CalendarListener mListener;
    private Day mSelectedDay;
    private boolean mExpanded = true;
    private int mWeekPosition = 0;

    private final List<Calendar> mEntryDays = new ArrayList<>();
    private final List<Calendar> mEventsDays = new ArrayList<>();
    private final List<Calendar> mOtherDays = new ArrayList<>();

    public FlexibleCalendar(Context context) {
        this(context, null);
    }

    public FlexibleCalendar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView prev = headerArrow("\u2039");
        mTitle = new TextView(context);
        mTitle.setGravity(Gravity.CENTER);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        TextView next = headerArrow("\u203A");
        header.addView(prev);
        header.addView(mTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        header.addView(next);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mGrid = new LinearLayout(context);
        mGrid.setOrientation(VERTICAL);
        addView(mGrid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        prev.setOnClickListener(v -> move(-1));
        next.setOnClickListener(v -> move(1));
    }

    public void setAdapter(CalendarAdapter adapter) {
        mAdapter = adapter;
        mWeekPosition = Math.max(0, weekOf(mSelectedDay));
        reload();
    }

    // minDate and maxDate are set after the adapter: the cells are made again when the view is shown.
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        reload();
    }

    public void setCalendarListener(CalendarListener listener) {
        mListener = listener;
    }

    public void select(Day day) {
        mSelectedDay = day;
        int week = weekOf(day);
        if (week >= 0) {
            mWeekPosition = week;
        }
        reload();
    }

    public Day getSelectedDay() {
        return mSelectedDay;
    }

    public int getYear() {
        return mAdapter != null ? mAdapter.getYear() : Calendar.getInstance().get(Calendar.YEAR);
    }

    public int getMonth() {
        return mAdapter != null ? mAdapter.getMonth() : Calendar.getInstance().get(Calendar.MONTH);
    }

    // The month or the week is shown at once: duration is not used.
    public void expand(int duration) {
        mExpanded = true;
        reload();
    }

    /**
     * Like expand, this switches at once and ignores duration, where the library animates the
     * change over duration milliseconds.
     */
    public void collapse(int duration) {
        mExpanded = false;
        reload();
    }

    public void reloadEvents() {
        reload();
        if (mListener != null) {
            mListener.onDataUpdate();
        }
    }

    public void addEntryDays(ArrayList<Calendar> days) {
        mEntryDays.addAll(days);
        reload();
    }

    public void addEventsDays(ArrayList<Calendar> days) {
        mEventsDays.addAll(days);
        reload();
    }

    public void addOtherDays(ArrayList<Calendar> days) {
        mOtherDays.addAll(days);
        reload();
    }

    public void clearDayArrays() {
        mEntryDays.clear();
        mEventsDays.clear();
        mOtherDays.clear();
    }

    public void clearDayArraysByMonth(int month) {
        for (List<Calendar> days : Arrays.asList(mEntryDays, mEventsDays, mOtherDays)) {
            Iterator<Calendar> iterator = days.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().get(Calendar.MONTH) == month) {
                    iterator.remove();
                }
            }
        }
    }

    private TextView headerArrow(String text) {
        TextView arrow = new TextView(getContext());
        arrow.setText(text);
        arrow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        int padding = dp(12);
        arrow.setPadding(padding, 0, padding, 0);
        return arrow;
    }

    // A month back or forward when expanded, a week when collapsed.
    private void move(int step) {
        if (!canChangeCalendar || mAdapter == null) {
            return;
        }
        if (mExpanded) {
            mAdapter.setMonth(getYear(), getMonth() + step);
            mWeekPosition = 0;
            reload();
            if (mListener != null) {
                mListener.onMonthChange();
            }
            return;
        }
        Day first = mAdapter.getItem(mWeekPosition * 7);
        Calendar weekStart = Calendar.getInstance();
        weekStart.clear();
        weekStart.set(first.getYear(), first.getMonth(), first.getDay());
        weekStart.add(Calendar.DATE, 7 * step);
        Calendar edge = (Calendar) weekStart.clone();
        if (step > 0) {
            edge.add(Calendar.DATE, 6);
        }
        boolean monthChanged = edge.get(Calendar.MONTH) != getMonth() || edge.get(Calendar.YEAR) != getYear();
        if (monthChanged) {
            mAdapter.setMonth(edge.get(Calendar.YEAR), edge.get(Calendar.MONTH));
        }
        mWeekPosition = Math.max(0, weekOf(new Day(weekStart.get(Calendar.YEAR), weekStart.get(Calendar.MONTH),
                weekStart.get(Calendar.DAY_OF_MONTH))));
        reload();
        if (mListener != null) {
            mListener.onWeekChange(mWeekPosition);
            if (monthChanged) {
                mListener.onMonthChange();
            }
        }
    }

    // The row of the adapter's grid that holds the day, or -1.
    private int weekOf(Day day) {
        if (mAdapter == null || day == null) {
            return -1;
        }
        for (int i = 0; i < mAdapter.getCount(); i++) {
            if (same(mAdapter.getItem(i), day)) {
                return i / 7;
            }
        }
        return -1;
    }

    private void reload() {
        mGrid.removeAllViews();
        if (mAdapter == null) {
            return;
        }
        Calendar month = Calendar.getInstance();
        month.clear();
        month.set(getYear(), getMonth(), 1);
        String title = new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(month.getTime());
        mTitle.setText(title.substring(0, 1).toUpperCase(Locale.getDefault()) + title.substring(1));

        int weeks = mAdapter.getCount() / 7;
        mWeekPosition = Math.min(mWeekPosition, weeks - 1);
        for (int week = 0; week < weeks; week++) {
            if (!mExpanded && week != mWeekPosition) {
                continue;
            }
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(HORIZONTAL);
            for (int i = week * 7; i < week * 7 + 7; i++) {
                row.addView(cell(i), new LayoutParams(0, dp(44), 1));
            }
            mGrid.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    private View cell(int position) {
        final Day day = mAdapter.getItem(position);
        LinearLayout cell = new LinearLayout(getContext());
        cell.setOrientation(VERTICAL);
        cell.setGravity(Gravity.CENTER);

        View dayView = mAdapter.getView(position);
        if (same(day, mSelectedDay)) {
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(COLOR_SELECTED);
            dayView.setBackground(circle);
            if (dayView instanceof TextView) {
                ((TextView) dayView).setTextColor(Color.WHITE);
            }
        }
        cell.addView(dayView, new LayoutParams(dp(30), dp(30)));

        LinearLayout dots = new LinearLayout(getContext());
        dots.setOrientation(HORIZONTAL);
        addDot(dots, mEntryDays, day, COLOR_ENTRY);
        addDot(dots, mEventsDays, day, COLOR_EVENT);
        addDot(dots, mOtherDays, day, COLOR_OTHER);
        cell.addView(dots, new LayoutParams(LayoutParams.WRAP_CONTENT, dp(6)));

        if (inRange(day)) {
            cell.setOnClickListener(v -> {
                if (!inRange(day)) {
                    return;
                }
                mSelectedDay = day;
                mWeekPosition = position / 7;
                reload();
                if (mListener != null) {
                    mListener.onDaySelect();
                    mListener.onItemClick(v);
                }
            });
        } else {
            cell.setAlpha(0.3f);
        }
        return cell;
    }

    private void addDot(LinearLayout dots, List<Calendar> days, Day day, int color) {
        for (Calendar c : days) {
            if (c.get(Calendar.YEAR) == day.getYear() && c.get(Calendar.MONTH) == day.getMonth()
                    && c.get(Calendar.DAY_OF_MONTH) == day.getDay()) {
                GradientDrawable dot = new GradientDrawable();
                dot.setShape(GradientDrawable.OVAL);
                dot.setColor(color);
                View view = new View(getContext());
                view.setBackground(dot);
                LayoutParams params = new LayoutParams(dp(5), dp(5));
                params.setMargins(dp(1), 0, dp(1), 0);
                dots.addView(view, params);
                return;
            }
        }
    }

    private boolean inRange(Day day) {
        int key = key(day.getYear(), day.getMonth(), day.getDay());
        return (minDate == null || key >= key(minDate.get(Calendar.YEAR), minDate.get(Calendar.MONTH), minDate.get(Calendar.DAY_OF_MONTH)))
                && (maxDate == null || key <= key(maxDate.get(Calendar.YEAR), maxDate.get(Calendar.MONTH), maxDate.get(Calendar.DAY_OF_MONTH)));
    }

    private static int key(int year, int month, int day) {
        return year * 10000 + month * 100 + day;
    }

    private static boolean same(Day a, Day b) {
        return a != null && b != null && a.getYear() == b.getYear() && a.getMonth() == b.getMonth() && a.getDay() == b.getDay();
    }

    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }
}
