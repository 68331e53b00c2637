/*
 * Awards the achievement when a log for the workout is followed by a non-empty date query at each
 * of the next thirteen CalendarHelper.add24h steps. It returns the date of the last step, or null
 * if no start log has such a run.
 */
package net.p4p.sevenmin.viewcontrollers.achievements;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import net.p4p.sevenmin.model.userdata.ActivityLog;
import net.p4p.sevenmin.utils.CalendarHelper;

class H3Strategy implements AchievementStrategy{

    @Override
    public Date isAchieved(String workoutId) {
        ArrayList<ActivityLog> activityLogs = activityLogManager.read(workoutId, true);
        for (int i = 0; i < activityLogs.size(); i++) {
            int consecutiveDays = 14;
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(activityLogs.get(i).getCreationDate());
            boolean hasDayGap = false;
            // The pre-decrement from 14 runs the body thirteen times, so a run spans fourteen days
            // counting the start; a single empty step moves on to the next start log.
            while (--consecutiveDays > 0) {
                CalendarHelper.add24h(calendar);
                if (activityLogManager.read(calendar.getTime()).size() == 0) {
                    hasDayGap = true;
                    break;
                }
            }
            if (!hasDayGap) {
                return calendar.getTime();
            }
        }

        return null;
    }
}
