/*
 * Checks each achievement rule against runs written directly with Record.run, without any screen.
 * Dates come from day(), which counts from the first day of a locale week so that week edges fall
 * on known offsets. A run's date, not the order in which it was recorded, decides what it earns,
 * so several cases add a run out of order to complete a rule. earned() returns the date a level
 * was reached, or null while it is not reached. The last test checks day and week differences
 * across a clock change and year ends.
 */
package net.p4p.sevenmin.progress;

import net.p4p.sevenmin.utils.CalendarHelper;
import net.p4p.sevenmin.viewcontrollers.achievements.AchievementItem.Type;
import net.p4p.sevenmin.viewcontrollers.achievements.AchievementManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The 16 rules over runs of 16058 recorded as the player records them, at their day, week and month edges. */
@RunWith(RobolectricTestRunner.class)
public class AchievementRulesTest {

    private static final String SEVEN_MIN = "16058";

    /**
     * Each test starts from an empty record, so runs from one test cannot earn levels in another.
     */
    @Before
    public void clean() {
        Record.clear();
    }

    /**
     * Asks the shared manager for the level and returns its earned date for this workout.
     */
    private static Date earned(Type type) {
        return AchievementManager.getInstance().getItemByType(type).isAchieved(SEVEN_MIN);
    }

