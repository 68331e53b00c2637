/*
 * Opens a Realm instance in onCreate and closes it in onDestroy, so realm stays usable while the
 * fragment's views are destroyed and re-created in between.
 */
package net.p4p.sevenmin.utils;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import io.realm.Realm;

public class FragmentWithRealm extends Fragment {

    protected Realm realm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        realm = Realm.getDefaultInstance();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        realm.close();
    }
}
