/*
 * Checks one workout's activity log for two sessions on one day followed by two on the next day.
 * It returns the creation date of the session that completes that pattern, or null.
 */
package net.p4p.sevenmin.viewcontrollers.achievements;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import net.p4p.sevenmin.model.userdata.ActivityLog;
import net.p4p.sevenmin.utils.CalendarHelper;

class W3Strategy implements AchievementStrategy {
    @Override
    public Date isAchieved(String workoutId) {
        ArrayList<ActivityLog> alogs = activityLogManager.read(workoutId, true);

        // Each entry is tried as the start of the run. The start entry is not counted, so
        // matches_today == 1 means two entries on that day.
        for (int i = 0; i < alogs.size(); i++) {

            int matches_today = 0;
            int matches_tomorrow = 0;
            Calendar start_calendar = Calendar.getInstance();
            start_calendar.setTime(alogs.get(i).getCreationDate());

            for (int j = i + 1; j < alogs.size(); j++) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(alogs.get(j).getCreationDate());

                int diff = CalendarHelper.differenceInDays(start_calendar, calendar);
                if (diff == 0) {
                    matches_today++;
                } else if (diff == 1) {
                    matches_tomorrow++;
                    // Example: entries at day D 08:00, D 18:00, D+1 07:00 and D+1 19:00 give today
                    // 1, then tomorrow 1, then tomorrow 2, so D+1 19:00 is returned.
                    if (matches_today == 1 && matches_tomorrow == 2) {
                        return calendar.getTime();
                    }
                } else {
                    // Any other day gap ends the scan for this start. The entries of a run must
                    // therefore follow each other in the order read returns them.
                    break;
                }
            }

        }
        // Reached for an empty log and whenever no start entry qualifies.
        return null;
    }
}
