/*
 * Builds the rows shown for one day: achievement rows first, then one row per activity log.
 * reloadData reads the day's logs from ActivityLogManager and, only when there is at least one,
 * asks AchievementManager for that day's achievements for each of three fixed workout ids in list
 * order. Each Data subclass supplies the stable ID, view type and pinned flag that the adapter
 * reads. Every reload creates new Data objects, so pin flags start cleared after setDate or
 * reloadData.
 */
package net.p4p.sevenmin.viewcontrollers.activitylog;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import net.p4p.sevenmin.model.userdata.ActivityLog;
import net.p4p.sevenmin.viewcontrollers.achievements.AchievementItem;
import net.p4p.sevenmin.viewcontrollers.achievements.AchievementManager;

public class ActivityLogDataProvider {

    private static final String TAG = ActivityLogDataProvider.class.getName();

    public static final int TYPE_ACHIEVEMENT = 1;
    public static final int TYPE_ACTIVITY = 2;

    /**
     * Loads today's rows at once, so getCount and getItem work right after construction.
     */
    public ActivityLogDataProvider() {
        setDate(new Date());
    }

    private List<Data> mData;

    ArrayList<ActivityLog> activityLogs;
    ArrayList<AchievementItem> achievements;

    Date date;

    public int getCount() {
        return mData.size();
    }

    /**
     * Rejects any index outside 0 to getCount() - 1.
     */
    public Data getItem(int index) {
        if (index < 0 || index >= getCount()) {
            throw new IndexOutOfBoundsException("index = " + index);
        }

        return mData.get(index);
    }

    /**
     * Every date change rebuilds the list right away.
     */
    public void setDate(Date d) {
        date = d;
        reloadData();
    }

    public void reloadData() {
        mData = new LinkedList<>();
        activityLogs = ActivityLogManager.getInstance().read(date);
        achievements = new ArrayList<AchievementItem>();

        if (activityLogs.size() != 0) {
            ArrayList<String> workoutIds = new ArrayList<>();
            workoutIds.add("16058");
            workoutIds.add("16059");
            workoutIds.add("16060");

            for (String wid : workoutIds) {
                ArrayList<AchievementItem> achievementItems = AchievementManager.getInstance().getAchievementItemsForDate(date, wid);
                for (AchievementItem achievementItem : achievementItems)
                    mData.add(new AchievementsData(achievementItem, wid));
            }
        }
        for (ActivityLog al : activityLogs) {
            mData.add(new ActivityData(al));
        }
    }

    public static abstract class Data {

        public abstract long getId();

        public abstract int getViewType();

        public abstract boolean isPinned();

        public abstract void setPinned(boolean pinned);

    }

    public static final class ActivityData extends Data {
        private ActivityLog activityLog;
        private boolean mPinned;

        ActivityData(ActivityLog al) {
            activityLog = al;
        }

        @Override
        public int getViewType() {
            return TYPE_ACTIVITY;
        }

        /**
         * Creation time in milliseconds, so two logs created in the same millisecond would share
         * an ID.
         */
        @Override
        public long getId() {
            return activityLog.getCreationDate().getTime();
        }

        @Override
        public boolean isPinned() {
            return mPinned;
        }

        @Override
        public void setPinned(boolean pinned) {
            mPinned = pinned;
        }

        public ActivityLog getActivityLog() {
            return activityLog;

        }
    }


    public static final class AchievementsData extends Data {
        private AchievementItem achievement;
        private String workoutId;
        private boolean mPinned;

        AchievementsData(AchievementItem ach, String id) {
            achievement = ach;
            workoutId = id;
        }

        @Override
        public int getViewType() {
            return TYPE_ACHIEVEMENT;
        }

        /**
         * Example: workout id 16058 with ordinal 3 gives 1605803. IDs stay distinct while ordinals
         * stay below 100, and a non-numeric workout id makes Long.parseLong throw
         * NumberFormatException.
         */
        @Override
        public long getId() {
            // The workout id and the achievement type's ordinal make the stable ID, so the same
            // achievement earned in two workouts gets two IDs. Reordering that enum changes them.
            return Long.parseLong(workoutId) * 100 + achievement.getType().ordinal();
        }

        @Override
        public boolean isPinned() {
            return mPinned;
        }

        @Override
        public void setPinned(boolean pinned) {
            mPinned = pinned;
        }

        public AchievementItem getAchievement() {
            return achievement;
        }

        public String getWorkoutId() {
            return workoutId;
        }
    }
}
