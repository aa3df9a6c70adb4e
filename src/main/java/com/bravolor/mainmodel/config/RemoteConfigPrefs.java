/*
 * Reads boolean and int values from one private SharedPreferences file, falling back to the
 * caller's default when the context is null or the key is absent.
 */
package com.bravolor.mainmodel.config;

import android.content.Context;
import android.content.SharedPreferences;

public class RemoteConfigPrefs {

    public static boolean getBoolean2(String key, boolean defaultValue, Context context) {

        // A null context gives the default rather than throwing.
        if (context == null) {
            return defaultValue;
        }

        // Both getters read the same file name, so a key stored in it is visible to both.
        SharedPreferences prefs = context.getSharedPreferences(
                "remote_configs_shared_preferences", Context.MODE_PRIVATE);
        return prefs.getBoolean(key, defaultValue);
    }

    public static int getInt2(String key, int defaultValue, Context context) {

        if (context == null) {
            return defaultValue;
        }

        SharedPreferences prefs = context.getSharedPreferences(
                "remote_configs_shared_preferences", Context.MODE_PRIVATE);
        return prefs.getInt(key, defaultValue);
    }
}
