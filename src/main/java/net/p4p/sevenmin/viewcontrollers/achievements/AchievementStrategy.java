package net.p4p.sevenmin.viewcontrollers.achievements;

import java.util.Date;

import net.p4p.sevenmin.viewcontrollers.activitylog.ActivityLogManager;

/**
 *
 * Interface to the achievement strategies
 *
 */
interface AchievementStrategy {
    String TAG = AchievementStrategy.class.getName();
    /**
     * Interface fields are implicitly static final, so this instance is fetched once and shared by
     * every strategy.
     */
    ActivityLogManager activityLogManager = ActivityLogManager.getInstance();

    /**
     * Checks if the achievement is achieved for the given workout.
     * Returns the achieved date, or null if it isn't achieved.
     */
    Date isAchieved(String workoutId);
}
