/*
 * Looks for two logs of the workout on the same day, each with at least two exercise logs, and
 * returns the second one's date, or null. For each qualifying start log it scans the following
 * entries while differenceInDays to the start is zero.
 */
package net.p4p.sevenmin.viewcontrollers.achievements;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import net.p4p.sevenmin.model.userdata.ActivityLog;
import net.p4p.sevenmin.utils.CalendarHelper;

class P3Strategy implements AchievementStrategy {
    @Override
    public Date isAchieved(String workoutId) {
        ArrayList<ActivityLog> activityLogs = activityLogManager.read(workoutId, true);
        for (int i = 0; i < activityLogs.size(); i++) {
            ActivityLog startLog = activityLogs.get(i);
            if (startLog.getExerciseLogs().size() >= 2) {
                int matches = 0;
                Calendar startCalendar = Calendar.getInstance();
                startCalendar.setTime(startLog.getCreationDate());

                for (int j = i + 1; j < activityLogs.size(); j++) {
                    ActivityLog laterLog = activityLogs.get(j);
                    Calendar laterCalendar = Calendar.getInstance();
                    laterCalendar.setTime(laterLog.getCreationDate());

                    int diff = CalendarHelper.differenceInDays(startCalendar, laterCalendar);
                    // Breaking on the first nonzero difference means only entries directly after
                    // the start are checked; a same-day log that comes after a different-day entry
                    // is never reached.
                    if (diff != 0) {
                        break;
                    }
                    if (laterLog.getExerciseLogs().size() >= 2) {
                        matches++;
                        // With the target at 1, the first qualifying later log returns at once. A
                        // same-day log with fewer exercises is skipped, not a reason to stop.
                        if (matches == 1) {
                            return laterCalendar.getTime();
                        }
                    }

                }
            }

        }
        return null;
    }
}
