// Stands in for Google Tag Manager's Container: the values of the default container.
package com.google.android.gms.tagmanager;

import org.json.JSONObject;

public class Container {

    private final JSONObject values;

    Container(JSONObject values) {
        this.values = values;
    }

    public String getString(String key) {
        return values.optString(key);
    }
}
