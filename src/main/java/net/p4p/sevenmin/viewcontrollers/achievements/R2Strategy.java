/*
 * Returns the date of the third log in a run formed by a start log and the entries directly after
 * it that differenceInWeeks puts in the same week. It returns null if no start log produces such a
 * run.
 */
package net.p4p.sevenmin.viewcontrollers.achievements;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import net.p4p.sevenmin.model.userdata.ActivityLog;
import net.p4p.sevenmin.utils.CalendarHelper;

class R2Strategy implements AchievementStrategy {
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
                // Any nonzero week difference ends the scan for this start; each new start log
                // resets matches to zero, so counts never carry over.
                if (diff != 0) {
                    break;
                }

                matches++;
                if (matches == 2) {
                    return activityLog2Date.getTime();
                }
            }
        }
        return null;
    }
}
