// Stands in for Twitter Kit's Session.
package com.twitter.sdk.android.core;

public abstract class Session {
}
