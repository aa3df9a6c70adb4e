/*
 * Holds the SQL text used by the data layer in two forms: statements with ? placeholders for bound
 * arguments, and String.format templates whose %s and %d slots take column lists, joins, filters,
 * ordering, limits and id lists as raw text. Many queries LEFT JOIN items_info and then require
 * ii_i_id IS NOT NULL, which drops rows whose item has no info row. Where a template puts %s just
 * before a literal 0 in the select list, the 0 keeps the list valid when the inserted columns are
 * empty or end in a comma. The "LIMIT %s , %s" slots take offset then count, so 20 and 10 skip 20
 * rows and return 10. The fields are mutable statics, and one is built from another during class
 * initialization.
 */
package com.bravolor.mainmodel.helper.queries;

public class SqlQueries {

    /**
     * Only favorites whose f_i_id has an items_info row survive the IS NOT NULL filter; the two
     * trailing slots are appended after that filter as raw text.
     */
    public static String FAVORITES_JOIN_QUERY =
            " SELECT * FROM favorite LEFT JOIN items_info ON f_i_id=ii_i_id WHERE ii_i_id IS NOT NULL  %s  %s ";

    public static String NOTE_BY_ITEM_QUERY =
            "SELECT * FROM note WHERE n_i_id=?";

    // %s - user_values
    // %s - categories columns
    // %s - categories joins
    // %s - user joins
    // %s - items_info.ids in ( () )
    public static String ITEMS_INFO_IN_QUERY = "SELECT " +
            "ii_i_id," +
            "ii_i_title," +
            "ii_lang," +
            "ii_col_int_2," +
            "ii_edited," +
            "ii_added," +
            "ii_note," +
            "i_body," +
            "e_i_id," +
            "e_desc," +
            "ii_i_id," +
            "%s%s0 " +
            "FROM items_info" +
            " %s" +
            " LEFT JOIN edit ON e_i_id = ii_i_id" +
            " LEFT JOIN items ON i_id = ii_i_id" +
            "%s" +
            " WHERE ii_i_id IN (%s) ORDER BY ii_i_id";

    /**
     * The slot takes a ready comma-separated id list, so "4,9" gives IN (4,9).
     */
    public static String CATEGORY_BY_IDS_QUERY = "SELECT * FROM category WHERE c_id IN (%s)";

    /**
     * String.format turns each %% into a literal %, so the term "tea" gives LIKE '% tea%',
     * matching titles that contain a space followed by the term; the select list has fourteen
     * columns including the constants 12 and 1, so the query appended after UNION ALL must also
     * return fourteen.
     */
    public static String CATEGORY_SEARCH_QUERY = "SELECT " +
            "c_id, c_p_id, c_title, c_s_title, c_icon, c_i_count, c_f_count, " +
            "c_index_1, c_index_2, c_is_new, c_is_updated, c_col_3, " +
            "12, 1 FROM category WHERE c_s_title LIKE '%% %s%%' UNION ALL %s";

    /**
     * %d requires an integer argument; formatting it with a String throws
     * IllegalFormatConversionException.
     */
    public static String SUBCATEGORIES_QUERY = "SELECT * FROM category WHERE c_p_id=%d;";

    /**
     * SQL direction keywords, spliced into ordering text.
     */
    public static String ORDER_ASC = "ASC";
    public static String ORDER_DESC = "DESC";

    // &&&&&&&&&&&&&&&&&&&&&&&& &&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&& &&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&& && &&&&&
    // Items info
    // &&&&&&&&&&&&&&&&&&&&&&&&&&&& &&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&& &&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&& && &&&&&

    public static String MAX_SEARCH_ITEM_ID_QUERY =
            "SELECT MAX(search_i_id) FROM search_items";

    // %s - join items_info
    // %s - users_values
    public static String RANDOM_ITEMS_QUERY =
            " SELECT * FROM items_info %s  ORDER BY RANDOM() %s";

