// Stands in for Twitter Kit's Result: the answer of a successful call.
package com.twitter.sdk.android.core;

public class Result<T> {

    public T data;
}