    /** Noon (or the given hour) of the n-th day after the first day of a week in June 2025. */
    private static Date day(int n, int hour) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2025, Calendar.JUNE, 10, hour, 0);
        // Moves the anchor back to the week's first day, then forward n days. For example, an
        // anchor with DAY_OF_WEEK 5 and first day 1 gives (5 - 1 + 7) % 7 = 4, so day(0) is four
        // days earlier.
        c.add(Calendar.DATE, n - (c.get(Calendar.DAY_OF_WEEK) - c.getFirstDayOfWeek() + 7) % 7);
        return c.getTime();
    }

    private static Date day(int n) {
        return day(n, 12);
    }

    /** Noon of the day in Berlin, with the locale's weeks. */
    private static Calendar berlin(Locale locale, int year, int month, int day) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"), locale);
        c.clear();
        c.set(year, month - 1, day, 12, 0);
        return c;
    }

    private static void runs(int from, int to) {
        for (int n = from; n <= to; n++) Record.run(SEVEN_MIN, day(n));
    }

    @Test
    public void resolutionCountsFinishedRunsPerWeekAndMonth() {
        // A run recorded with the flag true earns nothing here, so the first finished run is the
        // one on day 4.
        Record.run(SEVEN_MIN, day(0), 1, true);
        assertNull(earned(Type.R1_FIRST_WORKOUT));
        runs(4, 6);
        assertEquals(day(4), earned(Type.R1_FIRST_WORKOUT));
        assertEquals(day(6), earned(Type.R2_THREE_WORKOUTS_IN_ONE_WEEK));
        assertNull(earned(Type.R3_SEVEN_WORKOUTS_IN_TWO_WEEKS));

        Record.clear();
        // Day 7 opens the next week, so these three runs are split two and one and no single week
        // holds three.
        runs(5, 7);
        assertNull(earned(Type.R2_THREE_WORKOUTS_IN_ONE_WEEK));
        runs(8, 11);
        assertEquals(day(11), earned(Type.R3_SEVEN_WORKOUTS_IN_TWO_WEEKS));

        Record.clear();
        runs(6, 11);
        // Day 14 lies in a third week, so with it the seven runs span too many weeks; the run on
        // day 13 completes seven within two weeks.
        Record.run(SEVEN_MIN, day(14));
        assertNull(earned(Type.R3_SEVEN_WORKOUTS_IN_TWO_WEEKS));
        Record.run(SEVEN_MIN, day(13));
        assertEquals(day(13), earned(Type.R3_SEVEN_WORKOUTS_IN_TWO_WEEKS));

        Record.clear();
        for (int d = 11; d <= 30; d++) Record.run(SEVEN_MIN, Record.at(2025, 6, d, 12));
        Record.run(SEVEN_MIN, Record.at(2025, 7, 1, 12));
        assertNull(earned(Type.R4_TWENTY_ONE_WORKOUTS_IN_ONE_MONTH));
        // The 21st run in the month is added last but dated earliest, and the earned date is the
        // month's latest run.
        Record.run(SEVEN_MIN, Record.at(2025, 6, 10, 12));
        assertEquals(Record.at(2025, 6, 30, 12), earned(Type.R4_TWENTY_ONE_WORKOUTS_IN_ONE_MONTH));
    }

    @Test
    public void willCountsRunsPerDayOverOneToThreeDays() {
        // Hours 23 and 0 fall on different days, so these two runs do not share a day.
        Record.run(SEVEN_MIN, day(0, 23));
        Record.run(SEVEN_MIN, day(1, 0));
        Record.run(SEVEN_MIN, day(1, 1), 1, true);
        assertNull(earned(Type.W1_TWO_WORKOUTS_IN_ONE_DAY));
        Record.run(SEVEN_MIN, day(1, 23));
        assertEquals(day(1, 23), earned(Type.W1_TWO_WORKOUTS_IN_ONE_DAY));
        assertNull(earned(Type.W2_THREE_WORKOUTS_IN_ONE_DAY));
        // A third run on day 1, added late at noon, still earns the level at the day's last run.
        Record.run(SEVEN_MIN, day(1, 12));
        assertEquals(day(1, 23), earned(Type.W2_THREE_WORKOUTS_IN_ONE_DAY));
        assertNull(earned(Type.W3_TWO_WORKOUTS_PER_DAY_FOR_TWO_DAYS));
        // Day 1 and day 3 each hold two runs, but day 2 is empty, so the days are not consecutive
        // yet.
        Record.run(SEVEN_MIN, day(3, 8));
        Record.run(SEVEN_MIN, day(3, 9));
        assertNull(earned(Type.W3_TWO_WORKOUTS_PER_DAY_FOR_TWO_DAYS));
        Record.run(SEVEN_MIN, day(2, 8));
        Record.run(SEVEN_MIN, day(2, 9));
        assertEquals(day(2, 9), earned(Type.W3_TWO_WORKOUTS_PER_DAY_FOR_TWO_DAYS));

        Record.clear();
        for (int h = 8; h < 11; h++) Record.run(SEVEN_MIN, day(0, h));
        for (int h = 8; h < 12; h++) Record.run(SEVEN_MIN, day(1, h));
        Record.run(SEVEN_MIN, day(2, 8));
        Record.run(SEVEN_MIN, day(2, 9));
        assertNull(earned(Type.W4_THREE_WORKOUTS_PER_DAY_FOR_THREE_DAYS));
        Record.run(SEVEN_MIN, day(2, 10));
        assertEquals(day(2, 10), earned(Type.W4_THREE_WORKOUTS_PER_DAY_FOR_THREE_DAYS));
    }

    @Test
    public void habitNeedsAnyRunOnEachFollowingDay() {
        Record.run(SEVEN_MIN, day(0));
        for (int n = 1; n <= 20; n++) {
            // Day 15 is skipped, day 2 is another workout and day 1 is flagged, yet the first
            // three days still count as a streak.
            if (n != 15) Record.run(n == 2 ? "16059" : SEVEN_MIN, day(n), 1, n == 1);
        }
        assertEquals(day(2), earned(Type.H1_THREE_DAYS_OF_TRAINING));
        assertEquals(day(6), earned(Type.H2_SEVEN_DAYS_OF_TRAINING));
        assertEquals(day(13), earned(Type.H3_FOURTEEN_DAYS_OF_TRAINING));
        assertNull(earned(Type.H4_TWENTY_ONE_DAYS_OF_TRAINING));
        // Filling day 15 with a flagged run of another workout joins days 0 to 20 into 21 days.
        Record.run("16059", day(15, 23), 1, true);
        assertEquals(day(20), earned(Type.H4_TWENTY_ONE_DAYS_OF_TRAINING));

        Record.clear();
        // Here the streak opens with another workout, and from day 1 only days 1 and 2 follow
        // before the gap.
        Record.run("16059", day(0));
        Record.run(SEVEN_MIN, day(1), 1, true);
        Record.run(SEVEN_MIN, day(2));
        Record.run(SEVEN_MIN, day(4));
        assertNull(earned(Type.H1_THREE_DAYS_OF_TRAINING));
    }

    @Test
    public void perseveranceCountsCyclesPerRunAndDay() {
        Record.run(SEVEN_MIN, day(0, 8));
        // A flagged run with three cycles earns no cycle level.
        Record.run(SEVEN_MIN, day(0, 9), 3, true);
        assertNull(earned(Type.P1_TWO_CYCLES_IN_ONE_WORKOUT));
        Record.run(SEVEN_MIN, day(0, 10), 2, false);
        assertEquals(day(0, 10), earned(Type.P1_TWO_CYCLES_IN_ONE_WORKOUT));
        assertNull(earned(Type.P2_THREE_CYCLES_IN_ONE_WORKOUT));
        Record.run(SEVEN_MIN, day(1, 0), 3, false);
        assertEquals(day(1, 0), earned(Type.P2_THREE_CYCLES_IN_ONE_WORKOUT));
        assertNull(earned(Type.P3_TWO_CYCLES_FOR_TWO_WORKOUTS_IN_ONE_DAY));
        // Day 0 now holds two runs of two or more cycles; the run at hour 0 of day 1 belongs to
        // the next day.
        Record.run(SEVEN_MIN, day(0, 23), 2, false);
        assertEquals(day(0, 23), earned(Type.P3_TWO_CYCLES_FOR_TWO_WORKOUTS_IN_ONE_DAY));
        Record.run(SEVEN_MIN, day(1, 8), 3, false);
        Record.run(SEVEN_MIN, day(1, 9), 2, false);
        assertNull(earned(Type.P4_THREE_CYCLES_FOR_THREE_WORKOUTS_IN_ONE_DAY));
        Record.run(SEVEN_MIN, day(1, 23), 3, false);
        assertEquals(day(1, 23), earned(Type.P4_THREE_CYCLES_FOR_THREE_WORKOUTS_IN_ONE_DAY));
    }

    @Test
    public void eachAreaIsTrackedUnderItsOwnEnglishTitle() {
        // Each of the four areas must be tracked under its English title in upper case.
        for (int i = 0; i < 4; i++) {
            assertEquals(AchievementManager.getInstance().read(i).getType().name(), AchievementManager.getAchievementEnglishTitle(i).toUpperCase());
        }
    }

    @Test
    public void daysAndWeeksCountAcrossDaylightSavingAndTheYearsEnd() {
        // The span includes the spring clock change in Berlin, so it loses an hour; 91 holds only
        // when whole calendar days are counted.
        assertEquals(91, CalendarHelper.differenceInDays(berlin(Locale.US, 2024, 12, 31), berlin(Locale.US, 2025, 4, 1)));
        assertEquals(14, CalendarHelper.differenceInWeeks(berlin(Locale.US, 2024, 12, 29), berlin(Locale.US, 2025, 4, 6)));
        // US weeks start on Sunday: nine days crossing two week starts give 2, while two days
        // inside one week give 0, even where week-of-year numbers wrap at the year's end.
        assertEquals(2, CalendarHelper.differenceInWeeks(berlin(Locale.US, 2025, 12, 20), berlin(Locale.US, 2025, 12, 29)));
        assertEquals(0, CalendarHelper.differenceInWeeks(berlin(Locale.US, 2025, 12, 29), berlin(Locale.US, 2025, 12, 31)));
        // In the German locale the first days of a year can still fall in the last week of the
        // previous year, and the next Monday begins a new week.
        assertEquals(1, CalendarHelper.differenceInWeeks(berlin(Locale.GERMANY, 2027, 1, 1), berlin(Locale.GERMANY, 2027, 1, 4)));
    }
}