    // %s = join
    // %s - user_values
    public static String RANDOM_ITEMS_FILTERED_QUERY =
            " SELECT * FROM items_info %s  ORDER BY RANDOM() %s";

    /**
     * FROM clauses for queries whose select list and filters are assembled by callers; the search
     * version keeps search rows even when items_info has no match, leaving those columns null.
     */
    public static String ITEMS_INFO_FROM_CLAUSE =
            " FROM items_info";

    public static String SEARCH_ITEMS_FROM_CLAUSE =
            " FROM search_items LEFT JOIN items_info ON search_i_id=ii_i_id";

    public static String ITEM_ID_BY_TITLE_QUERY =
            "SELECT ii_i_id FROM items_info WHERE ii_i_title = ?";

    /**
     * The slot is inserted verbatim after MATCH, so it has to be a complete SQL expression such as
     * a quoted string literal.
     */
    public static String SEARCH_MATCH_QUERY =
            "SELECT " +
                    "search_i_id, i_title, ii_i_title " +
                    "FROM search_items LEFT JOIN items_info ON ii_i_id = search_i_id " +
                    "WHERE i_title MATCH %s ";

    // $$$$$$$$$$$$$$$$$$$$$$$$ $$$$$$$$$$$$$$$$$$$$$$$$$$$ $$$$$$$$$$$$$$$$$$ $$$$$$$$$$$$$ $$$$$$$$$
    // Items and bookmarks
    // $$$$$$$$$$$$$$$$$$$$$$$$ $$$$$$$$$$$$$$$$$$$$$$$$$$$ $$$$$$$$$$$$$$$$$$ $$$$$$$$$$$$$ $$$$$$$$$

    public static String ITEMS_INFO_COLUMNS_QUERY =
            "SELECT " +
                    "ii_i_id, ii_i_title, ii_fav, ii_bm, ii_bm_color, ii_note, ii_edited, ii_added, ii_lang,  %s   0";

    public static String ITEMS_COUNT_QUERY = "SELECT count(*) FROM items";

    /**
     * Filtering on i_id, a column of the joined table, drops items_info rows that have no matching
     * items row.
     */
    public static String ITEM_WITH_DETAILS_QUERY =
            "SELECT * FROM items_info LEFT JOIN items ON ii_i_id=i_id " +
            "WHERE i_id=?";

    public static String BOOKMARK_BY_ID_QUERY =
            "SELECT * FROM bookmarks WHERE b_id=?";

    public static String BOOKMARKS_BY_IDS_QUERY =
            "SELECT b_id,b_color,b_title FROM bookmarks WHERE b_id IN (%s)";

    /**
     * Bind the bookmark id first, then the item id.
     */
    public static String BOOKMARK_ITEM_QUERY =
            "SELECT * FROM bookmark_items WHERE bi_b_id = ? AND bi_i_id = ?";

    /**
     * Newest links come first by bi_id; bookmark columns are null for a link whose bookmark row is
     * missing.
     */
    public static String BOOKMARKS_FOR_ITEM_QUERY =
            "SELECT * FROM bookmark_items LEFT JOIN bookmarks ON bookmark_items.bi_b_id=bookmarks.b_id " +
                    "WHERE bookmark_items.bi_i_id= ?  ORDER BY bookmark_items.bi_id DESC";

    /**
     * GROUP BY bi_i_id collapses an item saved in several bookmarks into one row; one slot sits
     * before the grouping and two after it.
     */
    public static String BOOKMARK_ITEMS_GROUPED_QUERY =
            " SELECT * FROM bookmark_items LEFT JOIN items_info ON bi_i_id = ii_i_id " +
                    "WHERE ii_i_id IS NOT NULL  %s  GROUP BY bi_i_id %s  %s ";

