package net.p4p.sevenmin.p4pmodel;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Model object that represents type of exercise. Localized exercise type name and constant id.
 */
public class ExerciseType extends RealmObject {

    /**
     * Primary key, so Realm keeps one ExerciseType per id.
     */
    @PrimaryKey
    private String id;
    /**
     * Localized type name.
     */
    private TextMultiLang name;


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public TextMultiLang getName() {
        return name;
    }

    public void setName(TextMultiLang name) {
        this.name = name;
    }
}
