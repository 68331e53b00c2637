package net.p4p.sevenmin.p4pmodel;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Represents equipment required by exercise. Have constant id and localized name.
 */
public class Equipment extends RealmObject {

    /**
     * Primary key, so Realm keeps one Equipment per id.
     */
    @PrimaryKey
    private String id;
    /**
     * Localized name, read through TextMultiLang helpers.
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
