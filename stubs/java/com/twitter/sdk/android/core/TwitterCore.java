// Stands in for Twitter Kit's TwitterCore: holds the session manager.
package com.twitter.sdk.android.core;

public class TwitterCore {

    private final SessionManager sessionManager = new SessionManager();

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
