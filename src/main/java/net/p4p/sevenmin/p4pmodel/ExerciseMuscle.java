package net.p4p.sevenmin.p4pmodel;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Represents muscle state in context of exercise. Contains muscle state value and muscle reference.
 */
public class ExerciseMuscle extends RealmObject{

    /**
     * Primary key, so Realm keeps one ExerciseMuscle per id.
     */
    @PrimaryKey
    private String id;
    private Muscle muscle;
    /**
     * Compared against a threshold of 10 in Exercise: only values above 10 count as affected.
     */
    private int value;


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Muscle getMuscle() {
        return muscle;
    }

    public void setMuscle(Muscle muscle) {
        this.muscle = muscle;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
