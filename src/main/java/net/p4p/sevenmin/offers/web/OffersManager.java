/*
 * Singleton that keeps the offer list in step with a remote server and launches the offer screen.
 * checkAndMaybeRetrieveOffers first fetches a timestamp document and compares it with the one
 * saved in private SharedPreferences. Only when the two differ does it fetch the offers document,
 * parse it into allOffers through two custom Gson deserializers, and then save the new timestamp.
 * getAllMissingResources turns the parsed offers into URL-to-local-path pairs, so it depends on a
 * completed fetch having set allOffers.
 */
package net.p4p.sevenmin.offers.web;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BaseJsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.lang.reflect.Type;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.p4p.sevenmin.App;
import net.p4p.sevenmin.model.managers.UserDataStorage;

import org.json.JSONObject;

public class OffersManager {

    private static final String TAG = OffersManager.class.getName();

    /**
     * The system property offers.base_url, if set, replaces the default base URL.
     */
    public static String getBaseUrl() {
        return System.getProperty("offers.base_url", "http://cdn.offers-host.example/api/offers/");
    }

    /**
     * Both paths are appended directly to getBaseUrl(), so an overriding base URL must end with a
     * slash, as the default does.
     */
    private static final String OFFERS_URL = "v_1/offers.json";

    private static final String TIMESTAMP_URL = "v_1/offers_timestamp.json";


    private static OffersManager ourInstance = new OffersManager();

    public final static String PREFS_NAME = "Offers_File_Name";

    public static final String FOLDER_PATH = UserDataStorage.FOLDER_PATH + File.separator + "offers";

    /**
     * Null until parseOffers runs; each successful parse replaces the whole list.
     */
    private List<Offer> allOffers;

    public static OffersManager getInstance() {
        return ourInstance;
    }

    private OffersManager() {
    }

    public void showOffer(Context context) {
        Intent intent = new Intent(context, OfferActivity.class);
        context.startActivity(intent);
    }


    /**
     * The stored timestamp defaults to 0 when none was saved, so the first call always downloads
     * the offers unless the server reports 0.
     */
    public void checkAndMaybeRetrieveOffers() {

        //GET SHARED PREFS
        final SharedPreferences settings = App.baseContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        final long oldTimestamp = settings.getLong("TIMESTAMP", 0);

        final AsyncHttpClient client = new AsyncHttpClient();
        // The two requests are chained: the offers request is made only from inside the timestamp
        // success callback.
        client.get(getBaseUrl() + TIMESTAMP_URL, new BaseJsonHttpResponseHandler<JSONObject>() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, JSONObject response) {
                Log.e(TAG, "TIMESTAMP Raw: " + rawJsonResponse);

                //parse timestamp
                JsonElement root = new JsonParser().parse(rawJsonResponse);
                JsonObject rootJson = root.getAsJsonObject();
                final long newTimestamp = rootJson.get("timestamp").getAsLong();
                // An unchanged timestamp ends the check without an offers request, even if
                // allOffers is still null in this process.
                if (newTimestamp == oldTimestamp) return;

                client.get(getBaseUrl() + OFFERS_URL, new BaseJsonHttpResponseHandler<JSONObject>() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, JSONObject response) {
                        Log.e(TAG, "OFFERS Raw: " + rawJsonResponse);

                        //parse offers
                        JsonElement root = new JsonParser().parse(rawJsonResponse);
                        JsonObject rootJson = root.getAsJsonObject();
                        // The body must be an object with an "offers" array; anything else throws
                        // here, before the timestamp is saved.
                        parseOffers(rootJson.get("offers").getAsJsonArray());

                        //SET TIMESTAMP
                        SharedPreferences.Editor editor = settings.edit();
                        // The timestamp is saved only after parsing succeeds, so a failed parse
                        // leaves the old value and the next check tries again. commit writes it
                        // synchronously.
                        editor.putLong("TIMESTAMP", newTimestamp);
                        editor.commit();

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, JSONObject errorResponse) {

                    }

                    // parseResponse returns null, so the typed response argument is always null
                    // and the raw string is parsed with JsonParser instead.
                    @Override
                    protected JSONObject parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
                        return null;
                    }
                });
            }

            // A failed timestamp request does nothing and leaves the stored timestamp unchanged,
            // so the whole check repeats on the next call.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, JSONObject errorResponse) {

            }

            @Override
            protected JSONObject parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
                return null;
            }
        });


    }

    /**
     * Each Offer goes through OfferDeserializer, which passes nested resources to
     * OfferResourceDeserializer through the same Gson context.
     */
    private void parseOffers(JsonArray offersArray) {
        Gson gson = new GsonBuilder().
                registerTypeAdapter(Offer.class, new OfferDeserializer()).
                registerTypeAdapter(OfferResource.class, new OfferResourceDeserializer()).
                create();

        allOffers = gson.fromJson(offersArray, new TypeToken<List<Offer>>() {
        }.getType());

    }

    private Set<AbstractMap.SimpleEntry<String, String>> getAllMissingResources() {
        // A HashSet of SimpleEntry drops pairs with equal key and value, so a common file listed
        // by several offers yields one pair. getLocalFilePath may throw, which aborts building the
        // whole set.
        Set<AbstractMap.SimpleEntry<String, String>> result = new HashSet<>();
        for(Offer offer : allOffers) {
            for(OfferResource offerResource : offer.getResources()) {
                result.add(offerResource.getMissingSourceDestPair());
            }
        }
        return result;
    }

    private class OfferDeserializer implements JsonDeserializer<Offer> {

        @Override
        public Offer deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject offerJson = json.getAsJsonObject();

            Offer offer = new Offer();
            // The keys id, start_date, end_date, show_on_apps, enabled and resources are all read
            // without a presence check.
            offer.setId(offerJson.get("id").getAsString());
            offer.setStartDate(offerJson.get("start_date").getAsLong());
            offer.setEndDate(offerJson.get("end_date").getAsLong());

            List<String> targetedAppIds = new ArrayList<>();
            JsonArray jsonArray = offerJson.get("show_on_apps").getAsJsonArray();
            for (JsonElement appIdElem : jsonArray) {
                String appIdString = appIdElem.getAsString();
                targetedAppIds.add(appIdString);
            }

            offer.setTargetedAppIds(targetedAppIds);
            // Only the string "1" enables the offer; "0", "true" or any other value gives false.
            offer.setEnabled(offerJson.get("enabled").getAsString().equalsIgnoreCase("1"));

            List<OfferResource> resources = new ArrayList<>();
            for (JsonElement jsonElem : offerJson.get("resources").getAsJsonArray()) {
                OfferResource offerResource = context.deserialize(jsonElem, OfferResource.class);
                // The resource JSON carries no offer id, so the parent's id is filled in here;
                // SPECIFIC local paths and URLs need it.
                offerResource.setOfferId(offer.getId());
                resources.add(offerResource);
            }

            offer.setResources(resources);

            return offer;
        }
    }

    private class OfferResourceDeserializer implements JsonDeserializer<OfferResource> {

        @Override
        public OfferResource deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

            JsonObject offerResourceJson = json.getAsJsonObject();
            OfferResource offerResource = new OfferResource();
            offerResource.setFileName(offerResourceJson.get("name").getAsString());
            // "common" in any case maps to COMMON, and every other value, for example "offer",
            // maps to SPECIFIC. offerId is left unset here for OfferDeserializer to fill in.
            offerResource.setScopeType(offerResourceJson.get("scope_type").getAsString().equalsIgnoreCase("common") ? OfferResource.ScopeType.COMMON : OfferResource.ScopeType.SPECIFIC);

            return offerResource;
        }
    }
}
