/*
 * Paints a background drawable behind each calendar day whose date matches any date in the
 * supplied list. The calendar widget asks shouldDecorate for each day and then calls decorate on
 * the days that matched. The date test is the same one the star decorator uses, so both decorators
 * agree on which days count.
 */
package net.p4p.sevenmin.viewcontrollers.activitylog.calendardecorators;

import android.graphics.drawable.Drawable;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import java.util.ArrayList;
import java.util.Calendar;

import net.p4p.sevenmin.R;
import net.p4p.sevenmin.utils.ResourceHelper;

import org.apache.commons.lang3.time.DateUtils;

public class ActivityLogDatesDecorator implements DayViewDecorator {
	
	/**
	 * Reused for every shouldDecorate call: copyTo overwrites all of its fields with the tested
	 * day.
	 */
	private final Calendar currentCalendar = Calendar.getInstance();

    /**
     * Loaded once per decorator, and the same drawable is handed to every matching day.
     */
    private final Drawable drawable = ResourceHelper.getDrawable(R.drawable.active_day);

    private ArrayList<Calendar> activeCalendars;
 
    public ActivityLogDatesDecorator(ArrayList<Calendar> calendars) {
        activeCalendars = calendars;
    }


	@Override
	public boolean shouldDecorate(CalendarDay day) {
        day.copyTo(currentCalendar);

        for (Calendar calendar : activeCalendars) {
            // Only year, month and day take part in the comparison, so any time within the
            // matching date decorates it.
            if (DateUtils.truncatedCompareTo(calendar, currentCalendar, Calendar.DAY_OF_MONTH) == 0) {
                return true;
            }
        }

        return false;
	}

	@Override
	public void decorate(DayViewFacade view) {
		view.setBackgroundDrawable(drawable);
	}

}
