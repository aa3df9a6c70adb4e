// Stand-in for Firebase Remote Config. There is no config server here: a value is the system property
// "remoteconfig.<key>" when that is set (the "server" value, e.g. -Dremoteconfig.apps_list_data_url=http://127.0.0.1:8000/data),
// else the default the app set with setDefaultsAsync, else "".
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    public static final String PROPERTY_PREFIX = "remoteconfig.";
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private final Map<String, String> defaults = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    public Task<Void> setDefaultsAsync(Map<String, Object> defaultsMap) {
        synchronized (defaults) {
            defaults.clear();
            for (Map.Entry<String, Object> e : defaultsMap.entrySet()) {
                defaults.put(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        return Tasks.forResult(null);
    }

    /** "Fetches" the overriding system properties; the result says whether any value differs from its default. */
    public Task<Boolean> fetchAndActivate() {
        boolean changed = false;
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith(PROPERTY_PREFIX)) {
                String key = name.substring(PROPERTY_PREFIX.length());
                changed |= !System.getProperty(name).equals(getDefault(key));
            }
        }
        return Tasks.forResult(changed);
    }

    public String getString(String key) {
        String value = System.getProperty(PROPERTY_PREFIX + key);
        if (value != null) return value;
        String def = getDefault(key);
        return def == null ? "" : def;
    }

    private String getDefault(String key) {
        synchronized (defaults) {
            return defaults.get(key);
        }
    }
}
