// Stands in for Google Tag Manager's TagManager (the served play-services-analytics 8.4.0 copy is
// replaced): it loads only the default container, a raw resource holding a JSON object of string
// values.
package com.google.android.gms.tagmanager;

import android.content.Context;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class TagManager {

    private final Context context;

    private TagManager(Context context) {
        this.context = context;
    }

    /**
     * Returns a new instance on each call, where the library keeps a single instance.
     */
    public static TagManager getInstance(Context context) {
        return new TagManager(context);
    }

    public void setVerboseLoggingEnabled(boolean enable) {
    }

    /**
     * containerId is ignored and nothing is fetched: the result is ready at once from the default
     * resource.
     */
    public PendingResult<ContainerHolder> loadContainerPreferNonDefault(String containerId, int defaultContainerResourceId) {
        Container loaded = null;
        Status status = new Status(CommonStatusCodes.SUCCESS);
        try {
            loaded = new Container(new JSONObject(new Scanner(context.getResources()
                    .openRawResource(defaultContainerResourceId), "UTF-8").useDelimiter("\\A").next()));
        } catch (JSONException e) {
            status = new Status(CommonStatusCodes.ERROR, e.getMessage());
        }
        final Container container = loaded;
        final Status result = status;
        return PendingResults.immediatePendingResult(new ContainerHolder() {
            @Override
            public Container getContainer() {
                return container;
            }

            @Override
            public Status getStatus() {
                return result;
            }
        });
    }
}