    // %s - user_values
    public static String BOOKMARK_ITEMS_FOR_BOOKMARK_QUERY =
            " SELECT * FROM bookmark_items LEFT JOIN items_info ON bi_i_id=ii_i_id %s " +
                    " WHERE ii_i_id IS NOT NULL  AND bi_b_id = %s ORDER BY bi_id DESC";

    /**
     * The item id is inserted as text; ascending bi_id lists colors in the order the item was
     * added to bookmarks.
     */
    public static String ITEM_BOOKMARK_COLORS_QUERY =
            "SELECT b_id,b_color FROM bookmark_items LEFT JOIN bookmarks ON b_id=bi_b_id " +
                    "WHERE bi_i_id =%s ORDER BY bi_id ASC";

    /**
     * count(bi_id) skips nulls, so a bookmark with no items yields one joined row with a null
     * bi_id and an itemsCount of 0, and date_for_order then falls back to b_created_date.
     */
    public static String BOOKMARKS_WITH_COUNTS_QUERY =
            "SELECT *, count(bi_id) itemsCount, CASE WHEN bi_created_date IS NULL THEN b_created_date ELSE bi_created_date END AS date_for_order  FROM bookmarks LEFT JOIN bookmark_items ON b_id=bi_b_id " +
                        "GROUP BY b_id " +
                        "ORDER BY date_for_order DESC";

    // $$$$$$$$$$$$$$$$$$$$$$$$ $$$$$$$$$$$$$$$$$$$$$$$$$$$ $$$$$$$$$$$$$$$$$$ $$$$$$$$$$$$$ $$$$$$$$$
    // History and favorites
    // $$$$$$$$$$$$$$$$$$$$$$$$ $$$$$$$$$$$$$$$$$$$$$$$$$$$ $$$$$$$$$$$$$$$$$$ $$$$$$$$$$$$$ $$$$$$$$$

    public static String HISTORY_GROUPED_QUERY =
            "SELECT * FROM history LEFT JOIN items_info ON hi_i_id = ii_i_id " +
                        "WHERE ii_i_id IS NOT NULL  %s  GROUP BY hi_i_id  %s  %s ";

    // %s - join
    // %s - order_col
    // %s - ordering
    // %s - ordering
    // %s - start
    // %s - count
    public static String HISTORY_VIEWCOUNT_QUERY =
            " SELECT *, count(*) viewcount FROM history LEFT JOIN items_info ON hi_i_id=ii_i_id " +
                        "%s  " +
                        "WHERE ii_i_title IS NOT NULL  GROUP BY hi_i_id  " +
                        "ORDER BY %s %s, hi_id %s LIMIT %s , %s";

    // %s - join
    public static String HISTORY_QUERY =
            "SELECT * FROM history LEFT JOIN items_info ON hi_i_id = ii_i_id " +
                        "WHERE ii_i_id IS NOT NULL  %s  GROUP BY hi_i_id";

    public static String FAVORITES_COUNT_QUERY =
            "SELECT count(*) FROM favorite";

    public static String FAVORITE_BY_ITEM_QUERY =
            "SELECT * FROM favorite WHERE f_i_id = ?";

    // %s - join
    // %s - sortby
    // %s - ordering
    // %s - limitstart
    // %s - count
    public static String FAVORITES_PAGED_QUERY =
            " SELECT * FROM favorite LEFT JOIN items_info ON f_i_id=ii_i_id " +
                        "%s  " +
                        "WHERE ii_i_id IS NOT NULL  " +
                        "ORDER BY %s " +
                        "%s  " +
                        "LIMIT %s, %s";

    /**
     * ORDER_DESC is concatenated during class initialization, and static fields initialize in
     * declaration order, so this works only while ORDER_DESC is declared above this field;
     * otherwise the text "null" is inserted.
     */
    public static String HISTORY_BY_ITEM_ORDERED_QUERY =
            "SELECT * FROM history WHERE hi_i_id= ? " +
                    "ORDER BY hi_created_date " + ORDER_DESC;
}
