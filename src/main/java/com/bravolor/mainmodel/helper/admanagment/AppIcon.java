/*
 * Maps icon files to locales. A root instance built with build() keeps child AppIcon entries in
 * list, one per locale, and at most one of them is normally flagged as default. getPath turns a
 * requested locale into an icon URL template, falling back to the default locale when the request
 * has no entry.
 */
package com.bravolor.mainmodel.helper.admanagment;

import java.util.ArrayList;
import java.util.List;

public class AppIcon
{
    public String locale;
    public Boolean isDefault;

    public List<AppIcon> list;

    AppIcon(){}

    public static AppIcon build()
    {
        return new AppIcon();
    }
    public AppIcon add(String item)
    {
        if (list == null)
            list = new ArrayList<>();
        list.add(new AppIcon(item));
        return this;
    }
    public AppIcon addDefault(String item)
    {
        if (list == null)
            list = new ArrayList<>();
        list.add(new AppIcon(item,true));
        return this;
    }

    AppIcon(String locale)
    {
        this.locale = locale;
    }
    AppIcon(String locale,boolean isDefault)
    {
        this.locale=locale;
        this.isDefault = isDefault;
    }
    /**
     * Returns a template that still holds a %s placeholder for the caller to format. For example,
     * a request for "fr" with only "en" marked default gives the path ending in "%s_en.png".
     * Without a default, the locale part is left empty.
     */
    public String getPath(String requestedLocale)
    {
        String iconLocale = "";
        if (has(requestedLocale))
            iconLocale = requestedLocale;
        else iconLocale = getDefault();
        return "http://icons-host.example/apps/icons/%s_"+iconLocale+".png";
    }
    public String getDefault()
    {
        if (list == null)
            return "";
        for (AppIcon item: list)
        {
            // Entries added through add have a null isDefault, which counts as not default.
            if (item.isDefault!=null && item.isDefault)
                return item.locale;
        }
        return "";
    }
    public boolean has(String requestedLocale)
    {
        if (list == null)
            return false;
        for (AppIcon item: list)
        {
            // The match is exact and case-sensitive.
            if (item.locale.equals(requestedLocale))
                return true;
        }
        return false;
    }
}
