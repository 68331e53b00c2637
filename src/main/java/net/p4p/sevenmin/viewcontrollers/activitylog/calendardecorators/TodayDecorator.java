/*
 * Gives today's date in the calendar a selection drawable by comparing each day the widget asks
 * about with the current date.
 */
package net.p4p.sevenmin.viewcontrollers.activitylog.calendardecorators;

import android.graphics.drawable.Drawable;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import java.util.Calendar;
import java.util.Date;

import net.p4p.sevenmin.R;
import net.p4p.sevenmin.utils.ResourceHelper;

import org.apache.commons.lang3.time.DateUtils;

public class TodayDecorator implements DayViewDecorator {

    /**
     * One drawable instance, reused for the day that matches.
     */
    private final Drawable drawable = ResourceHelper.getDrawable(R.drawable.current_day);

    @Override
    public boolean shouldDecorate(CalendarDay day) {

        // A new Date is taken on every call, so the comparison follows the clock, and truncating
        // to the day makes any time today match.
        return DateUtils.truncatedCompareTo(new Date(),day.getDate(), Calendar.DAY_OF_MONTH) == 0;
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.setSelectionDrawable(drawable);
    }
}
