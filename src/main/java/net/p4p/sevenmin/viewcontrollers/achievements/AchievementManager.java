/*
 * Keeps one shared list of the four achievement categories and answers which achievements a
 * workout has reached. Each query walks every category's items and calls isAchieved with a workout
 * id, treating a non-null date as reached; the date-based queries compare or truncate those dates
 * to whole days. takeSnapshot and getSnapshotDelta are meant to be called in that order around a
 * workout: the snapshot records what was already reached, and the delta reports items reached
 * since then. getProgress turns the category progress values into one rounded percentage.
 */
package net.p4p.sevenmin.viewcontrollers.achievements;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.p4p.sevenmin.viewcontrollers.activitylog.ActivityLogManager;

import org.apache.commons.lang3.time.DateUtils;

/**
 * Holds the achievement categories and tracks which achievements have been granted
 */

public class AchievementManager {
    private static final String TAG = AchievementManager.class.getName();

    /**
     * Created eagerly when the class loads, so getInstance never returns null and all callers
     * share the same categories.
     */
    private static AchievementManager ourInstance = new AchievementManager();
    private Snapshot snapshot;
    ArrayList<AchievementCategory> categories = null;

    /**
     * Positions follow the constructor's category order; any position outside 0 to 3 returns null.
     */
    public static String getAchievementEnglishTitle(int position) {
        String areaTitle = null;

        switch(position){
            case 0:        areaTitle = "Resolution";        break;
            case 1:        areaTitle = "Will";              break;
            case 2:        areaTitle = "Habit";             break;
            case 3:        areaTitle = "Perseverance";      break;
        }
        return areaTitle;
    }

    public static AchievementManager getInstance() {
        return ourInstance;
    }

    /**
     * The insertion order here defines the positions used by read, getAchievementEnglishTitle and
     * getProgress.
     */
    private AchievementManager() {
        categories = new ArrayList<>();
        categories.add(new AchievementCategory(AchievementCategory.Type.RESOLUTION));
        categories.add(new AchievementCategory(AchievementCategory.Type.WILL));
        categories.add(new AchievementCategory(AchievementCategory.Type.HABIT));
        categories.add(new AchievementCategory(AchievementCategory.Type.PERSEVERANCE));
    }

    public AchievementCategory read(int position){
        // Throws IndexOutOfBoundsException for positions outside 0 to 3.
        return categories.get(position);
    }

    public ArrayList<AchievementItem> getAchievementItemsForDate(Date date){
        ArrayList<String> workoutIds = new ArrayList<>();
        // Results are gathered across these three fixed workout ids; an achievement reached in
        // more than one of them on the same day appears once per workout in the returned list.
        workoutIds.add("16058");
        workoutIds.add("16059");
        workoutIds.add("16060");
        ArrayList<AchievementItem> resultSet = new ArrayList<>();

        for(String id: workoutIds){
            resultSet.addAll(getAchievementItemsForDate(date, id));
        }
        return resultSet;
    }

