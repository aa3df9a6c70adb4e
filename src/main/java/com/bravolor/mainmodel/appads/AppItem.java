/*
 * Item type with a single title accessor, getTitle.
 */
package com.bravolor.mainmodel.appads;

public class AppItem {

    public String getTitle() {
        throw null;
    }
}
