/*
 * Top-level container for a data version, release notes, and the lists of apps and ads.
 */
package com.bravolor.mainmodel.helper.admanagment;

import java.util.List;

public class AppData
{
    public int version;
    public LocaleString releaseNotes;
    public List<AppObject> appObjects;
    public List<AdObject>adObjects;

}
