// Stands in for Twitter Kit 1.x's StatusesService (Retrofit 1 callbacks).
package com.twitter.sdk.android.core.services;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.models.Tweet;

public interface StatusesService {

    void update(String status, Long inReplyToStatusId, Boolean possiblySensitive, Double latitude, Double longitude,
            String placeId, Boolean displayCoordinates, Boolean trimUser, String mediaIds, Callback<Tweet> cb);
}
