/*
 * Describes a workout as a Realm object with a primary-key id and multilingual title and
 * description, plus static rules keyed by workout id. getEquipmentDictionary and
 * getAllRequiredUrls each walk the exercises of the workout's default customization through the
 * default Realm. They close that Realm in a finally block and return plain Strings, so the results
 * outlive it. The remaining helpers map ids to a purchase id, a preferred trainer and pro, offline
 * and fresh flags.
 */
package net.p4p.sevenmin.p4pmodel;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.p4p.sevenmin.model.userdata.WorkoutCustomization;
import net.p4p.sevenmin.viewcontrollers.workout.player.MusicManager;

public class Workout extends RealmObject {

    //*** Workout ids ***

    public static final String SEVEN_MIN_ID =                   "16058";
    /**
     * Ids are compared as Strings, both in the switch statements and with equals, so they must
     * match the stored ids exactly.
     */
    public static final String SEVEN_MIN_BUTT_ID =              "16059";

    public static final String PUSH_UP_CHALLENGE =              "16065";
    public static final String SEVEN_MIN_FATBURN_ACCELERATOR_ID ="16060";

    public static final String SEVEN_MIN_L2_ID =                "16062";

    public static final String LOWER_BODY_ID =                  "16064";
    public static final String UPPER_BODY_ID =                  "16063";

    //******

    @PrimaryKey
    private String id;
    private TextMultiLang title;
    private TextMultiLang description;

    //Getters & Setters
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public TextMultiLang getTitle() {
        return title;
    }
    public void setTitle(TextMultiLang title) {
        this.title = title;
    }
    public TextMultiLang getDescription() {
        return description;
    }
    public void setDescription(TextMultiLang description) {
        this.description = description;
    }

    //-------------------------------------------

    public static Map<String , List<String>> getEquipmentDictionary(String wID){

        // Returns exactly two keys, "equipment" and "exercises". Each maps to a list with no
        // duplicates, kept in first-seen order, whose names are localized through
        // TextMultiLang.getLocalizedString.
        Map<String, List<String>> result = new HashMap<String, List<String>>();

        Realm realm = Realm.getDefaultInstance();

        try {
            List<String> equipmentList = new ArrayList<>();
            List<String> exerciseList = new ArrayList<>();

            // The exercise order comes from the default customization, not from any user-specific
            // one.
            String [] exeIds = WorkoutCustomization.getDefaultCustomization(wID).getExerciseIds();

            for (String eId: exeIds){

                Exercise exercise = realm.where(Exercise.class).equalTo("id" , eId).findFirst();

                for (Equipment equipment:exercise.getEquipment()){

                    if (equipment.getId().equalsIgnoreCase("8")) continue; //equipment with ID 8 is not listed

                    String equipmentName = TextMultiLang.getLocalizedString(equipment.getName());
                    if (!equipmentList.contains(equipmentName)){
                        equipmentList.add(equipmentName);
                    }

                    // An exercise's title is added only inside the equipment loop. An exercise
                    // whose only equipment is id 8, or which has none, is therefore left out of
                    // "exercises".
                    String exerciseName = TextMultiLang.getLocalizedString(exercise.getTitle());
                    if (!exerciseList.contains(exerciseName)){
                        exerciseList.add(exerciseName);
                    }
                }

            }

            result.put("equipment" , equipmentList);
            result.put("exercises" , exerciseList);
        } finally {
            realm.close();
        }

        return result;

    }

    //------------------

    public static String getWorkoutIapID (String wID){

        // Only the butt and fat-burn workouts have a purchase id; every other id yields null.
        String result = null;

        switch (wID){

            case SEVEN_MIN_BUTT_ID:{
                result = "butt";
                break;
            }
            case SEVEN_MIN_FATBURN_ACCELERATOR_ID:{
                result = "aerobic";
                break;
            }

        }

        return  result;
    }

    //------------------------------------------

    public static ArrayList<String> getAllRequiredUrls (String wID){
        // Each exercise contributes its audio title URL, then the thumbnail, left low-quality loop
        // and right low-quality loop when they are non-empty. The workout's music URL is added
        // last. Nothing is de-duplicated, so media shared between exercises appears more than
        // once.
        ArrayList<String> result = new ArrayList<>();

        Realm realm = Realm.getDefaultInstance();

        try {
            String [] exeIds = WorkoutCustomization.getDefaultCustomization(wID).getExerciseIds();

            for (String eId: exeIds){

                Exercise exercise = realm.where(Exercise.class).equalTo("id" , eId).findFirst();

                // Which trainer's media is used is decided by Exercise.getSelectedTrainerMedia for
                // this workout. A null result adds only the audio title for that exercise.
                TrainerMedia trainerMedia = Exercise.getSelectedTrainerMedia(exercise , wID);

                //Fall back to the default language when there is no localized audio title
                String titleUrl = TextMultiLang.getLocalizedString( exercise.getAudioTitle());
                if ((titleUrl == null) || titleUrl.equals("")){
                    titleUrl = TextMultiLang.getDefaultLocalizedString( exercise.getAudioTitle());
                }

                result.add(titleUrl);

                if (trainerMedia != null){

                    String url = trainerMedia.getThumbUrl();

                    if ( (url != null) && (!url.equals(""))   ){
                        result.add(url);
                    }

                    //Left

                    url = TrainerMedia.get_LQ_loopLeft(trainerMedia);

                    if ( (url != null) && (!url.equals(""))   ){
                        result.add(url);
                    }

                    //Right

                    url = TrainerMedia.get_LQ_loopRight(trainerMedia);

                    if ( (url != null) && (!url.equals(""))   ){
                        result.add(url);
                    }
                }

            }

            //Music

            result.add(  MusicManager.getUrlByWorkoutId(wID));

            //-----
        } finally {
            realm.close();
        }
        return result;
    }

    //-------------------------------------------

    public static String getPreferredTrainerId(String wID){

        // Gives "2" only for SEVEN_MIN_BUTT_ID. Every other id, including null and the two
        // explicit cases that just break, gives null.
        String trainerId = null;

        if (wID == null){
            return null;
        }

        switch (wID){

            case SEVEN_MIN_ID:
                break;
            //-----------
            case SEVEN_MIN_FATBURN_ACCELERATOR_ID:{
                break;
            }
            //------------
            case SEVEN_MIN_BUTT_ID:{
                trainerId = "2";
                break;
            }

        }

        return  trainerId;
        }

    //------------------------------

    public static boolean isOnlyInPro(String wID){

        // Returns false only for SEVEN_MIN_ID.
        if (wID.equals(SEVEN_MIN_ID) ){
            return false;
        }
        // all other workouts are pro exclusive
        return true;
    }

    //--------------------

    public static boolean isOfflineWorkout (String wID){
        // Returns true only for SEVEN_MIN_ID, so it matches the one workout that isOnlyInPro does
        // not restrict.
        if ( wID.equals(SEVEN_MIN_ID) ){
            return true;
        }
        return false;
    }

    //-----------------------------

    public static boolean isFresh (String wID){

        // Returns true only for PUSH_UP_CHALLENGE.
        if ( wID.equals(PUSH_UP_CHALLENGE)){
            return true;
        }

        return  false;
    }

}
