/*
 * Holds int identifiers as public constants, some fixed as literal values and the rest repeating
 * entries from R.color under the same names.
 */
package app.resources;

public final class ColorIds {
    /**
     * These literals do not come from R, so they keep these exact numbers whatever R defines.
     */
    public static final int colorA = 0x7f060081;
    public static final int colorB = 0x7f0600e2;
    public static final int colorC = 0x7f0600ee;
    /**
     * Each alias always equals its R.color field.
     */
    public static final int colorAccent = R.color.colorAccent;
    public static final int colorDragItemBackground = R.color.colorDragItemBackground;
    public static final int dragItemBackground = R.color.dragItemBackground;
    public static final int highlight = R.color.highlight;
    public static final int taskColor = R.color.taskColor;
}
