/*
 * Turns one exercise JSON object into an Exercise. The referenced difficulty, equipment and
 * exercise types are looked up among rows already stored in ApiManager.sRealm, while nested
 * muscles, texts and trainer loops are handed back to the Gson context. Those referenced rows must
 * be in the Realm before exercises are parsed, because the lookups only read rows and never create
 * them.
 */
package net.p4p.sevenmin.api.serializers;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import io.realm.Realm;
import io.realm.RealmList;

import java.lang.reflect.Type;

import net.p4p.sevenmin.api.ApiManager;
import net.p4p.sevenmin.p4pmodel.Difficulty;
import net.p4p.sevenmin.p4pmodel.Equipment;
import net.p4p.sevenmin.p4pmodel.Exercise;
import net.p4p.sevenmin.p4pmodel.ExerciseMuscle;
import net.p4p.sevenmin.p4pmodel.ExerciseType;
import net.p4p.sevenmin.p4pmodel.TextMultiLang;
import net.p4p.sevenmin.p4pmodel.TrainerMedia;

public class ExerciseDeserializer implements JsonDeserializer<Exercise> {
    private static final String TAG = ExerciseDeserializer.class.getName();

    @Override
    public Exercise deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        JsonObject exeJson = json.getAsJsonObject();
        Exercise exercise = new Exercise();
        exercise.setId(exeJson.get("id").getAsString());
        // The queries use the shared Realm instance; findFirst yields null when no row has the
        // given id, and that null is passed to the setter unchanged.
        Realm realm = ApiManager.sRealm;
        Difficulty difficulty = realm.where(Difficulty.class).equalTo("id", exeJson.get("difficulty").getAsString()).findFirst();
        exercise.setDifficulty(difficulty);

        //set affected muscles
       RealmList<ExerciseMuscle> affectedMuscles = new RealmList<>();
       // Each entry goes through the context, so the adapter registered for ExerciseMuscle parses
       // it. An empty array gives an empty list, while a missing key makes get return null and
       // getAsJsonArray throw.
       JsonArray jsonArray = exeJson.get("affected_muscles").getAsJsonArray();
       for (JsonElement jsonElem : jsonArray) {
           ExerciseMuscle muscle = context.deserialize(jsonElem, ExerciseMuscle.class);
           affectedMuscles.add(muscle);
       }
        exercise.setAffectedMuscles(affectedMuscles);

        exercise.setTitle(context.deserialize(exeJson.get("title"), TextMultiLang.class));

        exercise.setDescription(context.deserialize(exeJson.get("description"), TextMultiLang.class));

        exercise.setInstruction(context.deserialize(exeJson.get("instruction"), TextMultiLang.class));

        exercise.setMistake(context.deserialize(exeJson.get("mistake"), TextMultiLang.class));

        // The JSON carries a single equipment_id, so the list built here holds one element.
        Equipment equipment = realm.where(Equipment.class).equalTo("id", exeJson.get("equipment_id").getAsString()).findFirst();
        RealmList<Equipment> equipmentList = new RealmList<>();
        equipmentList.add(equipment);
        exercise.setEquipment(equipmentList);


        exercise.setAudioTitle(context.deserialize(exeJson.get("mp3_audios"), TextMultiLang.class));
        // The local audio URL is queried with false first; only when that returns an empty string
        // is it queried again with true, and the second result is not kept.
        if (exercise.getAudioTitleLocalUrl(false, exercise).equals("")) {
             exercise.getAudioTitleLocalUrl(true, exercise);
        }
        exercise.setYouTubeUrl(context.deserialize(exeJson.get("youtube_special_link"), TextMultiLang.class));


        RealmList<TrainerMedia> trainerMedia =  new RealmList<>();
        // Loops are parsed through the context's TrainerMedia adapter and kept in JSON order.
        JsonArray loops = exeJson.get("loops").getAsJsonArray();
        for (JsonElement jsonElem : loops) {
            TrainerMedia loop = context.deserialize(jsonElem, TrainerMedia.class);
            trainerMedia.add(loop);
        }
        exercise.setTrainerMedia(trainerMedia);

        RealmList<ExerciseType> exeTypes = new RealmList<>();
        // Each type entry is an object whose type_id selects a stored ExerciseType; every entry
        // adds one element, so duplicate ids give duplicate entries.
        JsonArray types = exeJson.get("types").getAsJsonArray();
        for(JsonElement jsonElem : types) {
            ExerciseType eType = realm.where(ExerciseType.class).equalTo("id", jsonElem.getAsJsonObject().get("type_id").getAsString()).findFirst();
            exeTypes.add(eType);
        }
        exercise.setExerciseTypes(exeTypes);

        return exercise;
    }
}
