/*
 * Wraps one shared Firebase Remote Config instance held in a static field, created lazily on first
 * need. initRemoteConfig builds it, sets a zero minimum fetch interval and registers defaults read
 * from bundled string resources. fetchRemoteConfig then fetches and activates values and reports
 * success to an optional callback. Fetching before any init call does nothing.
 */
package com.bravolor.mainmodel.config;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import app.resources.ResourceIds;

import java.util.HashMap;
import java.util.Map;

public class RemoteConfigHelper {

    /**
     * Shared by every static method; stays null until initRemoteConfig has run at least once.
     */
    private static FirebaseRemoteConfig remoteConfig = null;

    public interface FetchCallback { void onFetchCompleted(boolean success); }

    public static void fetchRemoteConfig(final Activity activity, final FetchCallback callback) {

        // Without a prior initRemoteConfig or getRemoteConfig call the fetch is skipped, and the
        // callback is not invoked at all.
        if (RemoteConfigHelper.remoteConfig == null) {
            return;
        }

        RemoteConfigHelper.remoteConfig.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                if (callback != null) {
                    // Reports only whether the task finished successfully; the task's Boolean
                    // result is not passed on.
                    callback.onFetchCompleted(task.isSuccessful());
                }
            }
        });
    }

    public static FirebaseRemoteConfig getRemoteConfig(final Context context) {
        if (RemoteConfigHelper.remoteConfig == null) {
            initRemoteConfig(context);
        }
        // Can still be null here if getInstance itself threw inside initRemoteConfig.
        return RemoteConfigHelper.remoteConfig;
    }

    public static void initRemoteConfig(final Context context) {
        if (RemoteConfigHelper.remoteConfig == null) {
            try {
                RemoteConfigHelper.remoteConfig = FirebaseRemoteConfig.getInstance();

                // A zero interval lets every fetch go to the backend rather than be limited by a
                // minimum age.
                FirebaseRemoteConfigSettings remoteConfigSettings = new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(0).build();

                // The returned task is not awaited, so this call does not block.
                RemoteConfigHelper.remoteConfig.setConfigSettingsAsync(remoteConfigSettings);

                // Defaults come from the bundled string resources
                Map<String, Object> remoteConfigMap = new HashMap<>();

                remoteConfigMap.put("app_id", context.getString(ResourceIds.appId));
                remoteConfigMap.put("banner_ad_unit", context.getString(ResourceIds.bannerAdUnit));
                remoteConfigMap.put("interstitial_ad_unit", context.getString(ResourceIds.interstitialAdUnit));
                remoteConfigMap.put("rewarded_ad_unit", context.getString(ResourceIds.rewardedAdUnit));
                remoteConfigMap.put("app_store_app_url", context.getString(ResourceIds.appStoreAppUrl));
                remoteConfigMap.put("apps_list_version_url", context.getString(ResourceIds.appsListVersionUrl));
                remoteConfigMap.put("apps_list_data_url", context.getString(ResourceIds.appsListDataUrl));

                // These values apply to any of the seven keys for which no fetched value has been
                // activated.
                RemoteConfigHelper.remoteConfig.setDefaultsAsync(remoteConfigMap);

            } catch (Exception exception) {
                // The field is assigned before the later steps, so a failure after getInstance
                // leaves it non-null and later calls will not retry init.
                exception.printStackTrace();
            }
        }
    }
}
