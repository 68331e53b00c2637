/*
 * Marks each calendar day that falls on the same date as any entry in the supplied list by adding
 * a StarSpan to it. The calendar widget calls shouldDecorate for every visible day and calls
 * decorate only on the days where it returned true.
 */
package net.p4p.sevenmin.viewcontrollers.activitylog.calendardecorators;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import java.util.ArrayList;
import java.util.Calendar;

import org.apache.commons.lang3.time.DateUtils;

public class AchievementDatesDecorator implements DayViewDecorator
{
    /**
     * Scratch calendar that each shouldDecorate call overwrites with the day under test, so no new
     * Calendar is created per day.
     */
    private final Calendar currentCalendar = Calendar.getInstance();

    private ArrayList<Calendar> activeCalendars;

    public AchievementDatesDecorator(ArrayList<Calendar> calendars) {
        activeCalendars = calendars;
    }

	@Override
	public boolean shouldDecorate(CalendarDay day) {
        day.copyTo(currentCalendar);

        for (Calendar calendar : activeCalendars) {
            // Truncating to DAY_OF_MONTH ignores the time of day, so 09:00 and 21:30 on the same
            // date compare as 0 and match.
            if (DateUtils.truncatedCompareTo(calendar, currentCalendar, Calendar.DAY_OF_MONTH) == 0) {
                return true;
            }
        }

        return false;
	}

	@Override
	public void decorate(DayViewFacade view) {
		view.addSpan(new StarSpan());
	}

}