    public ArrayList<AchievementItem> getAchievementItemsForDate(Date date, String workoutId){
        ArrayList<AchievementItem> result = new ArrayList<>();
        for (AchievementCategory category : categories) {
            for(AchievementItem achievement : category.getAchievementItems()) {

                Date loggedDate = achievement.isAchieved(workoutId);
                if (loggedDate != null) {
                    // The truncated comparison ignores every field below the day, so an
                    // early-morning logged time and a late-evening query time on the same calendar
                    // day compare equal.
                    if (DateUtils.truncatedCompareTo(date, loggedDate, Calendar.DAY_OF_MONTH) == 0) {
                        result.add(achievement);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Get timestamps of all achieved achievements (used in calendar)
     * @return List of unique achievement timestamps (based on the day)
     */
    public ArrayList<Calendar> getAchievementDates(){
        ArrayList<String> workoutIds = new ArrayList<>();
        workoutIds.add("16058");
        workoutIds.add("16059");
        workoutIds.add("16060");

        // A set drops duplicates because addAchievementDates truncates each date to the start of
        // its day, so several achievements on one day yield a single entry before the ascending
        // sort.
        HashSet<Calendar> resultSet = new HashSet<>();

        for(String id: workoutIds){
            addAchievementDates(resultSet, id);
        };

        ArrayList<Calendar> result = new ArrayList<>(resultSet);
        ActivityLogManager.getInstance().sortAscendingCalendars(result);
        return result;
    }

    /**
     * Get timestamps of all achieved achievements of the given workout (used in calendar)
     * @return List of unique achievement timestamps (based on the day)
     */
    public ArrayList<Calendar> getAchievementDates(String workoutId){
        HashSet<Calendar> resultSet = new HashSet<>();
        addAchievementDates(resultSet, workoutId);
        ArrayList<Calendar> result = new ArrayList<>(resultSet);
        ActivityLogManager.getInstance().sortAscendingCalendars(result);
        return result;
    }

    /**
     * Adds to and returns the given set, creating a new one only when null is passed.
     */
    private HashSet<Calendar> addAchievementDates(HashSet<Calendar> resultSet, String workoutId){
        if(resultSet == null){
            resultSet = new HashSet<>();
        }

        for (AchievementCategory category : categories) {
            for(AchievementItem achievement : category.getAchievementItems()) {
                Date loggedDate = achievement.isAchieved(workoutId);
                if(loggedDate != null){
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(loggedDate);
                    // Truncation clears hour, minute, second and millisecond, so two achievements
                    // on the same day produce equal Calendar values and the set keeps one.
                    cal = DateUtils.truncate(cal, Calendar.DAY_OF_MONTH);
                    resultSet.add(cal);
                }
            }
        }
        return resultSet;
    }

    public AchievementCategory getCategoryByType(AchievementCategory.Type type) {
        for (AchievementCategory category : categories) {
            // Returns the first category of that type, or null if none matches.
            if (category.getType() == type) {
                return category;
            }
        }
        return null;
    }

    public AchievementItem getItemByType(AchievementItem.Type type) {
        for (AchievementCategory category : categories) {
            // Scans categories in list order and stops at the first item with the type; null when
            // no item has it.
            for (AchievementItem item : category.getAchievementItems()) {
                if (item.getType() == type) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Retrieve a list of the currently granted achievements and store it internally
     */
    public void takeSnapshot(String workoutId){
        ArrayList<AchievementItem> result = new ArrayList<>();
        for (AchievementCategory category : categories) {
            for(AchievementItem achievement : category.getAchievementItems()) {
                Date date = achievement.isAchieved(workoutId);
                if (date != null){
                    result.add(achievement);
                }
            }
        }
        // Replaces any earlier snapshot, so only one snapshot, for one workout, is held at a time.
        snapshot = new Snapshot(workoutId, new Date(), result);
    }

    /**
     * Get a list of the achievements that have been granted since the last snapshot
     */
    public Set<AchievementItem> getSnapshotDelta(String workoutId){
        ArrayList<AchievementItem> freshData = new ArrayList<>();
        ArrayList<AchievementItem> snapshotData;

        // A missing snapshot, or one taken for another workout, counts as empty, so every
        // currently reached achievement is reported as new.
        if(snapshot != null && snapshot.workoutId.equals(workoutId)){
            snapshotData = snapshot.getAchievements();
        } else {
            snapshotData = new ArrayList<>();
        }
        for (AchievementCategory category : categories) {
            for(AchievementItem achievement : category.getAchievementItems()) {
                Date date = achievement.isAchieved(workoutId);
                if (date != null){
                    freshData.add(achievement);
                }
            }
        }
        Set<AchievementItem> resultData = new HashSet<>();
        for(AchievementItem fresh : freshData){
            boolean found = false;
            for(AchievementItem old : snapshotData){
                // Matches by type rather than object identity, so an item counts as already
                // granted if any snapshot item shares its type.
                if(fresh.getType() == old.getType()){
                    found = true;
                    break;
                }
            }
            if(!found){
                resultData.add(fresh);
            }
        }
        return resultData;
    }

    public long getProgress(String workoutId){
        long totalProgress = 0;
        // Sums the progress of the first four categories in list order; the total is then divided
        // by the fixed 16 below.
        for (int i = 0; i < 4 ; i++) {
            int categoryProgress = categories.get(i).getProgress(workoutId);
            totalProgress += categoryProgress;
        }
        // Example: category progress 4, 2, 1 and 0 gives 7, and 100 * 7 / 16.0 = 43.75, which
        // rounds to 44.
        return Math.round(100 * totalProgress / 16.0);
    }

    /**
     * Holds the workout id, creation time and list of reached items captured by takeSnapshot;
     * getSnapshotDelta reads workoutId directly because there is no getter for it.
     */
    public static class Snapshot{
        private String workoutId;
        private Date timestamp;
        private ArrayList<AchievementItem> achievements;

        public Snapshot(String workoutId, Date timestamp, ArrayList<AchievementItem> achievements){
            this.workoutId = workoutId;
            this.timestamp = timestamp;
            this.achievements = achievements;
        }

        public Date getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(Date timestamp) {
            this.timestamp = timestamp;
        }

        public ArrayList<AchievementItem> getAchievements() {
            return achievements;
        }

        public void setAchievements(ArrayList<AchievementItem> achievements) {
            this.achievements = achievements;
        }
    }
}
