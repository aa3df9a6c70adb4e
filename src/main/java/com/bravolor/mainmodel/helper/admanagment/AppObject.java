/*
 * Describes one listed app: localized title and description, package ids, update flags, language,
 * icon, category and display order. Instances are filled by an Initialization callback or created
 * from a package id alone. Equality and hashing use packageId only.
 */
package com.bravolor.mainmodel.helper.admanagment;

public class AppObject
{
    public Integer type;//monolingual ,bilingual ,categorical
    public LocaleString title;
    public LocaleString description;
    public String packageId;
    public String newPackageId;
    public String url;
    public Boolean checkingAppLife;
    public Boolean forceUpdating;
    public AppLanguage language;
    public Integer count;
    public Integer orderNumber;
    public Boolean isHidden;
    public Boolean isFeatured;
    public AppIcon icon;
    public Integer versionCode;
    public String imageUrl;
    public AppCategory category;

    public interface Initialization
    {
        void onInit(AppObject appObject);
    }
    /**
     * init must not be null; it is called with the new instance to fill its fields.
     */
    public AppObject(Initialization init)
    {
        init.onInit(this);
    }

    /**
     * An unset type is treated as Bilingual (2).
     */
    public int getType()
    {
        return type!=null ? type : AppType.Bilingual;
    }
    public AppObject(String packageId)
    {
        this.packageId = packageId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AppObject appObject = (AppObject) o;

        // Two objects whose packageId is null count as equal.
        return packageId != null ? packageId.equals(appObject.packageId) : appObject.packageId == null;
    }

    @Override
    public int hashCode() {
        return packageId != null ? packageId.hashCode() : 0;
    }
}
