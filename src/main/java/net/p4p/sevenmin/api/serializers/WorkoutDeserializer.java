/*
 * Builds a Workout from its JSON object. The id is read from workout_id rather than id, title and
 * description go through the context's TextMultiLang adapter, and any other keys are ignored.
 */
package net.p4p.sevenmin.api.serializers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import net.p4p.sevenmin.p4pmodel.TextMultiLang;
import net.p4p.sevenmin.p4pmodel.Workout;

public class WorkoutDeserializer implements JsonDeserializer<Workout> {


    @Override
    public Workout deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        JsonObject wJson = json.getAsJsonObject();
        Workout workout = new Workout();
        workout.setId(wJson.get("workout_id").getAsString());
        workout.setTitle(context.deserialize(wJson.get("title"), TextMultiLang.class));
        workout.setDescription(context.deserialize(wJson.get("description"), TextMultiLang.class));
        return workout;
    }
}
