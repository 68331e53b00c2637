// Stands in for Twitter Kit's TwitterSession: a signed-in user.
package com.twitter.sdk.android.core;

public abstract class TwitterSession extends Session {

    public abstract String getUserName();

    public abstract long getUserId();
}
