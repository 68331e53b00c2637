/*
 * Records one performed workout: its settings, creation time and a list of per-cycle rows of
 * ExerciseLog entries. Rows are appended with addExerciseLogs and trimmed from the end with
 * removeLastCycle. getKcal, the completion checks and getActualCycles all read those same rows.
 * getKcal also builds a basal metabolic rate from the latest weight and the default user's height,
 * age and gender. The nested comparator orders logs by creation date.
 */
package net.p4p.sevenmin.model.userdata;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

import net.p4p.sevenmin.model.managers.UserSettingsManager;
import net.p4p.sevenmin.model.managers.WeightManager;

public class ActivityLog {

    /**
     * Sorts logs oldest first; both logs need a non-null creation date, since compareTo is called
     * on the first and reads the second.
     */
    public static class ActivityLogComparator implements Comparator<ActivityLog> {

        @Override
        public int compare(ActivityLog a1, ActivityLog a2) {
            return a1.getCreationDate().compareTo(a2.getCreationDate());
        }
    }

    private static final String TAG = ActivityLog.class.getName();

    private String workoutId;
    private boolean performedOnPro;
    private int defaultCycles;
    private int defaultExerciseTime;
    private Date creationDate;
    private int defaultRestTime;
    private int calories;
    private int totalWorkoutTime;
    /**
     * One inner list per cycle, in the order the cycles were added; it stays null until the first
     * addExerciseLogs call, so getActualCycles reports 0 until then.
     */
    ArrayList<ArrayList<ExerciseLog>> exerciseLogs;

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public String getWorkoutId() {
        return workoutId;
    }

    public void setWorkoutId(String workoutId) {
        this.workoutId = workoutId;
    }

    public boolean isPerformedOnPro() {
        return performedOnPro;
    }

    public void setPerformedOnPro(boolean performedOnPro) {
        this.performedOnPro = performedOnPro;
    }

    public int getDefaultCycles() {
        return defaultCycles;
    }

    public void setDefaultCycles(int defaultCycles) {
        this.defaultCycles = defaultCycles;
    }


    public int getDefaultExerciseTime() {
        return defaultExerciseTime;
    }

    public void setDefaultExerciseTime(int defaultExerciseTime) {
        this.defaultExerciseTime = defaultExerciseTime;
    }

    public int getCalories() {
        return calories;
    }

    public void setCalories(int calories) {
        this.calories = calories;
    }

    public int getTotalWorkoutTime() {
        return totalWorkoutTime;
    }

    public void setTotalWorkoutTime(int totalWorkoutTime) {
        this.totalWorkoutTime = totalWorkoutTime;
    }

    public int getDefaultRestTime() {
        return defaultRestTime;
    }

    public void setDefaultRestTime(int defaultRestTime) {
        this.defaultRestTime = defaultRestTime;
    }

    public ArrayList<ArrayList<ExerciseLog>> getExerciseLogs() {
        return exerciseLogs;
    }

    /**
     * Appends one cycle row and creates the outer list on first use; the row is stored by
     * reference, so later changes to it show up here.
     */
    public void addExerciseLogs(ArrayList<ExerciseLog> exerciseLogRow) {
        if (exerciseLogs == null)
            exerciseLogs = new ArrayList<>();
        exerciseLogs.add(exerciseLogRow);
    }

    /**
     * Drops the most recently added cycle row; it needs at least one row, because remove(size - 1)
     * on an empty list throws.
     */
    public void removeLastCycle() {
        exerciseLogs.remove(exerciseLogs.size() - 1);
    }

    /**
     * Only exercise seconds count toward the time, not rest; it expects at least one
     * addExerciseLogs call first, because the loop reads exerciseLogs directly.
     */
    public int getKcal() {
        int secondsWorkedOut = 0;
        float MET = (float) 8.0;

        for(ArrayList<ExerciseLog> cycle : exerciseLogs) {
            for(ExerciseLog el : cycle) {
                secondsWorkedOut += el.getExerciseTime();
            }
        }

        float hoursWorkedOut = ((float)secondsWorkedOut) / 3600;

        double BMR = 0, weight, height;
        float age;

        weight = WeightManager.getInstance().getLatestWeightInKilograms();
        height = UserSettingsManager.getSettingsForDefaultUser().getHeightInCentimeters();
        age = UserSettingsManager.getSettingsForDefaultUser().calculateUserAge();

        // fall back to average values when the user data is missing
        if (weight == 0)
            weight = 80.7f;
        if (height == 0)
            height = 175.5;
        if (age == 0)
            age = 30;
        UserSettings.Gender gender = UserSettingsManager.getSettingsForDefaultUser().getGender();


        // Harris-Benedict basal metabolic rate
        if (gender == UserSettings.Gender.MALE || gender == UserSettings.Gender.NOT_SET) {
            BMR = (13.75 * weight) + (5.0 * height) - (6.76f * age) + 66;
        } else if (gender == UserSettings.Gender.FEMALE) {
            BMR = (9.56f * weight) + (1.85f * height) - (4.68f * age) + 655;
        }

        // The daily BMR is spread over 24 hours, then multiplied by the fixed MET of 8 and the
        // hours exercised. For example, twelve 30 s exercises give 360 s, which is 0.1 h. With the
        // fallbacks (80.7 kg, 175.5 cm, age 30), a male or NOT_SET user has a BMR of about 1850.3,
        // and 1850.3 / 24 * 8 * 0.1 ≈ 61.7 rounds to 62. A null gender leaves BMR at 0, so the
        // result is 0.
        return (int)Math.round(BMR / 24 * MET * hoursWorkedOut) ;
    }

    /**
     * Returns true at the first completed entry in any cycle, and false when none is completed,
     * including when every row is empty.
     */
    public boolean performedAtLeastOneExercise() {
        for(ArrayList<ExerciseLog> cycle : exerciseLogs) {
            for(ExerciseLog exeLog : cycle) {
                if(exeLog.isCompleted())
                    return true;
            }
        }
        return false;
    }

    /**
     * Returns false at the first incomplete entry; with no entries at all it returns true, so a
     * log of empty rows counts as fully done.
     */
    public boolean performedAllExercises() {
        for(ArrayList<ExerciseLog> cycle : exerciseLogs) {
            for(ExerciseLog exeLog : cycle) {
                if(!exeLog.isCompleted())
                    return false;
            }
        }
        return true;
    }

    public int getActualCycles() {
        if(exerciseLogs != null) {
            return exerciseLogs.size();
        }
        return 0;
    }
}
