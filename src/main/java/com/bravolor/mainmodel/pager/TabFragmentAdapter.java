/*
 * Serves pager tabs from a list of TabEntry values: the pager asks for count, title, fragment and
 * item id by position, and two lookups translate between positions and tab ids. setItems replaces
 * the whole list, and every positional read goes to whatever list is current.
 */
package com.bravolor.mainmodel.pager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class TabFragmentAdapter extends FragmentPagerAdapter {
    private List<TabEntry> items = new ArrayList<>();

    public TabFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return items.get(position).title;
    }

    @Override
    public Fragment getItem(int position) {
        return items.get(position).fragment;
    }

    @Override
    public long getItemId(int position) {
        // Returns the tab id rather than the position, so a fragment stays tied to its tab when
        // the order changes.
        return items.get(position).id;
    }

    public int getTabIdAt(int position) {
        // Out-of-range positions, including negative ones, give -1 instead of throwing.
        if (position>=0 && position<getCount()) return items.get(position).id;
        return -1;
    }

    public int getPositionOfId(int id) {
        // Relies on equals comparing ids only; gives -1 when no tab has that id.
        return items.indexOf(new TabEntry(id));
    }

    public void setItems(List<TabEntry> items) {
        this.items = items;
    }

    /**
     * Equality and hash use id alone, so entries with the same id are equal whatever their title
     * or fragment.
     */
    public static class TabEntry {
        public int id;
        public int index;
        String title;
        Fragment fragment;

        public TabEntry(int id, Fragment fragment,String title) {
            this.id = id;
            this.title = title;
            this.fragment = fragment;
        }

        /**
         * Key-only entry for getPositionOfId; title and fragment stay null.
         */
        public TabEntry(int id) {
            this.id =id;
        }

        @Override
        public boolean equals(Object obj) {
            if (this==obj) return true;
            if (!(obj instanceof TabEntry)) return false;
            return id==((TabEntry)obj).id;
        }

        @Override
        public int hashCode() {
            return id;
        }
    }
}
