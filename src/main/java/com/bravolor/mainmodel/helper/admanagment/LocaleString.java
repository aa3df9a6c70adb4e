/*
 * A localized text. The root instance from build() holds child entries in list, each with its
 * text, its locale and an optional default flag. getText chooses the entry for a requested locale,
 * with fallbacks.
 */
package com.bravolor.mainmodel.helper.admanagment;

import java.util.ArrayList;
import java.util.List;

public class LocaleString
{
    public String locale;
    public String text;
    public Boolean isDefault;

    public List<LocaleString> list;

    public LocaleString(){}

    public static LocaleString build()
    {
        return new LocaleString();
    }
    public LocaleString add(String locale, String value)
    {
        if (list == null)
            list = new ArrayList<>();
        // The constructor takes (text, locale), the reverse of this method's parameters, so value
        // is passed first.
        list.add(new LocaleString(value,locale));
        return this;
    }
    public LocaleString addDefault(String locale, String value)
    {
        if (list == null)
            list = new ArrayList<>();
        list.add(new LocaleString(value,locale,true));
        return this;
    }

    public LocaleString(String text,String locale)
    {
        this.text = text;
        this.locale = locale;
    }
    public LocaleString(String text,String locale,boolean isDefault)
    {
        this.text=text;
        this.locale = locale;
        this.isDefault = isDefault;
    }
    /**
     * Returns the first entry whose locale matches ignoring case; otherwise the last default
     * entry; otherwise the first entry; and "unknown" when the list is empty. For example, with
     * [en "Hi" default, fa "Salam"], "FA" gives "Salam" and "de" gives "Hi".
     */
    public String getText(String requestedLocale)
    {
        String fallbackText = "unknown";
        if (list == null || list.size() == 0)
            return fallbackText;
        else fallbackText = list.get(0).text;
        for (LocaleString item: list)
        {
            if (item.isDefault!=null && item.isDefault)
                fallbackText = item.text;
            if (item.locale.toLowerCase().equals(requestedLocale.toLowerCase()))
                return item.text;
        }
        return fallbackText;
    }
}
