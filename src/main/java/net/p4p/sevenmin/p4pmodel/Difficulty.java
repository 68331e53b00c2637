/*
 * Stores a difficulty as a Realm record: a string id as primary key, an integer level and a
 * localized name, each read and written through plain getters and setters.
 */
package net.p4p.sevenmin.p4pmodel;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Represents difficulty level. Have constant id, level and localized name.
 */
public class Difficulty extends RealmObject{

    /**
     * Realm requires primary key values to be unique, so no two Difficulty records can share an
     * id.
     */
    @PrimaryKey
    private String id;
    private int level;
    private TextMultiLang name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public TextMultiLang getName() {
        return name;
    }

    public void setName(TextMultiLang name) {
        this.name = name;
    }

}
