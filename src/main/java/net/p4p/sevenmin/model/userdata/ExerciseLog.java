/*
 * Mutable record of one exercise entry: an exercise id, whether it was completed, and two int
 * durations for exercise and rest. Only completion and exercise time can be read back.
 */
package net.p4p.sevenmin.model.userdata;

public class ExerciseLog {
    private String exerciseId;
    private boolean completed;
    private int exerciseTime;
    private int restTime;

    public void setExerciseId(String exerciseId) {
        this.exerciseId = exerciseId;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public int getExerciseTime() {
        return exerciseTime;
    }

    public void setExerciseTime(int exerciseTime) {
        this.exerciseTime = exerciseTime;
    }

    public void setRestTime(int restTime) {
        this.restTime = restTime;
    }
}
