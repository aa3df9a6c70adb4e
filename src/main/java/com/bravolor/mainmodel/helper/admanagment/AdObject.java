/*
 * Describes one ad entry: the categories and package ids it targets, its own package id, optional
 * start and end dates kept as epoch milliseconds, and a priority. An instance is filled either by
 * an Initialization callback that runs on the new object in the constructor, or through build()
 * followed by the setters and add methods.
 */
package com.bravolor.mainmodel.helper.admanagment;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class AdObject
{
    public List<String> includeCategories;
    public List<String> includePackageIds;
    public String packageId;
    public Long endData;
    public Long startDate;
    public Priority priority;

    public AdObject(Initialization init)
    {
        // A null init leaves every field null; build() relies on this.
        if (init != null)
            init.onInit(this);
    }

    public static AdObject build()
    {
        return new AdObject(null);
    }

    /**
     * The list is created on first use, so an ad that never adds a category keeps
     * includeCategories null; addPackageId works the same way.
     */
    public void addCategory(String... items)
    {
        if (includeCategories == null)
            includeCategories = new ArrayList<>();
        includeCategories.addAll(Arrays.asList(items));
    }
    public void addPackageId(String... items)
    {
        if (includePackageIds == null)
            includePackageIds = new ArrayList<>();
        includePackageIds.addAll(Arrays.asList(items));
    }
    /**
     * Parses a yyyy-MM-dd string as local midnight in the default time zone and stores its
     * milliseconds. Unparseable or null input is swallowed, and the previous endData stays as it
     * was; setStartDate behaves the same way.
     */
    public void setEndData(String data)
    {
        try {
            Date parsedDate = new SimpleDateFormat("yyyy-MM-dd").parse(data);
            endData = new Timestamp(parsedDate.getTime()).getTime();
        }catch (Exception ignored){}
    }
    /**
     * Unlike the other setters, this one returns this so calls can be chained.
     */
    public AdObject setPackageId(String id)
    {
        this.packageId = id;
        return this;
    }
    public void setStartDate(String data)
    {
        try {
            Date parsedDate = new SimpleDateFormat("yyyy-MM-dd").parse(data);
            startDate = new Timestamp(parsedDate.getTime()).getTime();
        }catch (Exception ignored){}
    }
    public interface Initialization
    {
        void onInit(AdObject data);
    }

    public enum Priority
    {
        High,
        Normal,
        Low
    }
}
