/*
 * Exposes a theme attribute id from R.attr under app.resources.
 */
package app.resources;

public final class AttrIds {
    public static final int popupBackground = R.attr.popupBackground;
}
