/*
 * A category entry whose equality and hash rest on the category string alone, so two items with
 * the same category but different index are equal, and a null category equals only another null
 * category.
 */
package com.bravolor.mainmodel.helper.admanagment;

public class AppCategoryItem
{
    public int index;
    public String category;

    public AppCategoryItem(int index, String category)
    {
        this.index = index;
        this.category = category;
    }
    public AppCategoryItem(String category)
    {
        this.category = category;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!(obj instanceof AppCategoryItem))
            return false;
        return category != null ? category.equals(((AppCategoryItem) obj).category) : ((AppCategoryItem) obj).category == null;
    }

    @Override
    public int hashCode()
    {
        return category != null ? category.hashCode() : 0;
    }
}
