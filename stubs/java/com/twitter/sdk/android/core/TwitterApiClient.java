// Stands in for Twitter Kit's TwitterApiClient: there is no active session, so every call fails.
package com.twitter.sdk.android.core;

import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.core.services.StatusesService;

public class TwitterApiClient {

    public StatusesService getStatusesService() {
        return new StatusesService() {
            @Override
            public void update(String status, Long inReplyToStatusId, Boolean possiblySensitive, Double latitude,
                    Double longitude, String placeId, Boolean displayCoordinates, Boolean trimUser, String mediaIds,
                    Callback<Tweet> cb) {
                cb.failure(new TwitterException("No active session"));
            }
        };
    }
}
