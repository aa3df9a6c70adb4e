/*
 * Holds one or two locale tags for an app, with static helpers that split a "language-country" tag
 * at its dash.
 */
package com.bravolor.mainmodel.helper.admanagment;

public class AppLanguage
{
    public String locale1 = null;
    public String locale2 = null;

    public AppLanguage(String singleLocale)
    {
        locale1 = singleLocale;
    }
    public AppLanguage(String locale1,String locale2)
    {
        this.locale1 = locale1;
        this.locale2 = locale2;
    }
    public static String getLanguageCode(String locale)
    {
        if (locale == null || locale.isEmpty())
            return "";
        // Takes the text before the first dash, so "en-US" gives "en".
        return locale.split("-")[0];
    }
    public static String getCountryCode(String locale)
    {
        if (locale == null || locale.isEmpty())
            return "";
        // "en-US" gives "US". A tag without a dash, such as "fa", is returned whole, so it serves
        // as both the language and the country code.
        return locale.split("-").length > 1 ? locale.split("-")[1] : locale.split("-")[0];
    }
}
