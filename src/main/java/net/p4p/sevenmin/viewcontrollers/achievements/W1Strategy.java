/*
 * Returns the date of the second of two adjacent logs for the workout that differenceInDays puts
 * on the same day, or null if no such pair exists. Each start log is compared only with the
 * entries that directly follow it.
 */
package net.p4p.sevenmin.viewcontrollers.achievements;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import net.p4p.sevenmin.model.userdata.ActivityLog;
import net.p4p.sevenmin.utils.CalendarHelper;

class W1Strategy implements AchievementStrategy {
    @Override
    public Date isAchieved(String workoutId) {
        ArrayList<ActivityLog> activityLogs = activityLogManager.read(workoutId, true);
        for (int i = 0; i < activityLogs.size(); i++) {
            int matches = 0;
            Calendar activityLog1Date = Calendar.getInstance();
            activityLog1Date.setTime(activityLogs.get(i).getCreationDate());
            for (int j = i +1;j < activityLogs.size(); j++) {
                Calendar activityLog2Date = Calendar.getInstance();
                activityLog2Date.setTime(activityLogs.get(j).getCreationDate());
                int diff = CalendarHelper.differenceInDays(activityLog1Date, activityLog2Date);
                // The first entry on another day ends the scan for this start; with the target at
                // 1, the first same-day follower returns immediately.
                if (diff != 0) {
                    break;
                }

                matches++;
                if (matches == 1) {
                    return activityLog2Date.getTime();
                }
            }
        }
        return null;
    }
}
