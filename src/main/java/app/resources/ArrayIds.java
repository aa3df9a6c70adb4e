/*
 * Gives the app's array resources names under app.resources: every field copies one id from
 * R.array, and callers pass these ids to the resource APIs instead of naming R directly.
 */
package app.resources;

/**
 * Holds only static int fields, and each field name equals its resource name, so renaming an array
 * in the resources means changing the matching line here.
 */
public final class ArrayIds {
    public static final int characterMappings = R.array.characterMappings;
    public static final int choiceLabels = R.array.choiceLabels;
    public static final int copyingTypes = R.array.copyingTypes;
    public static final int countryKeys = R.array.countryKeys;
    public static final int databaseUpdateFixes = R.array.databaseUpdateFixes;
    public static final int defaultColors = R.array.defaultColors;
    public static final int languageKeys = R.array.languageKeys;
    public static final int languageTitles = R.array.languageTitles;
    public static final int pageTitles = R.array.pageTitles;
    public static final int presetTitlesFirst = R.array.presetTitlesFirst;
    public static final int presetTitlesSecond = R.array.presetTitlesSecond;
    public static final int presetTitlesThird = R.array.presetTitlesThird;
    public static final int primaryColors = R.array.primaryColors;
    public static final int priorityNames = R.array.priorityNames;
    public static final int secondaryColors = R.array.secondaryColors;
    public static final int titleMappings = R.array.titleMappings;
}
