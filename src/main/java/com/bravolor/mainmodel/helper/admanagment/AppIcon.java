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
    public String getPath(String locale_1)
    {
        String locale_2 = "";
        if (has(locale_1))
            locale_2 = locale_1;
        else locale_2 = getDefault();
        return "http://icons-host.example/apps/icons/%s_"+locale_2+".png";
    }
    public String getDefault()
    {
        if (list == null)
            return "";
        for (AppIcon item: list)
        {
            if (item.isDefault!=null && item.isDefault)
                return item.locale;
        }
        return "";
    }
    public boolean has(String locale_1)
    {
        if (list == null)
            return false;
        for (AppIcon item: list)
        {
            if (item.locale.equals(locale_1))
                return true;
        }
        return false;
    }
}
