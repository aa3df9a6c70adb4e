/*
 * Collects the menu resource ids from R.menu under app.resources, so screens inflate menus through
 * these fields rather than through R directly.
 */
package app.resources;

public final class MenuIds {
    public static final int actionMode = R.menu.action_mode;
    /**
     * Points at history_action_mode, not at action_mode, which actionMode holds.
     */
    public static final int actionModeMenu = R.menu.history_action_mode;
    public static final int checkableList = R.menu.checkable_list;
    public static final int historyMenu = R.menu.history_menu;
    public static final int historyRangeMenu = R.menu.history_range_menu;
    public static final int historyRanges = R.menu.history_ranges;
    /**
     * The three upper-case fields name the note-list action mode, the note-list menu and the page
     * toolbar menu, each a separate resource from menuActionMode, menuToolbar and the other
     * lower-case fields.
     */
    public static final int MENU_ACTION_MODE = R.menu.note_list_action_mode;
    public static final int MENU_NOTE_LIST = R.menu.menu_note_list;
    public static final int MENU_TOOLBAR = R.menu.menu_toolbar_page;
    public static final int menuActionMode = R.menu.menu_action_mode;
    public static final int menuActions = R.menu.menu_actions;
    public static final int menuPopup = R.menu.menu_popup;
    public static final int menuSearch = R.menu.menu_search;
    public static final int menuSelection = R.menu.menu_selection;
    public static final int menuToolbar = R.menu.menu_toolbar;
    public static final int options = R.menu.options;
    public static final int quiz = R.menu.quiz;
    public static final int reminder = R.menu.reminder;
    public static final int selectionMenu = R.menu.selection_menu;
    public static final int training = R.menu.training;
}
