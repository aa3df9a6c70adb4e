/*
 * Turns fixed enum names into lowercase strings and sends them to Firebase Analytics. PageName and
 * Event supply labels for logSelectContent, which logs a select-content event with the page as
 * content type and the object's text as item id. UserProperty supplies the keys for
 * setUserProperty. Both methods fetch the FirebaseAnalytics instance on each call and do nothing
 * when the context is null.
 */
package com.bravolor.mainmodel.fb;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

public class Analytics {

    public enum PageName {
        page_search,
        page_favorite,
        PAGE_DESCRIPTION,
        PAGE_BOOKMARK,
        PAGE_NOTE,
        PAGE_HISTORY,
        PAGE_QUIZ,
        PAGE_TRAINING,
        PAGE_APPS,
        PAGE_REMINDER,
        EXPORT_DIALOG,
        NATIVE_AD,
        EDIT_MANAGER,
        BOOKMARK,
        BOOKMARK_MANAGER,
        EXPORT,
        TTS_PLAYER,
        DONATE,
        DONATE_MANAGER,
        NOTE_MANAGER,
        EDIT,
        HOME,
        MAIN,
        DESCRIPTION,
        WHATS_NEW,
        HISTORY_MANAGER,
        RATE_THIS_APP,
        REWARD,
        NOTE,
        APPS,
        TTS,
        TOOLBAR_MANAGER,
        SHARING,
        FAVORITE,
        HISTORY,
        LIVE_CONTROLLER,
        QUIZ,
        SEARCH,
        SPEECH_RECOGNIZE,
        INTENT,
        TRAINING,
        SEARCH_SETTINGS,
        WORD_GENERATOR,
        SETTINGS,
        ERROR,
        TAB_VISIBILITY,
        STRING_TWO;

        private String text = null;

        {
            // Runs in every constructor before its body, while text is still null, so toString
            // falls back to the constant's name; for example, PAGE_QUIZ gets "page_quiz".
            text = this.toString().toLowerCase(Locale.ENGLISH);
        }

        PageName() {
        }

        /**
         * No PageName constant passes a string, so only the no-argument constructor is used.
         */
        PageName(String str) {
            text = str;
        }

        /**
         * Lowercases again so that a string passed to the constructor is lowercase too;
         * page_search stays "page_search".
         */
        public String toString() {
            return (text == null ? super.toString() : text).toLowerCase(Locale.ENGLISH);
        }
    }

    /**
     * Uses the same naming scheme as PageName: each constant's text is its lowercase name, so
     * BACKUP_FAIL gives "backup_fail".
     */
    public enum Event {
        U_S,
        OPEN_NOTIFICATION,
        RESUME,
        RESET,
        SHARE_APP,
        TTS_PLAYER,
        TRAINING,
        QUIZ,
        TTS,
        TTS_FROM_TLBR,
        EXPORT_DLG,
        SPEECH_RECOGNIZE_DLG,
        FAVORITE,
        BOOKMARK_MANAGER,
        FAV_DELETE,
        FAV_ADD,
        SEARCH,
        ADD,
        TOOLBAR_MANAGER,
        NOTE_MANAGER,
        COPYING_MANAGER,
        COPY,
        SPEED,
        BACKUP,
        INSTALL,
        UNINSTALL,
        UPDATE,
        SKIP,
        PLAY,
        PAUSE,
        PREVIOUS,
        STOP,
        TEXT,
        FILE,
        OPEN,
        LIKE,
        NEXT,
        TRY_AGAIN,
        TRY_OTHERS,
        FINISH,
        BOOKMARK,
        RANDOM,
        BTN_RANDOM,
        BTN_NEXT,
        BTN_PREVIOUS,
        HISTORY,
        OPEN_WEB,
        RATE_LINK,
        CLOSE,
        CONSUME,
        RENAME,
        NEW,
        ADD_ITEMS,
        ADD_ITEM,
        CLICK,
        PURCHASE,
        SUCCESS,
        RESTORE,
        SHOWED,
        DELETED,
        RESTORED,
        ADDED,
        UPDATED,
        EDITED,
        OPEN_FB,
        OPEN_VK,
        RATE,
        OPEN_LINK,
        SHARE,
        SHARE_TEXT,
        BTN_SHARE_TEXT,
        SHARE_FILE,
        CONTACT,
        YES,
        NO,
        SHOW,
        OPENED,
        CANCEL,
        START,
        EXTERNAL_SEARCH,
        WATCH,
        INCOME,
        SUBMIT_IDEA,
        REFRESH,
        LAUNCH,
        REMOVE,
        CLEAR_ITEMS,
        REMOVED,
        DELETE,
        CHANGED,
        OPEN_DIALOG,
        SAVE,
        CLEAR_HISTORY,
        CLEAR_FAVORITE,
        CLEAR_NOTE,
        CLEAR_BOOKMARK,
        CLEAR_BOOKMARK_ITEM,
        CREDITS,
        ABOUT,
        BACKUP_DROPBOX,
        BACKUP_FILE,
        BACKUP_FAIL,
        BACKUP_SUCCESS,
        RESTORE_FILE,
        RESTORE_DROPBOX,
        RESTORE_SUCCESS,
        RESTORE_FAIL,
        RESTORE_ERROR,
        RESTORE_ERROR_1,
        RESTORE_ERROR_2,
        REVOKE,
        TAB_VISIBILITY,
        NIGHT_MODE_ENABLED,
        NIGHT_MODE_DISABLED,
        ADD_NEW_WORD,
        STRING_TWO;        

        private String text = null;

        {
            text = this.toString().toLowerCase(Locale.ENGLISH);
        }

        Event() {
        }

        Event(String str) {
            text = str;
        }

        public String toString() {
            return (text == null ? super.toString() : text).toLowerCase(Locale.ENGLISH);
        }
    }

    public enum UserProperty {
        /**
         * Every constant passes its key string, and the constructor body writes it over the
         * name-based text that the initializer set first.
         */
        NIGHT_MODE("night_mode_enabled"),
        ADS_REMOVED("ads_removed"),
        APP_COLOR("app_color"),
        DEFAULT_START_PAGE("default_start_page"),
        BANNER_AD_CLICKED("banner_ad_clicked"),
        INTERSTITIAL_AD_CLICKED("insterstitial_ad_clicked"),
        RECENT_SEARCH_ENABLED("recent_search_enabled"),
        APP_LANGUAGE("app_language"),
        DONATED("donated");

        private String text = null;

        {
            text = this.toString().toLowerCase();
        }

        UserProperty() {
        }

        UserProperty(String str) {
            text = str;
        }

        public String toString() {
            return (text == null ? super.toString() : text).toLowerCase();
        }
    }

    /**
     * The object's toString supplies the item id. Example: (PAGE_QUIZ, Event.FINISH) logs item_id
     * "finish" with content_type "page_quiz".
     */
    public static <T> void logSelectContent(PageName pageName, T object, Context context) {
        String item_id = object.toString().toLowerCase(Locale.ENGLISH);
        String content_type = pageName.toString().toLowerCase(Locale.ENGLISH);
        // This check runs after both strings are built, so a null context skips only the Firebase
        // calls.
        if (context == null)
            return;
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, item_id);
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, content_type);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }

    /**
     * The key is the property's string; for example, NIGHT_MODE sends "night_mode_enabled". The
     * value is passed as given.
     */
    public static void setUserProperty(Context context, UserProperty key, String value) {
        if (context == null)
            return;
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        mFirebaseAnalytics.setUserProperty(key.toString(), value);
    }
}
