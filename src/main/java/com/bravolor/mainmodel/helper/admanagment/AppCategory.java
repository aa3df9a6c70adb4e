/*
 * Ordered list of category tags for an app, built by chaining add calls after build(). The tags
 * are the language codes and topic names defined as static strings here. Each added tag is wrapped
 * in an AppCategoryItem that records its position, and contains tests membership against a probe
 * item.
 */
package com.bravolor.mainmodel.helper.admanagment;

import java.util.ArrayList;
import java.util.List;

public class AppCategory {


    public List<AppCategoryItem> list;

    public static String En = "en";
    public static String Fa = "fa";
    public static String Fr = "fr";
    public static String Nl = "nl";
    public static String Be = "be";
    public static String Es = "es";
    public static String De = "de";
    public static String It = "it";
    public static String Tr = "tr";
    public static String Az = "az";
    public static String Kk = "kk";
    public static String Uz = "uz";
    public static String Ky = "ky";
    public static String Tg = "tg";
    public static String Tk = "tk";
    public static String Hi = "hi";
    public static String Tt = "tt";
    public static String Pl = "pl";
    public static String Cs = "cs";
    public static String Ka = "ka";
    public static String Ru = "ru";
    public static String Uk = "uk";
    public static String Ja = "ja";
    public static String Ar = "ar";
    public static String Fi = "fi";
    public static String El = "el";
    public static String Lv = "lv";
    public static String Et = "et";

    public static String Medical = "medical";
    public static String Poet = "poet";
    public static String None = "none";

    public static AppCategory build() {
        return new AppCategory();
    }

    public AppCategory add(String item) {
        if (list == null)
            list = new ArrayList<>();
        // The index is the list size before adding, so the first tag gets 0 and the second gets 1.
        list.add(new AppCategoryItem(list.size(),item));

        return this;
    }

    public boolean contains(String category) {

        // The probe carries only the category string, so whether a match is found depends on how
        // AppCategoryItem defines equality.
        return list.contains(new AppCategoryItem(category));
    }
}
