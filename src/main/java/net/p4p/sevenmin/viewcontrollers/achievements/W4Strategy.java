/*
 * Checks one workout's activity log for at least three sessions on each of three consecutive days.
 * It returns the creation date of the third session on the last day, or null.
 */
package net.p4p.sevenmin.viewcontrollers.achievements;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import net.p4p.sevenmin.model.userdata.ActivityLog;
import net.p4p.sevenmin.utils.CalendarHelper;

class W4Strategy implements AchievementStrategy {
    @Override
    public Date isAchieved(String workoutId) {
        ArrayList<ActivityLog> alogs = activityLogManager.read(workoutId, true);

        for (int i = 0; i < alogs.size(); i++) {

            int matches_today = 0;
            int matches_tomorrow = 0;
            int matches_threeday = 0;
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
                } else if (diff == 2) {
                    matches_threeday++;
                    // This is checked only when a day-two entry is counted, so it fires on the
                    // third one. matches_today counts 2 for 3 entries, the start entry not counted.
                    if (matches_today >= 2 && matches_tomorrow >= 3 && matches_threeday == 3) {
                        // Example: three entries on each of days D, D+1 and D+2 bring the counters
                        // to 2, 3 and 3 at the third D+2 entry, and that entry's date is returned.
                        return calendar.getTime();
                    }
                } else {
                    // Any other day gap ends the scan for this start. All entries of a run must
                    // therefore be adjacent in the order read returns them.
                    break;
                }
            }

        }
        return null;
    }
}
