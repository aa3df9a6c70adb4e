/*
 * Keeps global static filter state that is used to find the item next to a given item. In AUTO
 * mode, loadItems builds one filter from the last description source saved in AppSettings. In
 * MANUAL mode, it uses the static list filled through addFilter. Either list goes to
 * DictionaryDbHelper.getAdjacentItemId together with the action. reset returns to AUTO and drops
 * the list. The nested classes describe the kinds of filter, and FilterItem equality compares only
 * the type.
 */
package com.bravolor.mainmodel.helper;

import android.content.Context;

import com.bravolor.mainmodel.dialog.WordGeneratorDialog;

import java.util.ArrayList;
import java.util.List;

public class HistoryFilters {
    public static List<FilterItem> filters;
    public static FilterMode mode = FilterMode.AUTO;

    /**
     * The list is created on first use, and a duplicate filter is appended again.
     */
    public static void addFilter(FilterItem filter) {
        if (HistoryFilters.filters == null) HistoryFilters.filters = new ArrayList<>();
        HistoryFilters.filters.add(filter);
    }

    /**
     * Returns whatever getAdjacentItemId returns. In AUTO mode the source codes map as follows: 3
     * to favorites, 5 to a bookmark filter holding the last bookmark id, 2 to history with range
     * ALL, 8 to notes, and 1 or any other value to ALL.
     */
    public static int loadItems(Context context, int itemId, WordGeneratorDialog.ActionType action) {
        FilterMode mode = HistoryFilters.mode;
        List<FilterItem> filters = new ArrayList<>();
        if (mode == FilterMode.AUTO) {
            int source = AppSettings.getLastDescriptionSource(context);
            if (source == 3) {
                filters.add(new FilterItem(FilterType.FAVORITE));
            } else if (source == 5) {
                BookmarkFilter filter = new BookmarkFilter(FilterType.BOOKMARK);
                filter.bookmarkIds.add(AppSettings.getLastBookmarkSource(context));
                filters.add(filter);
            } else if (source == 2) {
                filters.add(new HistoryFilter());
            } else if (source == 1) {
                filters.add(new FilterItem(FilterType.ALL));
            } else if (source == 8) {
                filters.add(new FilterItem(FilterType.NOTE));
            } else {
                filters.add(new FilterItem(FilterType.ALL));
            }
        } else {
            // The static list is passed itself, not a copy. If MANUAL mode is set without any
            // addFilter since the last reset, this passes null.
            filters = HistoryFilters.filters;
        }
        return DictionaryDbHelper.getInstance(context, null).getAdjacentItemId(filters, action, itemId);
    }

    /**
     * The list is cleared before the field is nulled, so any holder of the old list also sees it
     * empty.
     */
    public static void reset() {
        mode = FilterMode.AUTO;
        if (filters != null) {
            filters.clear();
            filters = null;
        }
    }

    public static void setMode(FilterMode mode) {
        HistoryFilters.mode = mode;
    }

    public static enum FilterMode {
        AUTO,
        MANUAL
    }

    public enum FilterType {
        ALL,
        SEARCH,
        FAVORITE,
        BOOKMARK,
        HISTORY,
        NOTE,
        CATEGORY,
        FILTER,
        KEYBOARD
    }

    public static enum TimeRange {
        HOUR,
        DAY,
        WEEK,
        MONTH,
        ALL
    }

    public static class BookmarkFilter extends FilterItem {
        public List<Integer> bookmarkIds = new ArrayList<>();

        public BookmarkFilter(FilterType type) {
            super(type);
        }
    }

    /**
     * This calls the no-argument super constructor and sets the type afterwards; lang keeps its
     * default of 2.
     */
    public static class HistoryFilter extends FilterItem {
        public TimeRange range = TimeRange.ALL;

        public HistoryFilter() {
            this.type = FilterType.HISTORY;
        }
    }

    public static class MatchFilter extends FilterItem {
        public final KeywordFilters.MatchMode defaultMode = KeywordFilters.MatchMode.START_WITH;
        public KeywordFilters.MatchMode mode;

        /**
         * The no-argument form uses START_WITH as the match mode.
         */
        public MatchFilter() {
            type = FilterType.FILTER;
            mode = defaultMode;
        }

        public MatchFilter(KeywordFilters.MatchMode mode) {
            this.type = FilterType.FILTER;
            this.mode = mode;
        }
    }

    /**
     * Because equals and hashCode compare only the type, two BookmarkFilters with different ids
     * are equal, and list contains or remove matches by type alone. hashCode dereferences type, so
     * an instance made with the no-argument constructor needs its type set before it is hashed.
     */
    public static class FilterItem {
        public FilterType type;
        public int lang = 2;

        public FilterItem(FilterType type) {
            this.type = type;
        }

        public FilterItem() {

        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof FilterItem)) {
                return false;
            }
            FilterItem other = (FilterItem) obj;
            return type == other.type;
        }

        @Override
        public int hashCode() {
            int result = type.hashCode();
            return result;
        }
    }

    /**
     * Keeps its own static keyword list. Its addFilter and reset hide the parent's static methods,
     * so HistoryFilters.reset leaves the keywords untouched.
     */
    public static class KeywordFilters extends HistoryFilters {
        public enum MatchMode {
            START_WITH,
            END_WITH
        }

        public static List<FilterItem> keywords;

        public static void addFilter(FilterItem filter) {
            if (KeywordFilters.keywords == null) KeywordFilters.keywords = new ArrayList<>();
            KeywordFilters.keywords.add(filter);
        }

        public static void reset() {
            if (KeywordFilters.keywords != null) {
                KeywordFilters.keywords.clear();
                KeywordFilters.keywords = null;
            }
        }

        public static List<FilterItem> getKeywords(Context context) {
            loadKeywords(context);
            return KeywordFilters.keywords;
        }

        /**
         * The list is built once. For premium users, it starts with a keyboard filter that holds
         * the keyboard setting at that moment. A later change to the setting is not seen until
         * reset clears the list.
         */
        private static void loadKeywords(Context context) {
            if (KeywordFilters.keywords == null) {
                KeywordFilters.keywords = new ArrayList<>();
                if (AppSettings.isPremiumUnlocked(context)) {
                    KeywordFilters.keywords.add(new KeyboardFilter(AppSettings.isKeyboardEnabled(context)));
                }
            }
        }
    }

    public static class KeyboardFilter extends FilterItem {
        public boolean enabled;

        public KeyboardFilter(boolean enabled) {
            super(FilterType.KEYBOARD);
            this.enabled = enabled;
        }

        public KeyboardFilter() {
            this.type = FilterType.KEYBOARD;
            this.enabled = false;
        }

        /**
         * Writes this filter's enabled flag back to AppSettings.
         */
        public void apply(Context context) {
            AppSettings.saveKeyboardStatus(context, enabled);
        }
    }
}
