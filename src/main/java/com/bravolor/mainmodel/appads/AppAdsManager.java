/*
 * Keeps a cached list of promoted apps in SharedPreferences and refreshes it from two URLs taken
 * from remote config. checkForUpdates runs at most every three hours unless forced. It first
 * fetches a JSON version number in the background, then fetchAppsIfNewer, on the main thread,
 * either reports that nothing is new or downloads the data JSON. A successful download is saved
 * along with its version and timestamp, and the limits are reset. Every stage reports to a single
 * StatusListener through notifyListener, which also sets the public loading flag. getOrderedApps
 * parses the stored JSON with Gson and ranks the other apps by featured ads and by category
 * relative to the running app.
 */
package com.bravolor.mainmodel.appads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.bravolor.mainmodel.config.RemoteConfigHelper;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.admanagment.AdObject;
import com.bravolor.mainmodel.helper.admanagment.AppCategoryItem;
import com.bravolor.mainmodel.helper.admanagment.AppData;
import com.bravolor.mainmodel.helper.admanagment.AppObject;
import com.bravolor.mainmodel.helper.update.UpdateChecker;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppAdsManager {

    /**
     * True only from the start of fetchVersion until the next result is reported.
     */
    public boolean loading;

    private StatusListener listener;

    /**
     * A process-wide singleton. Both URLs, each with a cache-busting timestamp, are fixed on the
     * first getInstance call and reused from then on.
     */
    private static AppAdsManager instance;
    private static String dataUrl;

    private static String versionUrl;

    private Context context;

    /**
     * Posts no-internet results from the background threads to the main Looper, so the listener is
     * always called on the main thread, as it is from onPostExecute.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public AppAdsManager(Context context) {
        this.context = context.getApplicationContext();
        this.loading = false;
    }

    /**
     * Saving a version also clears the error counter, because it marks a successful fetch.
     */
    private void saveVersion(int version) {
        SharedPreferences.Editor editor = this.context.getSharedPreferences("app_ads_preferences_v2", Context.MODE_PRIVATE).edit();
        editor.putInt("key_appadds_version_v2", version);
        editor.putInt("key_error_count_v2", 0);
        editor.apply();
    }

    private boolean shouldUpdate(boolean force) {
        // 10800000 ms is three hours. The stored time defaults to 0, so the very first check
        // always fetches.
        return force || System.currentTimeMillis() - getLastUpdateTime() > 10800000;
    }

    /**
     * Pairs a Status with the force flag of the request that produced it, so the listener can tell
     * user-forced refreshes apart.
     */
    public class Result {

        public Status status;
        public boolean force;

        public Result(Status status, boolean force) {
            this.status = status;
            this.force = force;
        }
    }

    private void fetchAppsIfNewer(final int version, final boolean force) {

        // fetchVersion hands over -1 on any failure, and that ends here as ERROR.
        if (version <= 0) {
            notifyListener(false, new Result(Status.ERROR, force));
            return;
        }
        // An unchanged version counts as a successful check. Errors are reset and the timestamp
        // refreshed, so the next unforced check waits three hours.
        if (version <= getStoredVersion()) {

            resetErrorCount();

            long time = System.currentTimeMillis();

            saveLastUpdateTime(time);

            notifyListener(false, new Result(Status.NO_NEW_APPS, force));
            return;
        }

        // clear update flag if there is new version apps list :
        UpdateChecker.clearUpdateFlag(context);

        // fetch apps...
        new AsyncTask<String, String, String>() {

            // Starts as the requested version and is set to -1 to mark failure; onPostExecute
            // checks it.
            int fetchedVersion;

            {
                this.fetchedVersion = version;
            }

            protected String doInBackground(String... params) {
                if (!Helper.isNetworkAvailable(context)) {
                    // cancel(true) makes AsyncTask skip onPostExecute, so the posted NO_INTERNET
                    // is the only report for this run.
                    cancel(true);
                    mainHandler.post(() -> notifyListener(false, new Result(AppAdsManager.Status.NO_INTERNET, force)));
                    return null;
                } else if (isCancelled()) {
                    return null;
                } else {
                    StringBuilder builder = new StringBuilder();
                    HttpURLConnection connection = null;
                    try {
                        URL url = new URL(dataUrl);


                        connection = (HttpURLConnection) url.openConnection();
                        // The request is a POST with a blank User-Agent and no body written. It
                        // connects within 3 s and reads within 5 s.
                        connection.setRequestProperty("User-Agent", "");

                        connection.setRequestMethod("POST");
                        connection.setDoInput(true);
                        connection.setConnectTimeout(3000);
                        connection.setReadTimeout(5000);
                        connection.connect();

                        InputStream inputStream = connection.getInputStream();
                        BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));
                        while (true) {
                            String line = rd.readLine();
                            if (line == null) {
                                break;
                            } else {
                                builder.append(line);
                            }
                        }
                        // make sure the response is valid JSON
                        try {
                            // The parse only validates the body; the raw text is what gets stored.
                            // Invalid JSON counts as an error. An IOException only marks failure,
                            // without counting an error.
                            new JSONObject(builder.toString());
                        } catch (JSONException e2) {
                            incrementErrorCount();
                            this.fetchedVersion = -1;
                        }
                    } catch (IOException e) {
                        this.fetchedVersion = -1;
                    } finally {
                        if (connection != null) connection.disconnect();
                    }
                    return builder.toString();
                }
            }

            protected void onPostExecute(String appsList) {
                super.onPostExecute(appsList);
                // Runs on the main thread. On failure nothing is saved; otherwise the body is
                // stored under the version from the version URL.
                if (this.fetchedVersion == -1) {
                    notifyListener(false, new Result(AppAdsManager.Status.ERROR, force));
                    return;
                }
                saveAppData(version, appsList);
                notifyListener(false, new Result(AppAdsManager.Status.SUCCESS, force));
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
    }


    private void fetchVersion(final boolean force) {
        // update status loading is true
        notifyListener(true, new Result(Status.SUCCESS, force));

        new AsyncTask<String, String, Integer>() {

            @Override
            protected Integer doInBackground(String... params) {

                if (!Helper.isNetworkAvailable(context)) {
                    // Returning -1 after cancel(true) never reaches onPostExecute, so the posted
                    // NO_INTERNET is not followed by an ERROR.
                    cancel(true);
                    mainHandler.post(() -> notifyListener(false, new Result(AppAdsManager.Status.NO_INTERNET, force)));
                    return -1;
                }
                if (isCancelled()) {
                    return -1;
                }

                StringBuilder builder = new StringBuilder();
                int appListVersion = -1;
                HttpURLConnection connection = null;

                try {
                    URL url = new URL(versionUrl);

                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestProperty("User-Agent", "");
                    connection.setRequestMethod("POST");
                    connection.setDoInput(true);
                    // Allows 30 s to connect and 30 s to read, longer than the data request.
                    connection.setConnectTimeout(1000 * 30);
                    connection.setReadTimeout(1000 * 30);

                    connection.connect();

                    InputStream inputStream = connection.getInputStream();
                    BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));
                    String line;
                    while ((line = rd.readLine()) != null) {
                        builder.append(line);
                    }


                    try {

                        Log.v("dev", "dev version1: " + builder.toString());

                        // Expects an object with an integer "version". A missing or non-integer
                        // value throws JSONException, counts an error, and leaves the version at
                        // -1.
                        JSONObject jsonObj = new JSONObject(builder.toString());
                        appListVersion = jsonObj.getInt("version");

                        Log.v("dev", "dev version2: " + appListVersion);

                    } catch (JSONException e2) {
                        incrementErrorCount();
                    }

                } catch (IOException e3) {
                    e3.printStackTrace();
                    // Network failures count toward the error limit too.
                    incrementErrorCount();
                } finally {
                    if (connection != null) connection.disconnect();
                }

                return appListVersion;
            }

            @Override
            protected void onPostExecute(Integer appListVersion) {
                super.onPostExecute(appListVersion);

                // Always passes the version on; fetchAppsIfNewer treats -1 as an error.
                fetchAppsIfNewer(appListVersion, force);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }


    private String getStoredData() {
        // Returns an empty string when nothing has ever been saved.
        return context.getSharedPreferences("app_ads_preferences_v2", Context.MODE_PRIVATE).getString("key_app_date_v2", "");
    }

    public enum Status {
        ERROR,
        SUCCESS,
        NO_INTERNET,
        NO_NEW_APPS
    }

    public static AppAdsManager getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new AppAdsManager(context);
            versionUrl = RemoteConfigHelper.getRemoteConfig(context).getString("apps_list_version_url") + "?cache=" + System.currentTimeMillis();
            dataUrl = RemoteConfigHelper.getRemoteConfig(context).getString("apps_list_data_url") + "?cache=" + System.currentTimeMillis();
        }
        return instance;
    }


    private long getLastUpdateTime() {
        return context.getSharedPreferences("app_ads_preferences_v2", Context.MODE_PRIVATE).getLong("key_last_update_date_v2", 0);
    }

    private int getStoredVersion() {
        return context.getSharedPreferences("app_ads_preferences_v2", Context.MODE_PRIVATE).getInt("key_appadds_version_v2", 0);
    }

    private void resetErrorCount() {
        SharedPreferences.Editor editor = context.getSharedPreferences("app_ads_preferences_v2", Context.MODE_PRIVATE).edit();
        editor.putInt("key_error_count_v2", 0);
        editor.apply();
    }

    private void saveData(String json) {
        SharedPreferences.Editor editor = context.getSharedPreferences("app_ads_preferences_v2", Context.MODE_PRIVATE).edit();
        editor.putString("key_app_date_v2", json);
        editor.apply();
    }


    /**
     * The four values go through four separate apply() calls.
     */
    private void saveAppData(int version, String json) {
        saveVersion(version);
        saveData(json);
        saveLastUpdateTime(System.currentTimeMillis());
        resetLimits();
    }

    /**
     * When the count goes past 3, for example from 3 stored to 4, it resets to 0 and the last
     * update is backdated by five hours. Five hours is more than the three-hour gap, so the next
     * unforced check fetches again.
     */
    private void incrementErrorCount() {
        SharedPreferences pref = context.getSharedPreferences("app_ads_preferences_v2", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        int errorCount = pref.getInt("key_error_count_v2", 0) + 1;
        if (errorCount > 3) {

            editor.putInt("key_error_count_v2", 0);
            editor.putLong("key_last_update_date_v2", System.currentTimeMillis() - (3600000 * 5));
        } else {
            editor.putInt("key_error_count_v2", errorCount);
        }
        editor.apply();
    }


    private void saveLastUpdateTime(long time) {
        SharedPreferences.Editor editor = this.context.getSharedPreferences("app_ads_preferences_v2", Context.MODE_PRIVATE).edit();
        editor.putLong("key_last_update_date_v2", time);
        editor.apply();
    }


    private void notifyListener(boolean isLoading, Result result) {
        // The flag is set even when no listener is registered.
        loading = isLoading;
        if (listener != null) {
            if (isLoading) {
                listener.onLoading();
            } else {
                listener.onResult(result);
            }
        }
    }


    public AppData getAppData() {

        AppData data = null;

        try {

            String json = getStoredData();
            Gson gson = new Gson();
            // Gson returns null for the empty default string, so callers must handle a null
            // result.
            data = gson.fromJson(json, AppData.class);

        } catch (ExceptionInInitializerError e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            // Sends the stored JSON to Crashlytics along with the error.
            FirebaseCrashlytics.getInstance().log(getStoredData());
            e.printStackTrace();
        }

        return data;
    }

    public List<AppObject> getOrderedApps() {

        AppData data = getAppData();

        List<AppObject> result = new ArrayList<>();

        AppObject current = null;
        // Lower orderNumber sorts first. Featured apps start at 1000, category matches at
        // (index+1)*10000, and every other app at 100000.
        int startCat = 10000;
        int startBase = 100000;
        String packageId = context.getPackageName();
        packageId = packageId.toLowerCase();

        if (data == null || data.appObjects == null) {
            return result;
        }

        // fill in all apps with base index:
        for (AppObject app : data.appObjects) {
            // The running app is matched by package id, ignoring case. It is removed from the list
            // but kept as current, and hidden apps are dropped.
            if (app.packageId.toLowerCase().equals(packageId.toLowerCase())) {
                current = app;
            } else if (app.isHidden != null && app.isHidden) {
                continue;
            } else {
                result.add(app);
            }
        }

        // set base index for all appObject:
        int index = startBase;
        // Numbers the remaining apps 100000, 100001, and so on, keeping the downloaded order for
        // apps that get no better rank.
        for (AppObject app : result) {
            app.orderNumber = index;
            index++;
        }

        //set category orders
        if (current != null && current.category != null && current.category.list != null && current.category.list.size() > 0) {

            // Each category of the current app gets its own block of numbers. Index 0 numbers its
            // matching apps 10000, 10001, and index 2 starts at 30000. An app that matches several
            // categories keeps the number from the last one in the list.
            for (AppCategoryItem c : current.category.list) {
                int total = (c.index + 1) * startCat;
                for (AppObject app : result) {
                    if (app.category == null) {
                        continue;
                    }
                    if (app.category.contains(c.category)) {
                        app.orderNumber = total;

                        total++;
                    }
                }
            }
        }


        // mark featured apps:
        if (data.adObjects != null && data.adObjects.size() > 0) {
            AppObject featured = null;
            List<AdObject> values = data.adObjects;
            // Sorts adObjects in place, with High before the rest and Low after. Equal priorities
            // compare as 0, so Collections.sort keeps their downloaded order.
            Collections.sort(values, new Comparator<AdObject>() {
                @Override
                public int compare(AdObject o1, AdObject o2) {
                    return o1.priority == o2.priority ? 0 :
                            (o1.priority == AdObject.Priority.High
                                    || o2.priority == AdObject.Priority.Low) ? -1 :
                                    (o1.priority == AdObject.Priority.Low
                                            || o2.priority == AdObject.Priority.High) ? 1 :
                                            0;
                }
            });
            // Featured numbers sit below every category and base number, so featured apps lead in
            // ad-priority order. They are assigned only when the current app has a category.
            int total = 1000;
            if (current != null && current.category != null) {
                boolean found = false;
                for (AdObject ad : values) {
                    featured = null;
                    found = false;

                    // The probe AppObject is found through equals, using contains and indexOf on
                    // the package id. Ads for apps that are not in the list are skipped.
                    if (result.contains(new AppObject(ad.packageId))) {
                        featured = result.get(result.indexOf(new AppObject(ad.packageId)));
                    }

                    if (featured == null) {
                        continue;
                    }
                    long currentDate = System.currentTimeMillis();
                    // An ad is inactive outside its start and end times; a null bound leaves that
                    // side open.
                    boolean dateExpired = (ad.endData != null && ad.endData < currentDate) || (ad.startDate != null && ad.startDate > currentDate);
                    if (!dateExpired && ad.includeCategories != null) {

                        // The first of the ad's categories that the current app shares features
                        // the ad's app, then stops.
                        for (String cat : ad.includeCategories) {
                            if (current.category.contains(cat)) {
                                if (!result.contains(new AppObject(ad.packageId))) {
                                    continue;
                                }
                                found = true;

                                featured.orderNumber = total;
                                featured.isFeatured = true;
                                total++;
                                break;
                            }
                        }
                    }

                    // If no category matched, the ad still applies when its package list names the
                    // running app.
                    if (!dateExpired && !found && ad.includePackageIds != null) {
                        if (ad.includePackageIds.contains(current.packageId)) {
                            if (!result.contains(new AppObject(ad.packageId))) {
                                continue;
                            }
                            featured.orderNumber = total;
                            featured.isFeatured = true;
                            total++;
                            found = true;

                        }

                    }

                    // An ad with neither list targets every app.
                    if (ad.includeCategories == null && ad.includePackageIds == null && !dateExpired) {
                        featured.orderNumber = total;
                        featured.isFeatured = true;
                        total++;
                        found = true;
                    }
                }
            }

        }


        // order list:
        Collections.sort(result, new Comparator<AppObject>() {
            @Override
            public int compare(AppObject o1, AppObject o2) {
                // Ascending order. The values stay far below the int limit, so subtraction cannot
                // overflow.
                return o1.orderNumber - o2.orderNumber;
            }
        });
        return result;
    }

    public AppObject getCurrentApp() {
        AppData data = getAppData();
        String packageId = context.getPackageName();
        if (data != null && data.appObjects != null) {
            // Matches through AppObject equality against the exact package name.
            if (data.appObjects.contains(new AppObject(packageId))) {
                return data.appObjects.get(data.appObjects.indexOf(new AppObject(packageId)));
            }
        }
        return null;
    }


    public void checkForUpdates(boolean force) {
        if (shouldUpdate(force)) {
            fetchVersion(force);
        }
    }

    /**
     * Zeroes both counters and stamps the current time; this class never reads these keys.
     */
    public void resetLimits() {
        SharedPreferences.Editor editor = this.context.getSharedPreferences("app_ads_preferences_v2", Context.MODE_PRIVATE).edit();
        editor.putInt("key_limit_count_v2", 0);
        editor.putInt("key_request_count_v2", 0);
        editor.putLong("key_limit_time_v2", System.currentTimeMillis());
        editor.apply();
    }

    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    public void removeListener(StatusListener listener) {
        // Clears the listener only if it is the one passed in, so a stale screen cannot remove a
        // newer listener.
        if (this.listener == listener) this.listener = null;
    }

    public interface StatusListener {
        public void onLoading();

        public void onResult(Result result);
    }
}
