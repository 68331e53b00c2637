/*
 * The calendar asks shouldDecorate about each day and applies decorate to each day that matches.
 * Once a date is set, the only match is the day that equals it after both are cut down to the day.
 */
package net.p4p.sevenmin.viewcontrollers.activitylog.calendardecorators;

import android.graphics.Color;
import android.text.style.ForegroundColorSpan;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;

/**
 * Writes the selected day's number in white over its selection drawable. No day until one is
 * selected.
 */
public class SelectedDayTextDecorator implements DayViewDecorator {

    private Date date;

    public void setDate(Date date) {
        this.date = date;
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        // truncatedCompareTo drops everything below the day of the month, so 14:30 and 00:00 on
        // the same date compare equal; the cut is made in the default time zone.
        return date != null && DateUtils.truncatedCompareTo(date, day.getDate(), Calendar.DAY_OF_MONTH) == 0;
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.addSpan(new ForegroundColorSpan(Color.WHITE));
    }
}
