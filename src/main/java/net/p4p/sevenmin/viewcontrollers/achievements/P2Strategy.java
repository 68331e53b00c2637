/*
 * Returns the creation date of the first log for the workout that has at least three exercise
 * logs, or null if no log qualifies.
 */
package net.p4p.sevenmin.viewcontrollers.achievements;

import java.util.ArrayList;
import java.util.Date;

import net.p4p.sevenmin.model.userdata.ActivityLog;

class P2Strategy implements AchievementStrategy {
    @Override
    public Date isAchieved(String workoutId) {

        ArrayList<ActivityLog> activityLogs = activityLogManager.read(workoutId, true);
        for (ActivityLog activityLog : activityLogs) {
            if (activityLog.getExerciseLogs().size() >= 3) {
                return activityLog.getCreationDate();
            }
        }
        return null;
    }
}
