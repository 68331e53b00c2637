// Stands in for Twitter Kit's SessionManager: no sign-in ever succeeds, so no session is active.
package com.twitter.sdk.android.core;

public class SessionManager {

    public TwitterSession getActiveSession() {
        return null;
    }
}
