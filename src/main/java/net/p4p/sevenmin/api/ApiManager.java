/*
 * Reads R.raw.content into one JsonObject with a Gson that has custom deserializers for four model
 * types. Inside a single Realm transaction it then walks the seven top-level arrays in KEYS order,
 * turning each element into the class at the same index in TYPES and upserting it.
 */
package net.p4p.sevenmin.api;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.realm.Realm;
import io.realm.RealmObject;

import java.io.InputStreamReader;

import net.p4p.sevenmin.R;
import net.p4p.sevenmin.api.serializers.ExerciseDeserializer;
import net.p4p.sevenmin.api.serializers.ExerciseMuscleDeserializer;
import net.p4p.sevenmin.api.serializers.TrainerMediaDeserializer;
import net.p4p.sevenmin.api.serializers.WorkoutDeserializer;
import net.p4p.sevenmin.p4pmodel.Difficulty;
import net.p4p.sevenmin.p4pmodel.Equipment;
import net.p4p.sevenmin.p4pmodel.Exercise;
import net.p4p.sevenmin.p4pmodel.ExerciseMuscle;
import net.p4p.sevenmin.p4pmodel.ExerciseType;
import net.p4p.sevenmin.p4pmodel.Muscle;
import net.p4p.sevenmin.p4pmodel.Trainer;
import net.p4p.sevenmin.p4pmodel.TrainerMedia;
import net.p4p.sevenmin.p4pmodel.Workout;

/**
 * Stores the bundled content (raw/content.json) in Realm. The deserializers look referenced rows up
 * in sRealm, so each array is stored before the arrays that refer to it.
 */
public class ApiManager {

    /**
     * Public and static so the deserializers can reach it while gson.fromJson runs; it is replaced
     * by a fresh instance on every import.
     */
    public static Realm sRealm;

    /**
     * Parallel to TYPES: KEYS[i] is parsed as TYPES[i]. A new type must be added to both arrays at
     * the same index, placed after the types it refers to.
     */
    private static final String[] KEYS = {"trainers", "muscles", "difficulties", "equipment", "exercise_types", "exercises", "workouts"};
    @SuppressWarnings("unchecked")
    private static final Class<? extends RealmObject>[] TYPES = new Class[]{Trainer.class, Muscle.class, Difficulty.class, Equipment.class, ExerciseType.class, Exercise.class, Workout.class};

    public static void importContent(Context context) {
        sRealm = Realm.getDefaultInstance();
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Exercise.class, new ExerciseDeserializer())
                .registerTypeAdapter(ExerciseMuscle.class, new ExerciseMuscleDeserializer())
                .registerTypeAdapter(TrainerMedia.class, new TrainerMediaDeserializer())
                .registerTypeAdapter(Workout.class, new WorkoutDeserializer())
                .create();
        JsonObject content = gson.fromJson(new InputStreamReader(context.getResources().openRawResource(R.raw.content)), JsonObject.class);

        // A single transaction covers all seven arrays, so the rows are committed together in one
        // step.
        sRealm.beginTransaction();
        for (int i = 0; i < KEYS.length; i++) {
            // Each of the seven keys has to be present as an array; getAsJsonArray returns null
            // for a missing key, and iterating that throws.
            for (JsonElement item : content.getAsJsonArray(KEYS[i])) {
                // copyToRealmOrUpdate upserts by primary key, so running the import again replaces
                // rows that share an id instead of adding duplicates.
                sRealm.copyToRealmOrUpdate(gson.fromJson(item, TYPES[i]));
            }
        }
        sRealm.commitTransaction();
    }
}
