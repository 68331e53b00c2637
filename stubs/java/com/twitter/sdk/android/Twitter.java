// Stands in for Twitter Kit 1.x (Fabric): no Twitter account can sign in, so there is never an
// active session.
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.Session;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterCore;

public class Twitter {

    private static final Twitter instance = new Twitter();

    public final TwitterCore core = new TwitterCore();

    public static Twitter getInstance() {
        return instance;
    }

    public static TwitterApiClient getApiClient(Session session) {
        return new TwitterApiClient();
    }
}
