package com.alamkanak.weekview;

import java.util.Calendar;
import java.util.List;

public interface WeekViewLoader {
    /**
     * @return The index of the period (as the loader counts them) that holds the given day.
     */
    double toWeekViewPeriodIndex(Calendar instance);

    /**
     * @param periodIndex An index given by toWeekViewPeriodIndex.
     * @param onlyClear   True when the view asks for the period's events; false gives none.
     * @return The events of the period.
     */
    List<? extends WeekViewEvent> onLoad(int periodIndex, Boolean onlyClear);
}
