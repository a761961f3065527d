// A stand-in for the Mixpanel Android library (com.mixpanel.android:mixpanel-android), not the real
// library, which no registry here serves. It records and sends nothing; only the members the app calls.
package com.mixpanel.android.mpmetrics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class MixpanelAPI {
    private static final Map<String, MixpanelAPI> instances = new HashMap<>();

    private String distinctId = UUID.randomUUID().toString();
    private final People people = new People();

    private MixpanelAPI() {
    }

    /** One instance per project token. */
    public static synchronized MixpanelAPI getInstance(Context context, String token, boolean trackAutomaticEvents) {
        MixpanelAPI instance = instances.get(token);
        if (instance == null) {
            instance = new MixpanelAPI();
            instances.put(token, instance);
        }
        return instance;
    }

    public String getDistinctId() {
        return distinctId;
    }

    public void identify(String distinctId, boolean usePeople) {
        this.distinctId = distinctId;
    }

    public void track(String eventName, JSONObject properties) {
    }

    public People getPeople() {
        return people;
    }

    public static class People {
        public void set(String propertyName, Object value) {
        }
    }
}
