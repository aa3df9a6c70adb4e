/*
 * Returns the short, localized weekday name for a Calendar day constant. The name array is cached
 * in static fields and rebuilt when the app locale's language changes.
 */
package com.bravolor.mainmodel.helper.Alarm;

import android.content.Context;

import com.bravolor.mainmodel.helper.LocaleHelper;

import java.text.DateFormatSymbols;
import java.util.Locale;

public class AlarmUtils
{
    private static Locale currentLocale = null;
    private static String[] dayNames = null;

    public static String getWeekdayShortName(int dayType, Context context)
    {
        if (currentLocale == null)
            currentLocale = LocaleHelper.getLocale(context);

        // Only the language is compared, so a change of region within the same language keeps the
        // cached names.
        if (!currentLocale.getLanguage().equals(LocaleHelper.getLocale(context).getLanguage())) {
            dayNames = null;
            currentLocale = LocaleHelper.getLocale(context);
        }
        if (dayNames == null)
            dayNames = new DateFormatSymbols(LocaleHelper.getLocale(context)).getShortWeekdays();

        // The array from getShortWeekdays is indexed by the Calendar constants, from SUNDAY (1) to
        // SATURDAY (7); for example, Calendar.MONDAY (2) selects Monday.
        return dayNames[dayType];
    }

}
