/*
 * Opens a Realm instance in onCreate and closes it in onDestroy, after the checkout is stopped;
 * subclasses may use realm only between those two calls.
 */
package net.p4p.sevenmin.utils;

import android.os.Bundle;

import io.realm.Realm;

public class ActivityWithRealm extends ActivityWithCheckout {

    protected Realm realm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        realm = Realm.getDefaultInstance();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        realm.close();
    }
}
