/*
 * Describes one workout's setup: exercise and rest time in seconds, number of cycles, whether the
 * order is shuffled, and the exercise ids. A fixed table in getDefaultCustomization supplies the
 * built-in setup for each listed workout id. The comparison methods measure the current values
 * against that table or against another instance. copy and getRandomExercises return cloned
 * arrays, so the stored id array is neither shared nor reordered. doesExeBelongToWorkouts checks
 * membership against the built-in lists only, ignoring any user changes.
 */
package net.p4p.sevenmin.model.userdata;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class WorkoutCustomization {

    private static final String TAG = WorkoutCustomization.class.getName();
    private String workoutId;
    private int exerciseTime; // in seconds
    /**
     * Null until setExerciseIds is called or getDefaultCustomization fills it; copy and
     * getRandomExercises clone it, so they need it to be non-null.
     */
    private String[] exerciseIds;
    private int restTime;//in seconds
    private int cyclesNumber;
    private boolean randomOrder;

    /**
     * These values match what every listed built-in workout uses, so a fresh instance differs from
     * a default only in workoutId and exerciseIds.
     */
    public WorkoutCustomization() {
        this.exerciseTime = 30;
        this.restTime = 10;
        this.cyclesNumber = 1;
        this.randomOrder = false;
    }

    public String getWorkoutId() {
        return workoutId;
    }

    public void setWorkoutId(String workoutId) {
        this.workoutId = workoutId;
    }

    public int getExerciseTime() {
        return exerciseTime;
    }

    public void setExerciseTime(int exerciseTime) {
        this.exerciseTime = exerciseTime;
    }

    public int getRestTime() {
        return restTime;
    }

    public void setRestTime(int restTime) {
        this.restTime = restTime;
    }

    public int getCyclesNumber() {
        return cyclesNumber;
    }

    public void setCyclesNumber(int cyclesNumber) {
        this.cyclesNumber = cyclesNumber;
    }

    public boolean isRandomOrder() {
        return randomOrder;
    }

    public void setRandomOrder(boolean randomOrder) {
        this.randomOrder = randomOrder;
    }

    public String[] getExerciseIds() {

        return exerciseIds;
    }

    public void setExerciseIds(String[] exerciseIds) {
        this.exerciseIds = exerciseIds;
    }

    /**
     * Compares only exercise and rest time with the built-in setup; workoutId must be non-null,
     * because getDefaultCustomization switches on it.
     */
    public boolean hasDefaultTimes() {
        WorkoutCustomization defaultCustomization = getDefaultCustomization(workoutId);
        return exerciseTime == defaultCustomization.exerciseTime &&
                restTime == defaultCustomization.restTime;
    }

    /**
     * For an id missing from the table, the default has null exerciseIds. Arrays.equals treats two
     * nulls as equal, so such an instance counts as default only while its own ids are still null.
     */
    public boolean isDefault() {
        WorkoutCustomization defaultCustomization = getDefaultCustomization(workoutId);
        return (exerciseTime == defaultCustomization.exerciseTime &&
                restTime == defaultCustomization.restTime &&
                cyclesNumber == defaultCustomization.cyclesNumber &&
                Arrays.equals(exerciseIds, defaultCustomization.exerciseIds));
    }

    public WorkoutCustomization copy() {
        WorkoutCustomization result = new WorkoutCustomization();
        result.workoutId = workoutId;
        result.exerciseTime = exerciseTime;
        result.restTime = restTime;
        result.cyclesNumber = cyclesNumber;
        result.randomOrder = randomOrder;
        // The clone gives the copy its own array, so reordering or replacing entries in one leaves
        // the other unchanged; the String elements themselves are immutable and shared.
        result.exerciseIds = exerciseIds.clone();
        return result;
    }

    /**
     * other must be non-null. Unlike isDefault, this also compares randomOrder.
     */
    public boolean isEqualTo(WorkoutCustomization other) {
        return (workoutId == null ? other.workoutId == null : workoutId.equals(other.workoutId)) &&
                other.exerciseTime == exerciseTime &&
                other.restTime == restTime &&
                other.cyclesNumber == cyclesNumber &&
                other.randomOrder == randomOrder &&
                Arrays.equals(other.exerciseIds, exerciseIds);
    }

    // Fisher-Yates shuffle of a copy of the exercise ids
    public String[] getRandomExercises() {
        // At step x, an index picked at random from [x, length - 1] is swapped into position x.
        // With 12 ids, step 0 picks from 0..11 and step 11 can only pick 11. Every ordering is
        // equally likely given a uniform Random. A new Random is made on each call, so results are
        // not reproducible.
        String[] result = exerciseIds.clone();

        Random rand = new Random();

        for (int x = 0; x < result.length; x++) {
            int randInt = rand.nextInt(result.length - x) + x;
            String auxValue = result[randInt];
            result[randInt] = result[x];
            result[x] = auxValue;
        }

        return result;
    }

    /**
     * Each call builds a new instance and a new array, so callers may change the result freely.
     * Every listed id gets 30 s of exercise, 10 s of rest, one cycle and its own twelve ids. An
     * unlisted id matches no case, so the constructor values remain and workoutId and exerciseIds
     * stay null. A null workoutId throws NullPointerException at the switch.
     */
    public static WorkoutCustomization getDefaultCustomization(String workoutId) {
        WorkoutCustomization result = new WorkoutCustomization();
        switch (workoutId) {
            case "16058":
                result.workoutId = workoutId;
                result.exerciseTime = 30;
                result.restTime = 10;
                result.cyclesNumber = 1;
                result.exerciseIds = new String[]{"96", "154", "47", "130", "129", "22", "106", "105", "112", "26", "107", "109"};
                break;
            case "16059":
                result.workoutId = workoutId;
                result.exerciseTime = 30;
                result.restTime = 10;
                result.cyclesNumber = 1;
                result.exerciseIds = new String[]{"112", "22", "152", "149", "111", "137", "110", "102", "75", "129", "96", "105"};
                break;
            case "16060":
                result.workoutId = workoutId;
                result.exerciseTime = 30;
                result.restTime = 10;
                result.cyclesNumber = 1;
                result.exerciseIds = new String[]{"37", "125", "123", "120", "75", "110", "121", "111", "96", "20", "112", "124"};
                break;
            case "16062":
                result.workoutId = workoutId;
                result.exerciseTime = 30;
                result.restTime = 10;
                result.cyclesNumber = 1;
                result.exerciseIds = new String[]{"120", "116", "92", "118", "150", "94", "88", "89", "125", "153", "87", "13"};
                break;
            case "16063":
                result.workoutId = workoutId;
                result.exerciseTime = 30;
                result.restTime = 10;
                result.cyclesNumber = 1;
                result.exerciseIds = new String[]{"112", "86", "139", "83", "80", "47", "37", "11", "74", "78", "106", "105"};
                break;
            case "16064":
                result.workoutId = workoutId;
                result.exerciseTime = 30;
                result.restTime = 10;
                result.cyclesNumber = 1;
                result.exerciseIds = new String[]{"111", "6", "20", "110", "120", "154", "124", "134", "115", "19", "112", "140"};
                break;
            case "16065":
                result.workoutId = workoutId;
                result.exerciseTime = 30;
                result.restTime = 10;
                result.cyclesNumber = 1;
                result.exerciseIds = new String[]{"107", "47", "92", "87", "86", "88", "74", "91", "49", "44", "45", "93"};
                break;
        }
        return result;
    }

    /**
     * Returns true as soon as any listed workout's built-in list contains eID, and false for an
     * empty list. Every id in wIDs must be in getDefaultCustomization's table, since an unlisted
     * id leaves exerciseIds null for Arrays.asList.
     */
    public static boolean doesExeBelongToWorkouts(String eID, List<String> wIDs) {
        for(String wID : wIDs) {
            WorkoutCustomization wCust = WorkoutCustomization.getDefaultCustomization(wID);
            if(Arrays.asList(wCust.exerciseIds).contains(eID)) {
                return true;
            }
        }

        return false;
    }
}
