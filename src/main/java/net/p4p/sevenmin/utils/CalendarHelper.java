package net.p4p.sevenmin.utils;

import java.util.Calendar;
import java.util.Date;

public class CalendarHelper {

    private static final String TAG = CalendarHelper.class.getName();

    /**
     * The argument order does not matter. In the same year it returns the difference of
     * WEEK_OF_YEAR numbers. Across years it sets both calendars to midnight, which modifies the
     * caller's objects.
     */
    public static int differenceInWeeks(Calendar startDate, Calendar endDate) {

        if (startDate.getTime().after(endDate.getTime())){
            Calendar tmp = startDate;
            startDate = endDate;
            endDate = tmp;
        }

        int difference = 0;

        int yearDifference = endDate.get(Calendar.YEAR) - startDate.get(Calendar.YEAR);
        if (yearDifference == 0){

            int week1 = weekOfOwnYear(startDate);
            int week2 = weekOfOwnYear(endDate);

            difference = week2 - week1;
        }
        else{

            startDate.set(Calendar.HOUR_OF_DAY, 0);
            startDate.set(Calendar.MINUTE, 0);
            startDate.set(Calendar.SECOND, 0);
            startDate.set(Calendar.MILLISECOND, 0);

            endDate.set(Calendar.HOUR_OF_DAY, 0);
            endDate.set(Calendar.MINUTE, 0);
            endDate.set(Calendar.SECOND, 0);
            endDate.set(Calendar.MILLISECOND, 0);

            long diffInMilliseconds = endDate.getTime().getTime() - startDate.getTime().getTime();
            // One day is 86,400,000 ms. The result is rounded, because a daylight saving change
            // between the two midnights makes the gap an hour shorter or longer.
            long oneDay = 1000 * 60 * 60 * 24;
            long diffInDays = Math.round((double) diffInMilliseconds / oneDay);
            long remainingDays = diffInDays % 7;
            diffInDays = diffInDays / 7;

            // For example, a Friday start (6) with 10 days gives 1 week and 3 days left over.
            // Since 6 + 3 > SATURDAY (7), it crosses into another week, giving 2.
            if (startDate.get(Calendar.DAY_OF_WEEK) + remainingDays > Calendar.SATURDAY){
                diffInDays ++;
            }

            difference = (int) diffInDays;

        }

        return difference;

    }

    /**
     * WEEK_OF_YEAR counted in the date's own year. The last days of December can already be in
     * week 1 of the next year; they count as the week after the one 7 days earlier. The first days
     * of January can be in the last week of the year before; they count as week 0.
     */
    private static int weekOfOwnYear(Calendar date) {
        int week = date.get(Calendar.WEEK_OF_YEAR);
        if (week == 1 && date.get(Calendar.MONTH) == Calendar.DECEMBER) {
            Calendar weekBefore = (Calendar) date.clone();
            weekBefore.add(Calendar.DATE, -7);
            return weekBefore.get(Calendar.WEEK_OF_YEAR) + 1;
        }
        if (week > 50 && date.get(Calendar.MONTH) == Calendar.JANUARY) {
            return 0;
        }
        return week;
    }

    /**
     * The day of the month is ignored. For example, start month 10 and end month 1 two years apart
     * give (12 - 10) + 12 + 1 = 15.
     */
    public static int differenceInMonths(Calendar startDate, Calendar endDate) {
        if (startDate.getTime().after(endDate.getTime())){
            Calendar tmp = startDate;
            startDate = endDate;
            endDate = tmp;
        }

        int difference = 0;

        int yearDifference = endDate.get(Calendar.YEAR) - startDate.get(Calendar.YEAR);
        if (yearDifference == 0){
            difference = endDate.get(Calendar.MONTH) - startDate.get(Calendar.MONTH);
        }
        else{
            int numberOfMonthInStartYear = 12 - startDate.get(Calendar.MONTH);
            int numberOfMonthInMiddleYears = 12 * (yearDifference - 1);
            int numberOfMonthInEndYear = endDate.get(Calendar.MONTH);
            difference = numberOfMonthInStartYear + numberOfMonthInMiddleYears + numberOfMonthInEndYear;
        }

        return difference;

    }

    /**
     * Same year uses DAY_OF_YEAR. Otherwise both calendars are moved to midnight, which modifies
     * them, and whole days are counted.
     */
    public static int differenceInDays(Calendar startDate, Calendar endDate) {
        if (startDate.getTime().after(endDate.getTime())){
            Calendar tmp = startDate;
            startDate = endDate;
            endDate = tmp;
        }

        long difference = 0;

        int yearDifference = endDate.get(Calendar.YEAR) - startDate.get(Calendar.YEAR);
        if (yearDifference == 0){
            difference = endDate.get(Calendar.DAY_OF_YEAR) - startDate.get(Calendar.DAY_OF_YEAR);
        }
        else{

            startDate.set(Calendar.HOUR_OF_DAY, 0);
            startDate.set(Calendar.MINUTE, 0);
            startDate.set(Calendar.SECOND, 0);
            startDate.set(Calendar.MILLISECOND, 0);

            endDate.set(Calendar.HOUR_OF_DAY, 0);
            endDate.set(Calendar.MINUTE, 0);
            endDate.set(Calendar.SECOND, 0);
            endDate.set(Calendar.MILLISECOND, 0);

            long diffInMilliseconds = endDate.getTime().getTime() - startDate.getTime().getTime();
            long oneDay = 1000 * 60 * 60 * 24;
            // Rounded, because a daylight saving change makes the gap an hour shorter or longer.
            difference = Math.round((double) diffInMilliseconds / oneDay);

        }

        return (int)difference;

    }

    /**
     * Adds exactly 24 hours of elapsed time, so the clock time can shift across a DST change.
     * addDay keeps the time of day.
     */
    public static void add24h(Calendar calendar){
        long milliseconds = calendar.getTime().getTime();
        long milliseconds24h = milliseconds + 24*60*60*1000;
        calendar.setTime(new Date(milliseconds24h));
    }

    /**
     * @param calendar Calendar instance to be moved one day forward
     */
    public static void addDay(Calendar calendar){
        calendar.add(Calendar.DATE, 1);
    }

}
