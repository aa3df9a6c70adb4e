/*
 * Integer codes for the type field of AppObject; getType falls back to Bilingual when that field
 * is unset.
 */
package com.bravolor.mainmodel.helper.admanagment;

public class AppType
{
    public static final int Monolingual=1;
    public static final int Bilingual=2;
    public static final int Categorical=3;
}
