/*
 * Builds activity logs for workout "16058" and writes them to the activity log store so
 * achievement strategies can be checked against known data. suite is the entry point: it deletes
 * the store, collects logs from the scenario methods called in populateActivityLogsP, and saves
 * them with one create call. Each scenario adds logs with a set number of addExerciseLogs calls,
 * each passed an empty list, dated now or one or two seconds later. populateActivityLogs instead
 * builds one log per date string from testData.
 */
package net.p4p.sevenmin.viewcontrollers.achievements;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import net.p4p.sevenmin.model.userdata.ActivityLog;
import net.p4p.sevenmin.viewcontrollers.activitylog.ActivityLogManager;

/**
 * Test strategies
 */
@SuppressWarnings("unused")
public class AchievementStrategyTest {
    private static final String TAG = AchievementStrategyTest.class.getName();

    /**
     * The pattern matches the strings returned by testData, with day, month and year separated by
     * underscores.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("dd_MM_yyyy");

    /**
     * Deleting before create means the stored data is only what the scenarios add here.
     */
    public static void suite(){

        //Delete old db, such that no old logs may interfere
        ActivityLogManager.getInstance().deleteDB();

        //Use testdata or hardcoded test data for more control
        ArrayList<ActivityLog> activityLogs = new ArrayList<>();

        populateActivityLogsP(activityLogs);

        ActivityLogManager.getInstance().create(activityLogs);
    }

    private static void populateActivityLogs(ArrayList<ActivityLog> activityLogs) {
        String[] values = testData();

        for(String value : values){
            try{
                ActivityLog activityLog = new ActivityLog();
                activityLog.setWorkoutId("16058");

                // nextInt can be negative, so the remainder lies from -999 to 999; the next line
                // flips the sign, giving an offset of 0 to 999 ms, e.g. -437 becomes 437.
                int milliseconds = new Random().nextInt() % 1000;
                milliseconds = milliseconds < 0? -milliseconds : milliseconds;

                // A string that fails to parse is printed and skipped, so the list can end up
                // shorter than the data.
                Date rawDate = dateFormat.parse(value);
                Date date = new Date(rawDate.getTime() + milliseconds);
                activityLog.setCreationDate(date);
                activityLogs.add(activityLog);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    private static String[] testData() {
        String[] values = {
                "01_01_2010",
        };
        return values;
    }

    private static void populateActivityLogsP(ArrayList<ActivityLog> activityLogs){

        // Logs from both scenarios are stored together for the same workout, so test1's log and
        // test5's three logs normally fall on the same day.
        test1(activityLogs);
        test5(activityLogs);
    }

    /**
     * One log dated now, with two addExerciseLogs calls.
     */
    private static void test1(ArrayList<ActivityLog> activityLogs) {
        ActivityLog activityLog = new ActivityLog();
        activityLog.setWorkoutId("16058");

        activityLog.addExerciseLogs(new ArrayList<>());

        activityLog.addExerciseLogs(new ArrayList<>());

        activityLog.setCreationDate(new Date());
        activityLogs.add(activityLog);
    }

    /**
     * One log dated now, with a single addExerciseLogs call.
     */
    private static void test2(ArrayList<ActivityLog> activityLogs) {
        ActivityLog activityLog = new ActivityLog();
        activityLog.setWorkoutId("16058");

        activityLog.addExerciseLogs(new ArrayList<>());
        activityLog.setCreationDate(new Date());
        activityLogs.add(activityLog);
    }

    /**
     * One log dated now, with three addExerciseLogs calls.
     */
    private static void test3(ArrayList<ActivityLog> activityLogs) {

        ActivityLog activityLog = new ActivityLog();
        activityLog.setWorkoutId("16058");

        activityLog.addExerciseLogs(new ArrayList<>());

        activityLog.addExerciseLogs(new ArrayList<>());

        activityLog.addExerciseLogs(new ArrayList<>());

        activityLog.setCreationDate(new Date());
        activityLogs.add(activityLog);
    }

    /**
     * Two logs with two addExerciseLogs calls each, the second dated one second after the first.
     */
    private static void test4(ArrayList<ActivityLog> activityLogs) {
        ActivityLog activityLog = new ActivityLog();
        activityLog.setWorkoutId("16058");

        activityLog.addExerciseLogs(new ArrayList<>());

        activityLog.addExerciseLogs(new ArrayList<>());

        activityLog.setCreationDate(new Date());
        activityLogs.add(activityLog);

        ActivityLog activityLog2 = new ActivityLog();
        activityLog2.setWorkoutId("16058");

        activityLog2.addExerciseLogs(new ArrayList<>());

        activityLog2.addExerciseLogs(new ArrayList<>());

        // The extra second keeps the two creation times distinct.
        activityLog2.setCreationDate(new Date(System.currentTimeMillis()+1000));
        activityLogs.add(activityLog2);
    }

    /**
     * Three logs with three addExerciseLogs calls each, dated now, one second later and two
     * seconds later.
     */
    private static void test5(ArrayList<ActivityLog> activityLogs) {

        ActivityLog activityLog = new ActivityLog();
        activityLog.setWorkoutId("16058");

        activityLog.addExerciseLogs(new ArrayList<>());

        activityLog.addExerciseLogs(new ArrayList<>());

        activityLog.addExerciseLogs(new ArrayList<>());

        activityLog.setCreationDate(new Date());
        activityLogs.add(activityLog);

        ActivityLog activityLog2 = new ActivityLog();
        activityLog2.setWorkoutId("16058");

        activityLog2.addExerciseLogs(new ArrayList<>());

        activityLog2.addExerciseLogs(new ArrayList<>());

        activityLog2.addExerciseLogs(new ArrayList<>());

        activityLog2.setCreationDate(new Date(System.currentTimeMillis() + 1000));
        activityLogs.add(activityLog2);

        ActivityLog activityLog3 = new ActivityLog();
        activityLog3.setWorkoutId("16058");

        activityLog3.addExerciseLogs(new ArrayList<>());

        activityLog3.addExerciseLogs(new ArrayList<>());

        activityLog3.addExerciseLogs(new ArrayList<>());

        activityLog3.setCreationDate(new Date(System.currentTimeMillis() + 2000));
        activityLogs.add(activityLog3);
    }
}
