/*
 * Returns the date of the seventh log in a run formed by a start log and the entries directly
 * after it whose differenceInWeeks from the start is at most one. It returns null if no start log
 * produces such a run.
 */
package net.p4p.sevenmin.viewcontrollers.achievements;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import net.p4p.sevenmin.model.userdata.ActivityLog;
import net.p4p.sevenmin.utils.CalendarHelper;

class R3Strategy implements AchievementStrategy {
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
                int diff = CalendarHelper.differenceInWeeks(activityLog1Date, activityLog2Date);
                // Only differences above one stop the scan, so later entries with differences 0,
                // 0, 1, 1, 1, 0 all count and the sixth one's date is returned.
                if (diff > 1) {
                    break;
                }

                matches++;
                if (matches == 6) {
                    return activityLog2Date.getTime();
                }
            }
        }
        return null;
    }
}
