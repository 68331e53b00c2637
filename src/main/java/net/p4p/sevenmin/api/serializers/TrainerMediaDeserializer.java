/*
 * Maps one trainer loop JSON object to a TrainerMedia. It links the Trainer already stored in
 * ApiManager.sRealm under trainer_id and copies the thumbnail and left and right loop URLs, any of
 * which may be JSON null.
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
import net.p4p.sevenmin.p4pmodel.Trainer;
import net.p4p.sevenmin.p4pmodel.TrainerMedia;

public class TrainerMediaDeserializer implements JsonDeserializer<TrainerMedia> {

    private static final String TAG = TrainerMediaDeserializer.class.getName();
    @Override
    public TrainerMedia deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        JsonObject tmJson = json.getAsJsonObject();
        TrainerMedia trainerMedia = new TrainerMedia();
        trainerMedia.setId(tmJson.get("id").getAsString());
        Realm realm = ApiManager.sRealm;
        Trainer trainer = realm.where(Trainer.class).equalTo("id", tmJson.get("trainer_id").getAsString()).findFirst();
        trainerMedia.setTrainer(trainer);
        // All three URL keys must be present: an absent key makes get return null and the
        // isJsonNull call throw, while an explicit JSON null is accepted.
        trainerMedia.setThumbUrl(tmJson.get("thumb_url").isJsonNull() ? null : tmJson.get("thumb_url").getAsString());
        trainerMedia.setLoopLeftUrl(!tmJson.get("loop_l_url_left_aux").isJsonNull() ? tmJson.get("loop_l_url_left_aux").getAsString() : null);

        JsonElement rightLoop =tmJson.get("loop_l_url_right_aux");
        // The thumbnail and left loop are set to null explicitly, but a null right loop leaves its
        // setter uncalled, so that field keeps the value a new TrainerMedia starts with.
        if(!rightLoop.isJsonNull())trainerMedia.setLoopRightUrl(rightLoop.getAsString());

        return trainerMedia;
    }
}
