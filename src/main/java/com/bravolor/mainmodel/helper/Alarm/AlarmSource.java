/*
 * Source variants that say where a reminder draws its content from. Each subclass sets sourceType
 * in its constructor. The random source carries a language and category ids, and the bookmark
 * source carries bookmark ids. The favorite and history sources carry nothing more.
 */
package com.bravolor.mainmodel.helper.Alarm;

import java.util.ArrayList;
import java.util.List;

public class AlarmSource {
    SourceType sourceType;

    AlarmSource(SourceType sourceType) {
        this.sourceType = sourceType;
    }

    AlarmSource() {

    }

    public static enum SourceType {
        Random,
        Favorite,
        Bookmark,
        History
    }

    public static class AlarmRandomSource extends AlarmSource {
        public int language;
        public List<Integer> categories;

        public AlarmRandomSource(int lang) {

            sourceType = SourceType.Random;
            language = lang;
            categories = new ArrayList<>();
        }

        /**
         * The list is kept as given and may be null; the receiver checks categories for null
         * before using it.
         */
        public AlarmRandomSource(int lang, List<Integer> list) {
            sourceType = SourceType.Random;
            language = lang;
            categories = list;
        }
    }

    public static class AlarmFavoriteSet extends AlarmSource {
        public AlarmFavoriteSet() {
            sourceType = SourceType.Favorite;
        }
    }

    public static class AlarmHistorySet extends AlarmSource {
        public AlarmHistorySet() {
            sourceType = SourceType.History;
        }
    }

    public static class AlarmBookmarkSource extends AlarmSource {
        public List<Integer> bookmarks;

        public AlarmBookmarkSource(List<Integer> bookmarks) {
            this.bookmarks = bookmarks;
            sourceType = SourceType.Bookmark;
        }
    }
}
