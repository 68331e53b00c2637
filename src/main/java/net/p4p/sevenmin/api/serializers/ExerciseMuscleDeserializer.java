/*
 * Builds an ExerciseMuscle from its JSON object by copying id and value and looking up the
 * referenced Muscle in ApiManager.sRealm. That Realm must already hold the muscle, or findFirst
 * gives null and the link stays null.
 */
package net.p4p.sevenmin.api.serializers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import io.realm.Realm;

import java.lang.reflect.Type;

import net.p4p.sevenmin.api.ApiManager;
import net.p4p.sevenmin.p4pmodel.ExerciseMuscle;
import net.p4p.sevenmin.p4pmodel.Muscle;

public class ExerciseMuscleDeserializer  implements JsonDeserializer<ExerciseMuscle> {

    @Override
    public ExerciseMuscle deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        JsonObject emJson = json.getAsJsonObject();

        ExerciseMuscle exerciseMuscle = new ExerciseMuscle();
        exerciseMuscle.setId(emJson.get("id").getAsString());
        Realm realm = ApiManager.sRealm;
        Muscle muscle = realm.where(Muscle.class).equalTo("id", emJson.get("muscle_id").getAsString()).findFirst();
        exerciseMuscle.setMuscle(muscle);
        // value must be a JSON number or numeric string, since Gson's getAsInt throws otherwise.
        exerciseMuscle.setValue(emJson.get("value").getAsInt());
        return exerciseMuscle;
    }
}
