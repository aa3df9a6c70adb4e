/*
 * Resolves the app language from the saved setting, the device locale or a fallback, and caches
 * the result in static fields. loadLanguages must run first: it fills the supported language list
 * from resource arrays of "key-title" strings, and resolveLanguage checks candidates against that
 * list. setLanguage saves a new choice and clears the cache so the next resolve picks it up.
 * LanguageEntry compares by key alone, so a key-only entry can be used to test membership.
 */
package com.bravolor.mainmodel.helper;

import android.content.Context;

import app.resources.ArrayIds;
import app.resources.ResourceIds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class LocaleHelper {

    /**
     * Maps keys to values parsed from the title mapping array in loadLanguages.
     */
    private static HashMap<String, String> titles;
    private static List<LanguageEntry> languages;
    /**
     * Read from the default-language string resource; used when neither saved nor device language
     * is supported.
     */
    private static String fallbackLanguage;

    /**
     * Cached result of resolveLanguage; null means the next call resolves again.
     */
    public static String language;
    /**
     * Filled once from the locale and not cleared by setLanguage.
     */
    public static String country;

    private static String defaultLanguageCode = "en";

    public static Locale getLocale(Context context){

        Locale locale;

        // On API 24 and later the first locale in the configured list is used.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            locale = context.getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = context.getResources().getConfiguration().locale;
        }

        return locale;
    }

    // Uses the saved language if supported, otherwise the device language, otherwise the fallback
    public static String resolveLanguage(Context context){

        if(country==null){
            country = LocaleHelper.getLocale(context).getCountry();
        }

        if(LocaleHelper.language != null){
            return LocaleHelper.language;
        }

        String appLanguage = AppSettings.getSavedLanguage(context);

        // Needs loadLanguages to have run, since languages is null until then; contains relies on
        // LanguageEntry.equals matching by key only.
        if(appLanguage != null && !appLanguage.isEmpty() && languages.contains(new LanguageEntry(appLanguage))){
            if(languages.contains(new LanguageEntry(appLanguage))){
                LocaleHelper.language = appLanguage;
            }
            else{
                LocaleHelper.language = LocaleHelper.defaultLanguageCode;
            }
        }
        else{
            // Example: a device language "de" is used only if "de" appears among the loaded keys;
            // otherwise fallbackLanguage is used.
            String deviceLocale = LocaleHelper.getLocale(context).getLanguage();

            if(languages.contains(new LanguageEntry(deviceLocale))){
                LocaleHelper.language = deviceLocale;
            }
            else{
                LocaleHelper.language = LocaleHelper.fallbackLanguage;
            }
        }

        return LocaleHelper.language;
    }

    public static List<LanguageEntry> getLanguages() {
        return languages;
    }

    public static void loadLanguages(Context context){

        // Loading happens once per process; later calls keep the first list.
        if(LocaleHelper.languages != null){
            return;
        }

        String[] languageKeys = context.getResources().getStringArray(ArrayIds.languageKeys);
        String[] languageTitles = context.getResources().getStringArray(ArrayIds.languageTitles);
        String[] countryCodes = context.getResources().getStringArray(ArrayIds.countryKeys);
        String[] titleList = context.getResources().getStringArray(ArrayIds.titleMappings);

        fallbackLanguage = context.getResources().getString(ResourceIds.defaultLanguage);

        LocaleHelper.titles = new HashMap<>();

        // Entries are "key-value" pairs
        for(String title: titleList){
            // Example: "en-English" gives key "en" and title "English"; entries with no dash are
            // skipped, and parts after a second dash are dropped.
            String[] titleVals = title.split("-");
            if(titleVals.length > 1){
                LocaleHelper.titles.put(titleVals[0], titleVals[1]);
            }
        }

        HashMap<String, String> languageTitlePairs = new HashMap<>();

        for(String languageTitle: languageTitles){
            String[] langVals = languageTitle.split("-");
            if(langVals.length > 1){
                languageTitlePairs.put(langVals[0], langVals[1]);
            }
        }

        LocaleHelper.languages = new ArrayList<>();

        // The order follows languageKeys, and keys that have no parsed title are left out.
        for(String language: languageKeys){
            if(languageTitlePairs.containsKey(language)){
                LocaleHelper.languages.add(new LanguageEntry( language, languageTitlePairs.get(language) ));
            }
        }
    }

    public static void setLanguage(Context context, String language){

        AppSettings.saveLanguage(context, language);
        // Clearing the cache makes the next resolveLanguage read the newly saved value.
        LocaleHelper.language = null;
    }

    public static class LanguageEntry {

        public String key;
        public String title;

        public LanguageEntry(){

        }

        public LanguageEntry(String key, String title){
            this.key = key;
            this.title = title;
        }

        public LanguageEntry(String key){
            this.key = key;
        }

        /**
         * Only key decides equality; title is ignored, and two null keys count as equal.
         */
        @Override
        public boolean equals(Object object) {

            if(this == object){
                return true;
            }

            if (!(object instanceof LanguageEntry)) {
                return false;
            }

            LanguageEntry languageEntry = (LanguageEntry) object;

            boolean areEqual = false;

            if (this.key != null) {
                areEqual = this.key.equals(languageEntry.key);
            } else if (languageEntry.key == null) {
                areEqual = true;
            }

            return areEqual;
        }

        /**
         * Hashes by key alone to stay consistent with equals; a null key hashes to 0.
         */
        @Override
        public int hashCode() {
            int hash = 0;

            if (this.key != null) {
                hash = this.key.hashCode();
            }

            return hash;
        }

        @Override
        public String toString() {
            return "key: " + this.key + "; \t title: " + this.title;
        }

    }
}
