/*
 * Keeps the app's settings in one static helper class. The values come from three
 * SharedPreferences stores (the default preferences, a private store named filter_mode_preferences
 * and one named shared_date), from resource values, and from RemoteConfigPrefs. Most getters
 * return a fixed fallback when the Context or Activity is null; otherwise they read a stored value
 * whose default comes from a resource. Save methods write through an Editor and finish with
 * apply(). Many resource-backed flags are copied into static fields on their first read and are
 * never re-read, so those answers stay fixed for the life of the process. Color and theme
 * selection share one path: getPrimaryColorIndex turns the stored color into an array index, and
 * getPrimaryColor, getSecondaryColor and applyTheme all reuse that index.
 */
package com.bravolor.mainmodel.helper;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.DateFormat;
import android.view.Surface;
import android.view.WindowManager;

import androidx.preference.PreferenceManager;

import app.resources.ArrayIds;
import app.resources.ColorIds;
import app.resources.DrawableIds;
import app.resources.MiscIds;
import app.resources.ResBool;
import app.resources.ResourceIds;
import app.resources.Styles;
import com.bravolor.mainmodel.config.RemoteConfigPrefs;
import com.bravolor.mainmodel.backup.TtsPlayerDialog.SpeedLevel;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class AppSettings {
    /**
     * Memo for isEspressoTest. It stays null until the first call and then holds the class-lookup
     * result for the rest of the process.
     */
    private static AtomicBoolean espressoDetected;
    /**
     * Built with File.separator, so the two segments are joined with the platform's separator. The
     * path has no leading separator, so it is relative and only has meaning once it is resolved
     * against some base directory.
     */
    public static final String BACKUP_DIR = "bravolor"+File.separator+"backup";
    /**
     * Public, mutable, process-wide counters. minSearchLength starts at 3, while lastVersion and
     * pendingCount start at Java's default of 0. No method here reads or writes them, and nothing
     * guards concurrent writes.
     */
    public static int minSearchLength = 3, lastVersion, pendingCount;

    /**
     * Resolves the theme color in two steps. It picks the primaryColors entry at
     * getPrimaryColorIndex, then parses that string with Color.parseColor. A null context returns
     * -1, which is 0xFFFFFFFF as an ARGB int, so that fallback reads as opaque white to any caller
     * that paints with it.
     */
    public static int getPrimaryColor(Context context) {
        if (context==null) {
            return -1;
        }
        String[] primary_colors = context.getResources().getStringArray(ArrayIds.primaryColors);
        // Kept only when indexing throws ArrayIndexOutOfBoundsException. That happens when the
        // array is empty, or when the default index inside getPrimaryColorIndex lies beyond the
        // array. The catch covers only index errors; any other exception from parsing is not
        // caught here.
        int color = Color.DKGRAY;
        try {
            color = Color.parseColor(primary_colors[getPrimaryColorIndex(context)]);
        } catch (ArrayIndexOutOfBoundsException ignored) {
        }
        return color;
    }

    /**
     * Reads the user's sound switch from the default preferences, under a key held in string
     * resources, with a boolean resource as the default. A null context answers true.
     * saveSoundSetting writes the same soundPrefKey, so both methods must keep using that resource
     * for reads and writes to match.
     */
    public static boolean isSoundEnabled(Context context) {
        if (context==null) {
            return true;
        }
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getResources().getString(ResourceIds.soundPrefKey), context.getResources().getBoolean(ResBool.soundDefault));
    }
    public static boolean isAutoPlayEnabled(Context context) {
        if (context==null) {
            return false;
        }
        // The first call with a non-null context stores the resource value in a static field, and
        // every later call returns that field without reading resources. A null context returns
        // false and leaves the cache untouched. A resource that would change with a new
        // configuration is therefore not seen until the process restarts.
        if (autoPlayFlag==null) {
            autoPlayFlag = context.getResources().getBoolean(ResBool.autoPlay);
        }
        return autoPlayFlag;
    }
    /**
     * Stores the page number that getDefaultStartPage reads back. No range or visibility check is
     * made here; the check happens on read, where a hidden page falls back to the resource
     * default.
     */
    public static void saveDefaultStartPage(Context context, int page) {
        if (context==null) {
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt("default_start_page", page);
        edit.apply();
    }

    /**
     * Takes the value before the Activity, unlike most savers here. It writes the same
     * filter_mode_preferences key that getCopyingType reads.
     */
    public static void saveCopyingType(int copying_type, Activity activity) {
        if (activity==null) {
            return;
        }
        SharedPreferences sharedPreferences = activity.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt("description_toolbar_copying_type", copying_type);
        edit.apply();
    }
    public static int getCopyingType(Context context) {
        if (context==null) {
            // With no context, the static defaultCopyingType (2) is returned. With a context, the
            // fallback is the defaultCopyingType integer resource instead, so the two paths can
            // disagree when nothing is stored.
            return defaultCopyingType;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE);

        return sharedPreferences.getInt("description_toolbar_copying_type", context.getResources().getInteger(MiscIds.defaultCopyingType));
    }
    /**
     * Stores the chosen language code as a string in filter_mode_preferences. A null language is
     * passed to putString as-is.
     */
    public static void saveLanguage(Context context, String language) {
        if (context == null) {
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("application_language", language);
        edit.apply();
    }
    /**
     * defaultCopyingType is only the no-context fallback for getCopyingType; changing it does not
     * affect reads made with a context. No method here reads or writes currentTab.
     */
    public static int defaultCopyingType = 2, currentTab = 0;
    public static String getSavedLanguage(Context context) {
        if (context==null) {
            // Returns null both for a null context and for a language never saved, so a null
            // result cannot tell the two cases apart.
            return null;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE);

        return sharedPreferences.getString("application_language", null);
    }
    /**
     * Deletes any key from filter_mode_preferences. A later read of that key through its getter
     * then gets that getter's own default. Example: removing default_start_page makes
     * getDefaultStartPage return the resource default.
     */
    public static void removeFilterPref(Context context, String key) {
        if (context==null) {
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.remove(key);
        edit.apply();
    }

    /**
     * Asks the system once and caches the answer. A later change to the device's 12/24-hour
     * setting is not reflected until the process restarts.
     */
    public static boolean is24HourFormat(Context context) {
        if (is24HourFlag==null) {
            is24HourFlag = DateFormat.is24HourFormat(context);
        }
        return is24HourFlag;
    }
    /**
     * Stamps the current wall-clock time in milliseconds under i_t in the default preferences.
     * Each call overwrites the previous stamp.
     */
    public static void saveLaunchTime(Context context) {
        if (context==null) {
            return;
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("i_t", System.currentTimeMillis());
        editor.apply();
    }

    /**
     * A null context returns the current time rather than any stored stamp, so a caller computing
     * elapsed time gets roughly zero.
     */
    public static long getLaunchTime(Context context) {
        if (context==null) {
            return System.currentTimeMillis();
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A stored 0 means no stamp exists yet, so the first call records the current time.
        // apply() updates the in-memory preferences at once, so the read on the return line
        // already sees the new stamp before the disk write completes.
        if (sharedPreferences.getLong("i_t", 0)==0) {
            AppSettings.saveLaunchTime(context);
        }
        return sharedPreferences.getLong("i_t", System.currentTimeMillis());
    }
    public static int getDefaultStartPage(Context context) {
        if (context==null) {
            return 1;
        }
        // The stored page is trusted only while it is still visible. Example: the stored page is 7
        // and the user has since hidden it, so isPageVisible(7) is false and the resource default
        // is returned. The default page itself is not checked for visibility.
        int defaultPage = context.getResources().getInteger(MiscIds.defaultStartPage);
        SharedPreferences sharedPreferences = context.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE);
        int start_page = sharedPreferences.getInt("default_start_page", defaultPage);
        if (!AppSettings.isPageVisible(context, start_page)) {
            start_page = defaultPage;
        }
        return start_page;
    }
    /**
     * Read-modify-write on i_c. An absent key counts as 0, so the first call stores 1. A null
     * context skips the increment entirely.
     */
    public static void incrementLaunchCount(Context context) {
        if (context==null) {
            return;
        }
        int launchCount;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        launchCount = sharedPreferences.getInt("i_c", 0) + 1;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("i_c", launchCount);
        editor.apply();
    }

    public static int getLaunchCount(Context context) {
        if (context==null) {
            return 0;
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getInt("i_c", 0);
    }
    /**
     * Writes an explicit 0 rather than removing the key. getLaunchCount returns 0 either way.
     */
    public static void resetLaunchCount(Context context) {
        if (context==null) {
            return;
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("i_c", 0);
        editor.apply();
    }
    /**
     * Reads the notifications switch from the default preferences, defaulting to a boolean
     * resource. A null context answers true, so callers with no context behave as if notifications
     * are on.
     */
    public static boolean isNotificationsEnabled(Context context) {
        if (context==null) {
            return true;
        }
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean(context.getResources().getString(ResourceIds.notificationsPrefKey), context.getResources().getBoolean(ResBool.notificationsDefault));
    }

    public static boolean isSmartWordsEnabled(Context context) {
        if (context==null) {
            return false;
        }
        // Same lazy pattern as the other resource flags: the first non-null context fixes the
        // value for the whole process.
        if (smartWordsFlag==null) {
            smartWordsFlag = context.getResources().getBoolean(ResBool.smartWords);
        }
        return smartWordsFlag;
    }

    /**
     * Unlike its sibling switches, the stored default here is a literal false instead of a
     * resource. A null context, however, answers true.
     */
    public static boolean isAutoSaveEnabled(Context context) {
        if (context==null) {
            return true;
        }
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean(context.getResources().getString(ResourceIds.autoSavePrefKey), false);
    }

    public static boolean isSpeechAutoPlay(Context context) {
        if (context==null) {
            return false;
        }
        // The resource is read once and cached; a null context returns false without caching.
        if (speechAutoPlayFlag==null) {
            speechAutoPlayFlag = context.getResources().getBoolean(ResBool.speechAutoPlay);
        }
        return speechAutoPlayFlag;
    }
    public static boolean isShowTips(Context context) {
        if (context==null) {
            return true;
        }
        // context.getString reads the same string table as getResources().getString, so this key
        // lookup matches the other preference getters.
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean(context.getString(ResourceIds.showTipsPrefKey), context.getResources().getBoolean(ResBool.showTipsDefault));
    }

    public static boolean usePersianZwnj(Context context) {
        if (context==null) {
            return true;
        }
        // Reads the zwnjPrefKey switch from the default preferences, defaulting to a resource. A
        // null context answers true.
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean(context.getString(ResourceIds.zwnjPrefKey), context.getResources().getBoolean(ResBool.zwnjDefault));
    }

    public static boolean isReadAloudEnabled(Context context) {
        if (context==null) {
            return false;
        }
        // Cached on the first non-null context, like the other resource flags.
        if (readAloudFlag==null) {
            readAloudFlag = context.getResources().getBoolean(ResBool.readAloud);
        }
        return readAloudFlag;
    }

    public static boolean hasShownQuizHint(Context context) {
        // Only a cached true short-cuts the disk read. A false result is also stored in the field,
        // but the next call reads preferences again because this early return requires true.
        // markQuizHintShown does not touch the field, so the next call after it re-reads the store
        // and then caches true.
        if (quizHintShown != null && quizHintShown) {
            return true;
        }
        if (context == null) {
            return false;
        }
        return quizHintShown = context.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE)
                .getBoolean("is_showed_quiz_next_question_hint", false);
    }
    /**
     * Writes the flag as true only; no method here resets it. hasShownQuizHint picks it up on its
     * next read.
     */
    public static void markQuizHintShown(Context context) {
        if (context==null) {
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("is_showed_quiz_next_question_hint", true);
        editor.apply();
    }
    /**
     * The preference stores a color value, not an index, so the index is recovered by parsing
     * every array entry and comparing ARGB ints. Example: the array is {"#FF0000","#00FF00"} and
     * 0xFF00FF00 is stored, so the result is 1. A stored color missing from the array yields 0,
     * not the default index. With nothing stored, the default color matches its own entry, so the
     * default index comes back.
     */
    public static int getPrimaryColorIndex(Context context) {
        if (context==null) {
            return 0;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String[] primary_colors = context.getResources().getStringArray(ArrayIds.primaryColors);
        // The default index is kept as text in string resources, so it is parsed before it is used
        // to index the array.
        int default_index = Integer
                .parseInt(context.getResources().getString(ResourceIds.defaultPrimaryColorIndex));
        int default_color = Color.parseColor(primary_colors[default_index]);
        int color = preferences.getInt("key_primary_color", default_color);
        int index = 0;
        for (int i = 0; i < primary_colors.length; i ++) {
            if (Color.parseColor(primary_colors[i])==color) {
                index = i;
                break;
            }
        }
        return index;
    }

    public static String[] getPageTitles(Context context) {
        if (context==null) {
            // With a null context, the cache is returned as-is, which is null before any call with
            // a context has loaded the titles.
            return pageTitles;
        }
        if (pageTitles == null) {
            pageTitles = context.getResources().getStringArray(ArrayIds.pageTitles);
        }
        return pageTitles;
    }

    /**
     * Maps page numbers to per-page boolean resources. Pages 4 and 6, and any number outside 1–12,
     * have no resource and count as enabled; so does any page when the context is null.
     */
    public static boolean isPageEnabledDefault(Context context, int pageNumber) {
        int resource;
        switch (pageNumber) {
            case 1:
                resource = ResBool.pageVisibleDefault1;
                break;
            case 2:
                resource = ResBool.pageVisibleDefault2;
                break;
            case 3:
                resource = ResBool.pageVisibleDefault3;
                break;
            case 5:
                resource = ResBool.pageVisibleDefault5;
                break;
            case 7:
                resource = ResBool.pageVisibleDefault7;
                break;
            case 8:
                resource = ResBool.pageVisibleDefault8;
                break;
            case 9:
                resource = ResBool.pageVisibleDefault9;
                break;
            case 10:
                resource = ResBool.pageVisibleDefault10;
                break;
            case 11:
                resource = ResBool.pageVisibleDefault11;
                break;
            case 12:
                resource = ResBool.pageVisibleDefault12;
                break;
            default:
                resource = -1;
                break;
        }
        if (resource != -1 && context != null) {
            return context.getResources().getBoolean(resource);
        }
        return true;

    }

    /**
     * Uses the same numbering and the same fallbacks as isPageEnabledDefault, but reads the
     * pageSupported resources. isPageVisible does not consult this method.
     */
    public static boolean isPageSupported(Context context, int pageNumber) {
        int resource;
        switch (pageNumber) {
            case 1:
                resource = ResBool.pageSupported1;
                break;
            case 2:
                resource = ResBool.pageSupported2;
                break;
            case 3:
                resource = ResBool.pageSupported3;
                break;
            case 5:
                resource = ResBool.pageSupported5;
                break;
            case 7:
                resource = ResBool.pageSupported7;
                break;
            case 8:
                resource = ResBool.pageSupported8;
                break;
            case 9:
                resource = ResBool.pageSupported9;
                break;
            case 10:
                resource = ResBool.pageSupported10;
                break;
            case 11:
                resource = ResBool.pageSupported11;
                break;
            case 12:
                resource = ResBool.pageSupported12;
                break;
            default:
                resource = -1;
                break;
        }
        if (resource != -1 && context != null) {
            return context.getResources().getBoolean(resource);
        }
        return true;
    }

    public static boolean isPageVisible(Context context, int pageNumber) {
        // A page whose resource default is off stays hidden whatever the user stored, so
        // savePageVisibility(…, true) cannot reveal it.
        if (!isPageEnabledDefault(context, pageNumber)) {
            return false;
        }
        if (context==null) {
            return true;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE);
        // Past the guard, the default argument is always true, so an unset page_visibility_N means
        // visible. Example: page 4 has no resource and is visible until page_visibility_4 is
        // stored as false.
        return sharedPreferences.getBoolean("page_visibility_" + pageNumber, isPageEnabledDefault(context, pageNumber));
    }

    /**
     * Writes the per-page key that isPageVisible reads. It has no effect on pages whose resource
     * default is off.
     */
    public static void savePageVisibility(Context context, int pageNumber, boolean is_visible) {
        if (context==null) {
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean("page_visibility_" + pageNumber, is_visible);
        edit.apply();
    }
    public static int getPageOrder(Context context, int pageNumber) {
        if (context==null) {
            return 0;
        }
        // The default order is found by name through getIdentifier on an integer resource called
        // page_order_id_N. getIdentifier returns 0 for an unknown name, and getInteger(0) throws
        // Resources.NotFoundException, so every page number passed in needs a matching integer
        // resource.
        int defaultPageOrder = context.
                getResources().getInteger(context.getResources()
                        .getIdentifier("page_order_id_"+pageNumber, "integer",
                                context.getPackageName()));
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A stored value in the default preferences overrides the resource order. Page visibility
        // lives in filter_mode_preferences instead, so the two stores must not be mixed up.
        return preferences.getInt("page_order_id_"+pageNumber, defaultPageOrder);
    }
    /**
     * Stores an explicit order under the same key name that getPageOrder reads.
     */
    public static void savePageOrder(Context context, int pageNumber, int order) {
        if (context==null) {
            return;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt("page_order_id_"+pageNumber, order);
        edit.apply();
    }
    public static int getLanguageState(String language, Context context) {
        if (context==null) {
            return 0;
        }
        // The key is built by appending the language string, so each language has its own counter.
        // Unset languages, and a null context, read 0.
        return context.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE).getInt("key_language_state_" + language, 0);
    }
    public static int getCurrentFlag(Context context) {
        if (context==null) {
            return 0;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE);
        // Returns 0 when unset. resetFilterFlags writes 0 here too, so a reset and a never-set
        // flag look the same.
        return sharedPreferences.getInt("current_flag", 0);
    }

    /**
     * Stores the flag in the default preferences, which is where hasNightModeChanged reads it. A
     * null context makes the call a no-op.
     */
    public static void saveNightModeChanged(boolean is_changed, Context context) {
        if (context!=null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putBoolean("key_night_mode_changed", is_changed);
            edit.apply();
        }
    }

    public static boolean hasNightModeChanged(Context context) {
        if (context==null) {
            return false;
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean("key_night_mode_changed", false);
    }

    public static boolean isIapPermanentlyDisabled(Context context) {
        if (context==null) {
            return false;
        }
        // Only the resource fallback is cached. RemoteConfigPrefs.getBoolean2 is consulted on
        // every call and gives the final answer, so a remote change can take effect without a
        // restart.
        if (iapDisabledFlag==null) {
            iapDisabledFlag = context.getResources().getBoolean(ResBool.iapPermanentlyDisabled);
        }
        return RemoteConfigPrefs.getBoolean2("iap_support_permanently_disabled",
                iapDisabledFlag, context);
    }

    public static int getInterstitialCountInterval(Context context) {
        // The remote value is capped at 10 with Math.min: a remote 25 gives 10 and a remote 4
        // gives 4. There is no lower bound, so 0 or a negative value passes through unchanged.
        return Math.min(RemoteConfigPrefs.getInt2("interstitial_show_count_interval",10, context), 10);
    }

    public static long getInterstitialTimeInterval(Context context) {
        // The remote value is in seconds. Multiplying by 1000L makes the product a long, so large
        // values cannot overflow int before the cap. Example: a remote 120 gives 120000 ms, and a
        // remote 900 gives 900000, which is capped to 300000.
        return Math.min(RemoteConfigPrefs.getInt2("interstitial_show_time_interval", 300, context)
                *1000L, 300_000L);
    }
    public static int getRewardedAdInterval(Context context) {
        if (context==null) {
            return 43200;
        }
        // The resource value serves as both the remote default and the upper cap, so the remote
        // setting can only shorten the interval. Example: resource 600 and remote 300 give 300;
        // remote 1000 gives 600.
        if (rewardedIntervalSeconds==null) {
            rewardedIntervalSeconds = context.getResources().getInteger(MiscIds.rewardedAdTimeInterval);
        }
        return Math.min(RemoteConfigPrefs.getInt2("rewarded_ad_time_interval",
                rewardedIntervalSeconds.intValue(), context), rewardedIntervalSeconds.intValue());
    }
    /**
     * Returns 1 when the display is rotated by ROTATION_90 or ROTATION_270, and 2 for 0 or 180
     * degrees. It also returns 2 for a null context and for any failure reaching the window
     * service, which is additionally recorded with Crashlytics.
     */
    public static int getScreenOrientation(Context context) {
        if (context==null) {
            return 2;
        }
        int rotation;
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            rotation = wm.getDefaultDisplay().getRotation();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return 2;
        }
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            return 1;
        }
        return 2;
    }
    public static boolean isRewardedAdEnabled(Context context) {
        if (context==null) {
            return false;
        }
        // Only the resource default is cached; RemoteConfigPrefs decides the result on every call.
        if (rewardedAdFlag ==null) {
            rewardedAdFlag = context.getResources().getBoolean(ResBool.rewardedAd);
        }
        return RemoteConfigPrefs.getBoolean2("rewarded_ad", rewardedAdFlag, context);
    }
   public static Boolean isShowAds(Context context) {
        // The cache is checked before the context, so once loaded, even a null context gets the
        // cached value. Before the first load, a null context yields TRUE and nothing is cached.
        if (showAdsFlag ==null) {
            if (context==null) {
                return Boolean.TRUE;
            }
            showAdsFlag = context.getResources().getBoolean(ResBool.showAds);
        }
        return showAdsFlag;
    }

   public static Boolean isAdFree(Context context) {
       // Same cache-first order as isShowAds, but the uncached null-context fallback is FALSE.
       // shouldShowLegacyUi, isDarkTheme and isPremiumPromoted all negate this value, so it gates
       // all three.
       if (adFreeFlag ==null) {
           if (context==null) {
               return Boolean.FALSE;
           }
           adFreeFlag = context.getResources().getBoolean(ResBool.adFree);
       }
        return adFreeFlag;
    }

   public static Boolean isInterstitialEnabled(Context context) {
       // Cache-first like isShowAds; before the first load, a null context yields TRUE without
       // caching.
       if (interstitialFlag ==null) {
           if (context==null) {
               return Boolean.TRUE;
           }
           interstitialFlag = context.getResources().getBoolean(ResBool.interstitialEnabled);
       }
        return interstitialFlag;
    }

    /**
     * Checks the context before the cache, so a null context always gets FALSE even after the
     * value is cached. The value is returned boxed.
     */
    public static Boolean isVoiceEnabled(Context context) {
        if (context==null) {
            return Boolean.FALSE;
        }
        if (voiceFlag==null) {
            voiceFlag = context.getResources().getBoolean(ResBool.voiceEnabled);
        }
        return voiceFlag;
    }

   /**
    * Reads the vibrationEnabled resource once and caches it; a null context gives false.
    */
   public static boolean isVibrationEnabled(Context context) {
       if (context==null) {
           return false;
       }
       if (vibrationFlag ==null) {
           vibrationFlag = context.getResources().getBoolean(ResBool.vibrationEnabled);
       }
       return vibrationFlag;
   }

   /**
    * Reads the tablet resource once. A resource that differs between configurations keeps the
    * value from the first configuration seen.
    */
   public static boolean isTablet(Context context) {
       if (context==null) {
           return false;
       }
       if (tabletFlag ==null) {
           tabletFlag = context.getResources().getBoolean(ResBool.tablet);
       }
       return tabletFlag;
   }

   /**
    * Reads the bannerVisible resource once; a null context gives false without caching.
    */
   public static boolean isBannerVisible(Context context) {
       if (context==null) {
           return false;
       }
       if (bannerFlag ==null) {
           bannerFlag = context.getResources().getBoolean(ResBool.bannerVisible);
       }
       return bannerFlag;
   }

   public static boolean shouldShowLegacyUi(Context context) {
       // Returns the cached combination first. It is false whenever isAdFree is true, and
       // otherwise equals the legacyUi resource. Example: adFree true with legacyUi true gives
       // false. Both inputs are cached, so the result is fixed after the first call with a
       // context.
       if (legacyUiFlag !=null) {
           return legacyUiFlag;
       }
       if (context==null) {
           return false;
       }
       legacyUiFlag = !isAdFree(context) && context.getResources().getBoolean(ResBool.legacyUi);
       return legacyUiFlag;
   }
    public static boolean isDarkTheme(Context context) {
        // Same rule as shouldShowLegacyUi, applied to the darkTheme resource: ad-free forces
        // false, and the result is cached for the process.
        if (darkThemeFlag !=null) {
            return darkThemeFlag;
        }
        if (context==null) {
            return false;
        }
        darkThemeFlag = !isAdFree(context) && context.getResources().getBoolean(ResBool.darkTheme);
        return darkThemeFlag;
    }
    /**
     * Reads the premiumUnlocked resource once; isPremiumOrSpecial builds on this cached value.
     */
    public static boolean isPremiumUnlocked(Context context) {
        if (context==null) {
            return false;
        }
        if (premiumFlag ==null) {
            premiumFlag = context.getResources().getBoolean(ResBool.premiumUnlocked);
        }
        return premiumFlag;
    }
    public static boolean isPremiumOrSpecial(Context context) {
        if (context==null) {
            return false;
        }
        // True if either the premiumUnlocked or the landscapeOnly resource is true. Both helpers
        // fill their own caches as a side effect, and the OR result is cached separately here.
        if (premiumOrSpecialFlag ==null) {
            premiumOrSpecialFlag = isPremiumUnlocked(context);
            premiumOrSpecialFlag |= isLandscapeOnly(context);
        }
        return premiumOrSpecialFlag;
    }
    public static boolean isDefaultTheme(Context context) {
        if (context==null) {
            return false;
        }
        // Reads the defaultTheme resource once; a null context gives false.
        if (defaultThemeFlag ==null) {
            defaultThemeFlag = context.getResources().getBoolean(ResBool.defaultTheme);
        }
        return defaultThemeFlag;
    }
   public static boolean isPremiumPromoted(Context context) {
       // This is the only cached flag that also depends on a user preference. It requires legacy
       // UI, not ad-free, and the stored premiumPromotedPrefKey switch, whose default comes from a
       // resource. Since the result is cached, flipping that preference has no effect until
       // resetPremiumPromoted clears the cache.
       if (premiumPromotedFlag !=null) {
           return premiumPromotedFlag;
       }
       if (context==null) {
           return false;
       }
       boolean given = PreferenceManager.getDefaultSharedPreferences(context)
               .getBoolean(context.getResources().getString(ResourceIds.premiumPromotedPrefKey), context.getResources()
                       .getBoolean(ResBool.premiumPromotedDefault));
       premiumPromotedFlag = shouldShowLegacyUi(context) && !isAdFree(context) && given;
       return premiumPromotedFlag;
   }

    /**
     * Clears only the promoted-state cache, so the next isPremiumPromoted call recomputes from
     * preferences. The other cached flags are left as they are.
     */
    public static void resetPremiumPromoted() {
        premiumPromotedFlag = null;
    }

    public static boolean isWideLayout(Activity activity) {
        if (activity==null) {
            return false;
        }
        // Cached after the first call. If the resource varies with screen size or orientation, the
        // value from the first configuration is kept after a rotation.
        if (wideLayoutFlag ==null) {
            wideLayoutFlag = activity.getResources().getBoolean(ResBool.wideLayout);
        }
        return wideLayoutFlag;
    }

    public static boolean isTabletLayout(Activity activity) {
        if (activity == null) {
            return false;
        }
        // Cached after the first call, like isWideLayout; a null activity gives false.
        if (tabletLayoutFlag == null) {
            tabletLayoutFlag = activity.getResources().getBoolean(ResBool.tabletLayout);
        }
        return tabletLayoutFlag;
    }

    public static boolean isCompactLayout(Context context) {
        if (context == null) {
            return false;
        }
        // Reads the compactLayout resource once and keeps it for the process.
        if (compactLayoutFlag == null) {
            compactLayoutFlag = context.getResources().getBoolean(ResBool.compactLayout);
        }
        return compactLayoutFlag;
    }

    public static boolean isFullScreen(Activity activity) {
        if (activity == null) {
            return false;
        }
        // Reads the fullScreen resource once; a null activity gives false without caching.
        if (fullScreenFlag == null) {
            fullScreenFlag = activity.getResources().getBoolean(ResBool.fullScreen);
        }
        return fullScreenFlag;
    }

    public static boolean isAnyTabVisible(Context context) {
       // Only pages 5, 3, 8 and 2 are checked; other pages do not count. |= does not
       // short-circuit, so all four lookups run. A null context makes each lookup return true, so
       // the result is true.
       boolean visible = false;
       visible |= isPageVisible(context, 5);
       visible |= isPageVisible(context, 3);
       visible |= isPageVisible(context, 8);
       visible |= isPageVisible(context, 2);
        return visible;
    }
    public static boolean isStatusBarHidden(Context context) {
        if (context==null) {
            return false;
        }
        // Reads the statusBarHidden resource once; a null context gives false.
        if (statusBarHiddenFlag ==null) {
            statusBarHiddenFlag = context.getResources().getBoolean(ResBool.statusBarHidden);
        }
        return statusBarHiddenFlag;
    }

    public static boolean isStatusBarLight(Context context) {
        if (context==null) {
            return false;
        }
        // Reads the statusBarLight resource once and caches it for later calls.
        if (statusBarLightFlag ==null) {
            statusBarLightFlag = context.getResources().getBoolean(ResBool.statusBarLight);
        }
        return statusBarLightFlag;
    }
    public static boolean isBackgroundPlayEnabled(Activity activity) {
        if (activity==null) {
            return false;
        }
        // Reads the backgroundPlay resource once; a null activity gives false.
        if (backgroundPlayFlag ==null) {
            backgroundPlayFlag = activity.getResources().getBoolean(ResBool.backgroundPlay);
        }
        return backgroundPlayFlag;
    }
    public static boolean isLargeText(Context context) {
        if (context==null) {
            return false;
        }
        // Reads the largeText resource once; a null context gives false.
        if (largeTextFlag ==null) {
            largeTextFlag = context.getResources().getBoolean(ResBool.largeText);
        }
        return largeTextFlag;
    }
    public static boolean isDoubleTap(Context context) {
        if (context==null) {
            return false;
        }
        // Reads the doubleTap resource once and caches it for later calls.
        if (doubleTapFlag ==null) {
            doubleTapFlag = context.getResources().getBoolean(ResBool.doubleTap);
        }
        return doubleTapFlag;
    }
    public static boolean isLandscapeOnly(Context context) {
        if (context==null) {
            return false;
        }
        // Reads the landscapeOnly resource once. Its cached value also feeds isPremiumOrSpecial.
        if (landscapeFlag ==null) {
            landscapeFlag = context.getResources().getBoolean(ResBool.landscapeOnly);
        }
        return landscapeFlag;
    }
    public static boolean isHapticEnabled(Context context) {
        if (context==null) {
            return false;
        }
        // Reads the hapticEnabled resource once; a null context gives false.
        if (hapticFlag ==null) {
            hapticFlag = context.getResources().getBoolean(ResBool.hapticEnabled);
        }
        return hapticFlag;
    }
    public static boolean isSwipeEnabled(Context context) {
        if (context==null) {
            return false;
        }
        // Reads the swipeEnabled resource once and caches it for later calls.
        if (swipeFlag ==null) {
            swipeFlag = context.getResources().getBoolean(ResBool.swipeEnabled);
        }
        return swipeFlag;
    }
    public static boolean isRoundedIcons(Activity activity) {
        if (activity==null) {
            return false;
        }
        // Reads the roundedIcons resource once; a null activity gives false.
        if (roundedIconsFlag ==null) {
            roundedIconsFlag = activity.getResources().getBoolean(ResBool.roundedIcons);
        }
        return roundedIconsFlag;
    }
    /**
     * Stores the user's history choice that isHistoryStatusSet reads back. It does not affect the
     * resource flag returned by isHistoryEnabled.
     */
    public static void saveHistoryStatus(Context context, boolean status) {
        if (context==null) {
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean("history_status", status);
        edit.apply();
    }
    public static Boolean isHistoryEnabled(Context context) {
        if (context==null) {
            return Boolean.FALSE;
        }
        // A resource-level switch, cached for the process. It is independent of the stored
        // history_status, and neither method consults the other.
        if (historyEnabledFlag ==null) {
            historyEnabledFlag = context.getResources().getBoolean(ResBool.historyEnabled);
        }
        return historyEnabledFlag;
    }

    public static boolean isHistoryStatusSet(Context context) {
       if (context == null) {
           return false;
       }
        // Returns the stored user choice, defaulting to false when nothing has been saved.
        SharedPreferences sharedPreferences = context.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("history_status", false);
    }
    public static Boolean isSyncEnabled(Context context) {
        if (context==null) {
            return Boolean.FALSE;
        }
        // Reads the syncEnabled resource once; a null context gives FALSE.
        if (syncFlag==null) {
            syncFlag = context.getResources().getBoolean(ResBool.syncEnabled);
        }
        return syncFlag;
    }
    public static boolean isSearchEnabled(Context context) {
        if (context==null) {
            return false;
        }
        // Reads the searchEnabled resource once and caches it for later calls.
        if (searchEnabledFlag==null) {
            searchEnabledFlag = context.getResources().getBoolean(ResBool.searchEnabled);
        }
        return searchEnabledFlag;
    }

    /**
     * Writes the keyboard_status flag that isKeyboardEnabled reads from the same store.
     */
    public static void saveKeyboardStatus(Context context, boolean value) {
        if (context==null) {
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean("keyboard_status", value);
        edit.apply();
    }

    /**
     * Writes under the same resource key that isSoundEnabled reads, so a change is visible on that
     * getter's next call.
     */
    public static void saveSoundSetting(boolean value, Context context) {
        if (context!=null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putBoolean(context.getResources().getString(ResourceIds.soundPrefKey), value);
            edit.apply();
        }
    }

    /**
     * Defaults to false when keyboard_status has never been saved.
     */
    public static boolean isKeyboardEnabled(Context context) {
        if (context==null) {
            return false;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("keyboard_status", false);
    }

    /**
     * -1F is the unset sentinel. It is returned both for a null activity and when no size has been
     * stored, so callers must test for it before applying a size.
     */
    public static float getDescriptionTextSize(Activity activity) {
        if (activity==null) {
            return -1F;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        return preferences.getFloat("description_text_size", -1F);

    }
    public static void setDescriptionTextSize(Activity activity, float size) {
        if (activity==null) {
            return;
        }
        // Any exception while writing is discarded, so a failed save leaves the previous size in
        // place with no signal to the caller.
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putFloat("description_text_size", size);
            editor.apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * -1 marks no recorded bookmark source, both when unset and with a null activity.
     */
    public static int getLastBookmarkSource(Context context) {
        if (context==null) {
            return -1;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE);
        return sharedPreferences.getInt("last_bookmark_source", -1);
    }

    public static void saveLastBookmarkSource(Context context, int source) {
        if (context==null) {
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt("last_bookmark_source", source);
        edit.apply();
    }

    /**
     * Like getLastBookmarkSource, -1 means no recorded category source.
     */
    public static int getLastCategorySource(Context context) {
        if (context==null) {
            return -1;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE);
        return sharedPreferences.getInt("last_category_source", -1);
    }

    public static void saveLastCategorySource(Context context, int source) {
        if (context==null) {
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt("last_category_source", source);
        edit.apply();
    }

    /**
     * Unlike the bookmark and category sources, the fallback here is 1 rather than -1, so unset
     * still yields a usable source.
     */
    public static int getLastDescriptionSource(Context context) {
        if (context==null) {
            return 1;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE);
        return sharedPreferences.getInt("last_description_source", 1);
    }

    /**
     * Stores the description source that getLastDescriptionSource reads back.
     */
    public static void saveLastDescriptionSource(Context context, int source) {
        if (context==null) {
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt("last_description_source", source);
        edit.apply();
    }

    /**
     * Stores the keyword under last_search_keyword. No getter for this key exists in this class,
     * though getPreference with a String default can read it.
     */
    public static void saveLastSearchKeyword(Context context, String keyword) {
        if (context==null) {
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("last_search_keyword", keyword);
        edit.apply();
    }

    public static String getLocaleCode(Activity activity) {
        if (activity==null) {
            return "en_US";
        }
        // The first non-null activity fixes the code for the process. A null activity gets "en_US"
        // without caching.
        if (localeCode==null) {
            localeCode = activity.getResources().getString(ResourceIds.localeCode);
        }
        return localeCode;
    }

    /**
     * Reuses the primary color index, so the secondary colors must be listed in the same order as
     * the primary ones. A shorter secondary array makes the index fall outside it, and Color.GREEN
     * is returned.
     */
    public static int getSecondaryColor(Activity activity) {
        if (activity==null) {
            return Color.GREEN;
        }
        String[] secondary_colors = activity.getResources().getStringArray(ArrayIds.secondaryColors);
        int secondaryColor = Color.GREEN;
        try {
            secondaryColor = Color.parseColor(secondary_colors[getPrimaryColorIndex(activity)]);
        } catch (ArrayIndexOutOfBoundsException ignored) { }
        return secondaryColor;
    }
    public static int getPrimaryLanguage(Context context) {
        if (context==null) {
            // 2 is the fallback both for a null context and for an unset value.
            // savePrimaryLanguage writes the same key in the default preferences.
            return 2;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getInt("primary_language", 2);
    }

    public static void savePrimaryLanguage(Context context, int language_id) {
        if (context==null) {
            return;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt("primary_language", language_id);
        edit.apply();
    }
    public static int getTextSizeStyle(Context context) {
        if (context==null) {
            return android.R.style.TextAppearance_Medium;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The setting is stored as a string and parsed. "1" selects small and "3" large. "2", or
        // any other number, selects medium, because the default label falls through into case 2.
        int preference_return_value = Integer.parseInt(preferences
                .getString(context.getResources().getString(ResourceIds.textSizePrefKey), "2"));
        switch (preference_return_value) {
            case 1:
                return android.R.style.TextAppearance_Small;
            default:
            case 2:
                return android.R.style.TextAppearance_Medium;
            case 3:
                return android.R.style.TextAppearance_Large;
        }
    }
    public static void saveFavoriteScroll(Context context, int[] position_offset) {
        if (context==null) {
            return;
        }
        // Expects exactly {firstVisiblePosition, offset}; an array of any other length is ignored
        // without writing.
        if (position_offset.length != 2) {
            return;
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt("favorite_list_first_visible_position", position_offset[0]);
        edit.putInt("favorite_list_startoffset", position_offset[1]);
        edit.apply();
    }

    public static int[] getFavoriteScroll(Context context) {
        if (context==null) {
            return null;
        }
        // Both slots start at -1 so that a missing key reads as unset.
        int[] position_offset = {-1, -1};
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        position_offset[0] = sharedPreferences.getInt("favorite_list_first_visible_position", -1);
        position_offset[1] = sharedPreferences.getInt("favorite_list_startoffset", -1);
        // Returns null unless both values are stored and non-negative. Example: {12, 40} comes
        // back as saved, while {12, -30} gives null, the same as never saved.
        if (position_offset[0] < 0 || position_offset[1] < 0) {
            return null;
        }
        return position_offset;
    }

    /**
     * Removes both keys in one edit, so getFavoriteScroll returns null afterwards.
     */
    public static void clearFavoriteScroll(Context context) {
        if (context==null) {
            return;
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.remove("favorite_list_first_visible_position");
        edit.remove("favorite_list_startoffset");
        edit.apply();
    }

    /**
     * Zeroes current_flag and last_flag together in one apply, so readers never see only one of
     * them reset.
     */
    public static void resetFilterFlags(Activity activity) {
        if (activity != null) {
            SharedPreferences preferences = activity.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("current_flag", 0);
            editor.putInt("last_flag", 0);
            editor.apply();
        }
    }

    public static SpeedLevel getTtsSpeed(Context context) {
        if (context==null) {
            return SpeedLevel.NORMAL;
        }
        // Speed is stored as the constant's toString and restored with valueOf. The round trip
        // works only while toString returns the constant name. An unrecognized stored string makes
        // valueOf throw IllegalArgumentException.
        return SpeedLevel.valueOf(context.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE)
                .getString("tts_dialog_speed", SpeedLevel.NORMAL.toString()));
    }

    /**
     * Stores speed.toString under tts_dialog_speed, the format that getTtsSpeed parses back.
     */
    public static void saveTtsSpeed(Activity activity, SpeedLevel speed) {
        if (activity==null) {
            return;
        }
        SharedPreferences preferences = activity.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("tts_dialog_speed", speed.toString());
        editor.apply();
    }

    /**
     * Stores a user order that overrides the resource default read by getToolbarOrder;
     * removeToolbarOrder restores that default.
     */
    public static void saveToolbarOrder(Activity activity, int item, int order) {
        if (activity==null) {
            return;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt("description_toolbar_item_order_id_"+item, order);
        edit.apply();
    }
    public static void removeToolbarOrder(Activity activity, int item) {
        if (activity==null) {
            return;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor edit = preferences.edit();
        edit.remove("description_toolbar_item_order_id_"+item);
        edit.apply();
    }

    public static int getToolbarOrder(Activity activity, int item) {
        if (activity==null) {
            return 0;
        }
        // Same getIdentifier lookup as getPageOrder, so each item number needs a matching integer
        // resource named description_toolbar_item_order_id_N. Otherwise getInteger(0) throws
        // Resources.NotFoundException.
        int defaultPageOrder = activity.
                getResources().getInteger(activity.getResources()
                        .getIdentifier("description_toolbar_item_order_id_"+item, "integer",
                                activity.getPackageName()));
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        return preferences.getInt("description_toolbar_item_order_id_"+item, defaultPageOrder);
    }

    /**
     * Read from resources on every call, unlike the cached getLocaleCode; a null activity gives
     * "en_US".
     */
    public static String getDefaultLocale(Activity activity) {
        if (activity==null) {
            return "en_US";
        }
        return activity.getResources().getString(ResourceIds.defaultLocale);
    }
    /**
     * Also read from resources on every call; a null activity gives "en_US".
     */
    public static String getAlternateLocale(Activity activity) {
        if (activity==null) {
            return "en_US";
        }
        return activity.getResources().getString(ResourceIds.alternateLocale);
    }
    public static boolean isSameLocaleNames(Activity activity) {
        if (activity==null) {
            return false;
        }
        if (sameLocaleNamesFlag == null) {
            // Compares the two fallback tags case-insensitively by lowercasing both. Example:
            // "en-GB" and "EN-gb" give true. The result is cached for the process.
            sameLocaleNamesFlag = activity.getString(ResourceIds.fallbackLanguageTag).toLowerCase().equals(activity.getString(ResourceIds.fallbackLanguageTag2).toLowerCase());
        }
        return sameLocaleNamesFlag;
    }
    /**
     * A null activity gives "en-GB"; otherwise the resource is read on every call.
     */
    public static String getFallbackLanguageTag(Activity activity) {
        if (activity==null) {
            return "en-GB";
        }
        return activity.getResources().getString(ResourceIds.fallbackLanguageTag);
    }
    /**
     * Same fallback and per-call read as getFallbackLanguageTag, using the second tag resource.
     */
    public static String getFallbackLanguageTag2(Activity activity) {
        if (activity==null) {
            return "en-GB";
        }
        return activity.getResources().getString(ResourceIds.fallbackLanguageTag2);
    }

    public static String getCachedLabel(Context context) {
        // The first call must pass a non-null context to fill the cache. After that the context is
        // ignored and the stored string is returned.
        if (AppSettings.cachedLabel == null) {
            AppSettings.cachedLabel = context.getResources().getString(ResourceIds.label);
        }
        return AppSettings.cachedLabel;
    }

    /**
     * Same lazy fill as getCachedLabel, using the subtitle resource.
     */
    public static String getCachedSubtitle(Context context) {
        if (AppSettings.cachedSubtitle == null) {
            AppSettings.cachedSubtitle = context.getResources().getString(ResourceIds.subtitle);
        }
        return AppSettings.cachedSubtitle;
    }

    /**
     * Public, so other code can replace these strings directly; setting one to null makes the next
     * getter call reload it from resources.
     */
    public static String cachedLabel, cachedSubtitle;
    /**
     * Stores recreate_activity in the default preferences. consumeBooleanFlag can read and clear
     * the same key by name.
     */
    public static void saveRecreateRequested(Activity activity, boolean status) {
        if (activity==null) {
            return;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("recreate_activity", status);
        edit.apply();
    }
    public static boolean isRecreateRequested(Activity activity) {
        if (activity==null) {
            return false;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        return preferences.getBoolean("recreate_activity", false);
    }

    /**
     * Uses its own shared_date store. The default is true, so before anything is saved this
     * reports a change.
     */
    public static boolean isSharedDateChanged(Activity activity) {
        if (activity==null) {
            return true;
        }
        return activity.getSharedPreferences("shared_date", Context.MODE_PRIVATE).getBoolean("is_changed", true);
    }

    /**
     * Writes is_changed in shared_date, the store isSharedDateChanged reads from.
     */
    public static void saveSharedDateChanged(Activity activity, boolean is_changed) {
        if (activity==null) {
            return;
        }
        SharedPreferences preferences = activity.getSharedPreferences("shared_date", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("is_changed", is_changed);
        edit.apply();
    }

    public static boolean isAppRestored(Activity activity) {
        if (activity==null) {
            return false;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        return preferences.getBoolean("app_restored", false);
    }
    /**
     * Stores app_restored that isAppRestored reads. consumeBooleanFlag can read it once and reset
     * it.
     */
    public static void saveAppRestored(Activity activity, boolean status) {
        if (activity==null) {
            return;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("app_restored", status);
        edit.apply();
    }

    /**
     * Read-and-clear: returns the stored value and always writes false back, so a flag set once is
     * reported true only to the first caller. The write happens even when the key was missing.
     */
    public static boolean consumeBooleanFlag(Activity activity, String pref_name) {
        if (activity == null) {
            return false;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean value = preferences.getBoolean(pref_name, false);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(pref_name, false);
        editor.apply();
        return value;
    }

    public static boolean isToolbarItemAvailable(Activity activity, int item) {
        if (activity==null) {
            return false;
        }
        // Availability comes only from a bool resource named description_toolbar_item_status_N; no
        // stored value overrides it. An item number without that resource makes getBoolean(0)
        // throw Resources.NotFoundException.
        int defaultToolbarAvailability = activity.
                getResources().getIdentifier("description_toolbar_item_status_"+item, "bool",
                        activity.getPackageName());
        return activity.getResources().getBoolean(defaultToolbarAvailability);
    }
    /**
     * Stores a user override that isToolbarItemState prefers over the resource default;
     * removeToolbarState deletes it.
     */
    public static void saveToolbarState(Activity activity, int item, boolean is_available) {
        if (activity==null) {
            return;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("description_toolbar_item_state_"+item, is_available);
        edit.apply();
    }

    /**
     * Removing the key makes isToolbarItemState fall back to the bool resource again.
     */
    public static void removeToolbarState(Activity activity, int item) {
        if (activity==null) {
            return;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor edit = preferences.edit();
        edit.remove("description_toolbar_item_state_"+item);
        edit.apply();
    }

    public static boolean isToolbarItemState(Activity activity, int item) {
        if (activity==null) {
            return false;
        }
        // The bool resource named description_toolbar_item_state_N supplies the default, and the
        // preference with the same name overrides it.
        int defaultToolbarVisibility = activity.
                getResources().getIdentifier("description_toolbar_item_state_"+item, "bool",
                        activity.getPackageName());
        boolean visibility = activity.getResources().getBoolean(defaultToolbarVisibility);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        return preferences.getBoolean("description_toolbar_item_state_"+item, visibility);
    }
    /**
     * Defaults to false, so each item's tooltip counts as not yet shown until saveTooltipShown
     * stores true.
     */
    public static boolean isToolbarTooltipShown(Activity activity, int item) {
        if (activity==null) {
            return false;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        return preferences.getBoolean("description_toolbar_item_tooltip_showed_status_"+item, false);
    }
    public static void saveTooltipShown(Activity activity, int item, boolean status) {
        if (activity==null) {
            return;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("description_toolbar_item_tooltip_showed_status_"+item, status);
        edit.apply();
    }
    /**
     * A null context gets a new empty map that is not cached. Otherwise the single cached map is
     * returned, so a caller that modifies it changes it for every later caller.
     */
    public static Map<Character, Character> getCharacterMapping(Context context) {
        if (context==null) {
            return new HashMap<>();
        }
        if (charMapCache!=null) {
            return charMapCache;
        }
        charMapCache = new HashMap<>();

        String[] persianChars = context.getResources().getStringArray(ArrayIds.characterMappings);

        // Each entry is read as key, separator, value: character 0 maps to character 2, and
        // character 1 is skipped. Example: "a=b" maps 'a' to 'b'. Every entry needs at least 3
        // characters, and a repeated key keeps its last mapping.
        for (String value : persianChars) {
            char key = value.charAt(0);
            char mappedValue = value.charAt(2); // Get the third character as the mapped value
            charMapCache.put(key, mappedValue);
        }
        return charMapCache;
    }

    /**
     * Returns the new value, so the first call returns 1. A null context returns 0 and writes
     * nothing.
     */
    public static int incrementExportVersion(Context context) {
        if (context ==null) {
            return 0;
        }
         SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
         int version = preferences.getInt("export_ver", 0);
         version++;
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt("export_ver", version);
        edit.apply();
        return version;
    }

    /**
     * Generic access to the default preferences. removeFilterPref and getPreference work on
     * filter_mode_preferences instead, so the two sets must not be mixed for the same key.
     */
    public static String getStringPref(Context context, String key, String defaultValue) {
        if (context==null) {
            return defaultValue;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(key, defaultValue);
    }
    /**
     * Writes any string key in the default preferences, the store getStringPref reads.
     */
    public static void saveStringPref(Context context, String key, String value) {
        if (context==null) {
            return;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Deletes a key from the default preferences; removeFilterPref is the counterpart for
     * filter_mode_preferences.
     */
    public static void removePref(Context context, String key) {
        if (context==null) {
            return;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * Free space on the data partition, computed as available blocks times block size. Before
     * JELLY_BEAN_MR2 the int getters are used, but their results are widened into long locals
     * before multiplying, so the product cannot overflow int. Example: 1000000 blocks × 4096 gives
     * 4096000000.
     */
    public static long getFreeStorageBytes() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            long blockSize = statFs.getBlockSizeLong();
            long availableBlocks = statFs.getAvailableBlocksLong();
            return availableBlocks * blockSize;
        } else {
            long blockSize = statFs.getBlockSize();
            long availableBlocks = statFs.getAvailableBlocks();
            return availableBlocks * blockSize;
        }
    }
    /**
     * Writes to filter_mode_preferences according to the value's runtime type. Values of any other
     * type, including null and Float, match no branch and are skipped, but apply() still runs with
     * an empty edit.
     */
    public static <T> void savePreference(Context context, String key, T value) {
        if (context == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        }
        editor.apply();
    }


    /**
     * The default value's runtime type chooses the getter: getPreference(ctx, "k", 5) reads an
     * int. A null default matches no branch and returns null without reading. If the key holds a
     * different type, the SharedPreferences getter throws ClassCastException.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getPreference(Context context, String key, T defaultValue) {
        if (context == null) return defaultValue;

        if (defaultValue instanceof Boolean) {
            return (T) Boolean.valueOf(context.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE).getBoolean(key, (Boolean) defaultValue));
        } else if (defaultValue instanceof Integer) {
            return (T) Integer.valueOf(context.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE).getInt(key, (Integer) defaultValue));
        } else if (defaultValue instanceof String) {
            return (T) context.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE).getString(key, (String) defaultValue);
        } else if (defaultValue instanceof Long) {
            return (T) Long.valueOf(context.getSharedPreferences("filter_mode_preferences", Context.MODE_PRIVATE).getLong(key, (Long) defaultValue));
        }
        return defaultValue;
    }


    /**
     * Lazy caches where null means not yet read. Each is filled by its getter on first use, and
     * none is cleared here except premiumPromotedFlag, through resetPremiumPromoted.
     */
    private static Boolean tabletFlag = null, vibrationFlag = null, backgroundPlayFlag = null,
            roundedIconsFlag = null, adFreeFlag = null, showAdsFlag = null, interstitialFlag = null, voiceFlag = null,
            swipeFlag = null, landscapeFlag = null, premiumFlag = null, premiumOrSpecialFlag = null,
            statusBarHiddenFlag = null, smartWordsFlag = null, autoPlayFlag = null,
            doubleTapFlag = null, syncFlag = null, historyEnabledFlag = null,
            bannerFlag = null, iapDisabledFlag = null, speechAutoPlayFlag = null, statusBarLightFlag = null,
            rewardedAdFlag = null, largeTextFlag = null, fullScreenFlag = null, hapticFlag = null,
            compactLayoutFlag = null, wideLayoutFlag = null, tabletLayoutFlag = null, sameLocaleNamesFlag = null,
            darkThemeFlag = null, premiumPromotedFlag = null, legacyUiFlag = null,
            searchEnabledFlag = null, readAloudFlag = null, defaultThemeFlag = null,
            is24HourFlag = null, quizHintShown = null;
    /**
     * Filled on the first getPageTitles call with a context and kept for the process.
     */
    private static String[] pageTitles = null;
    private static Locale cachedLocale = null;
    /**
     * Builds the Locale from the language resource alone, with no country part, and caches it. A
     * null context gives Locale.ENGLISH without caching.
     */
    public static Locale getLocale(Context context) {
        if (context==null) {
            return Locale.ENGLISH;
        }
        if (cachedLocale==null) {
            String language = context.getResources().getString(ResourceIds.localeLanguage);
            cachedLocale = new Locale(language);
        }
        return cachedLocale;
    }
    /**
     * Holds the map from getCharacterMapping once it has been built.
     */
    private static Map<Character, Character> charMapCache = null;
    private static String localeCode = null;
    /**
     * Boxed so that null can mean not yet read. It holds the resource value that
     * getRewardedAdInterval uses as both the remote default and the cap.
     */
    private static Integer rewardedIntervalSeconds = null;
    /**
     * Detects the test framework by whether the Espresso class can be loaded. The method is
     * synchronized, so the first lookup runs once even under concurrent calls, and the result is
     * kept for the process.
     */
    public static synchronized boolean isEspressoTest() {
        if (espressoDetected == null) {
            boolean isEspresso;
            try {
                Class.forName("androidx.test.espresso.Espresso");
                isEspresso = true;
            } catch (ClassNotFoundException e) {
                isEspresso = false;
            }
            espressoDetected = new AtomicBoolean(isEspresso);
        }
        return espressoDetected.get();
    }

    /**
     * setTheme applies only to views inflated afterwards, so this must run before the activity
     * sets its content view. Indexes 0 to 14 select per-color day or night styles; any other index
     * falls to the default style for that mode.
     */
    public static void applyTheme(boolean isNight, Activity activity) {
        int index = getPrimaryColorIndex(activity);
        if (isNight) {
            switch (index) {
                case 0:
                    activity.setTheme(Styles.nightTheme0);
                    break;
                case 1:
                    activity.setTheme(Styles.nightTheme1);
                    break;
                case 2:
                    activity.setTheme(Styles.nightTheme2);
                    break;
                case 3:
                    activity.setTheme(Styles.nightTheme3);
                    break;
                case 4:
                    activity.setTheme(Styles.nightTheme4);
                    break;
                case 5:
                    activity.setTheme(Styles.nightTheme5);
                    break;
                case 6:
                    activity.setTheme(Styles.nightTheme6);
                    break;
                case 7:
                    activity.setTheme(Styles.nightTheme7);
                    break;
                case 8:
                    activity.setTheme(Styles.nightTheme8);
                    break;
                case 9:
                    activity.setTheme(Styles.nightTheme9);
                    break;
                case 10:
                    activity.setTheme(Styles.nightTheme10);
                    break;
                case 11:
                    activity.setTheme(Styles.nightTheme11);
                    break;
                case 12:
                    activity.setTheme(Styles.nightTheme12);
                    break;
                case 13:
                    activity.setTheme(Styles.nightTheme13);
                    break;
                case 14:
                    activity.setTheme(Styles.nightTheme14);
                    break;
                default:
                    activity.setTheme(Styles.nightThemeDefault);
                    break;
            }
        } else {
            switch (index) {
                case 0:
                    activity.setTheme(Styles.dayTheme0);
                    break;
                case 1:
                    activity.setTheme(Styles.dayTheme1);
                    break;
                case 2:
                    activity.setTheme(Styles.dayTheme2);
                    break;
                case 3:
                    activity.setTheme(Styles.dayTheme3);
                    break;
                case 4:
                    activity.setTheme(Styles.dayTheme4);
                    break;
                case 5:
                    activity.setTheme(Styles.dayTheme5);
                    break;
                case 6:
                    activity.setTheme(Styles.dayTheme6);
                    break;
                case 7:
                    activity.setTheme(Styles.dayTheme7);
                    break;
                case 8:
                    activity.setTheme(Styles.dayTheme8);
                    break;
                case 9:
                    activity.setTheme(Styles.dayTheme9);
                    break;
                case 10:
                    activity.setTheme(Styles.dayTheme10);
                    break;
                case 11:
                    activity.setTheme(Styles.dayTheme11);
                    break;
                case 12:
                    activity.setTheme(Styles.dayTheme12);
                    break;
                case 13:
                    activity.setTheme(Styles.dayTheme13);
                    break;
                case 14:
                    activity.setTheme(Styles.dayTheme14);
                    break;
                default:
                    activity.setTheme(Styles.dayThemeDefault);
                    break;
            }
        }
        // Set this activity's label, icon, and color for the Recents list of tasks.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
            ActivityManager.TaskDescription taskDescription;
            // The badge is decoded from resources on every call, so each themed activity start
            // pays for one bitmap decode.
            Bitmap badgeBitmap = BitmapFactory.decodeResource(activity.getResources(), DrawableIds.taskIcon);
            String label = activity.getString(ResourceIds.appName);
            taskDescription = new ActivityManager.TaskDescription(label,
                    badgeBitmap,
                    Helper.getColor(activity, ColorIds.taskColor));
            activity.setTaskDescription(taskDescription);
        }
    }

}
