package net.p4p.sevenmin.viewcontrollers.activitylog.calendardecorators;

import android.graphics.drawable.Drawable;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import net.p4p.sevenmin.R;
import net.p4p.sevenmin.utils.ResourceHelper;

/**
 * Gives every day the drawable it shows when selected; TodayDecorator, added after it, overrides
 * it for today.
 */
public class SelectedDayDecorator implements DayViewDecorator {

    private final Drawable drawable = ResourceHelper.getDrawable(R.drawable.selected_day);

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        return true;
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.setSelectionDrawable(drawable);
    }
}
