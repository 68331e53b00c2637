/*
 * Stores a muscle as a Realm record with a unique string id and two localized names, a full one
 * and a short one. Exercise.getMuscleNames reads the full name.
 */
package net.p4p.sevenmin.p4pmodel;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Represents muscle model. Muscle have full and short localized name and constant unique id.
 */
public class Muscle extends RealmObject {

    @PrimaryKey
    private String id;
    private TextMultiLang name;
    /**
     * Gson fills this field from the JSON key name_short, because that key differs from the field
     * name.
     */
    @SerializedName("name_short")
    private TextMultiLang shortName;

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

    public TextMultiLang getShortName() {
        return shortName;
    }

    public void setShortName(TextMultiLang shortName) {
        this.shortName = shortName;
    }

}
