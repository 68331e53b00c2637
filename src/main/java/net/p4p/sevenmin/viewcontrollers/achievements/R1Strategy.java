/*
 * Returns the creation date of the first entry read for the workout, or null when the list is
 * empty.
 */
package net.p4p.sevenmin.viewcontrollers.achievements;

import java.util.ArrayList;
import java.util.Date;

import net.p4p.sevenmin.model.userdata.ActivityLog;

class R1Strategy implements AchievementStrategy{
    @Override
    public Date isAchieved(String workoutId) {
        ArrayList<ActivityLog> activityLogs = activityLogManager.read(workoutId, true);
        return activityLogs.size() > 0 ? activityLogs.get(0).getCreationDate() : null;
    }
}
