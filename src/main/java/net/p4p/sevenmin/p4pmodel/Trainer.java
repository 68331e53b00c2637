/*
 * A Realm object pairing a trainer's primary-key id with a name, plus static helpers that look a
 * trainer up by id and compare two ids.
 */
package net.p4p.sevenmin.p4pmodel;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Trainer extends RealmObject {

    @PrimaryKey
    private String id;
    private String name;

    //Getters & Setters
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Opens the default Realm, finds the first Trainer whose id equals trainerId, and copies out
     * the name before closing the Realm, so the returned String stays usable afterwards.
     */
    public static String getTrainerNameFromId (String trainerId){
        Realm realm = Realm.getDefaultInstance();
        Trainer trainer = realm.where(Trainer.class).equalTo("id" , trainerId).findFirst();
        String trainerName = trainer.getName();
        realm.close();
        return trainerName;
    }

    public static boolean sameGender (String trainerId1 , String trainerId2){
        // Both ids must be decimal integer strings, or Integer.parseInt throws
        // NumberFormatException. The result is true when their parity matches, e.g. "2" and "4"
        // give true and "2" and "3" give false.
        return (Integer.parseInt(trainerId1) % 2) == (Integer.parseInt(trainerId2) % 2);
    }

}
