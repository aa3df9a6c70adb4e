/*
 * Gathers the style resource ids from R.style: the day and night theme sets, two dialog animation
 * styles and a tooltip style, so code picks a theme or style through these fields.
 */
package app.resources;

public final class Styles {
    /**
     * Day themes run from dayTheme0 to dayTheme14 plus dayThemeDefault; the fields are in name
     * order, so dayTheme10 to dayTheme14 come before dayTheme2.
     */
    public static final int dayTheme0 = R.style.dayTheme0;
    public static final int dayTheme1 = R.style.dayTheme1;
    public static final int dayTheme10 = R.style.dayTheme10;
    public static final int dayTheme11 = R.style.dayTheme11;
    public static final int dayTheme12 = R.style.dayTheme12;
    public static final int dayTheme13 = R.style.dayTheme13;
    public static final int dayTheme14 = R.style.dayTheme14;
    public static final int dayTheme2 = R.style.dayTheme2;
    public static final int dayTheme3 = R.style.dayTheme3;
    public static final int dayTheme4 = R.style.dayTheme4;
    public static final int dayTheme5 = R.style.dayTheme5;
    public static final int dayTheme6 = R.style.dayTheme6;
    public static final int dayTheme7 = R.style.dayTheme7;
    public static final int dayTheme8 = R.style.dayTheme8;
    public static final int dayTheme9 = R.style.dayTheme9;
    public static final int dayThemeDefault = R.style.dayThemeDefault;
    /**
     * dialog_animation and dialogAnimation are two separate style resources, and each field holds
     * its own id.
     */
    public static final int dialog_animation = R.style.dialog_animation;
    public static final int dialogAnimation = R.style.dialogAnimation;
    /**
     * Night themes mirror the day set, nightTheme0 to nightTheme14 and nightThemeDefault, in the
     * same name order.
     */
    public static final int nightTheme0 = R.style.nightTheme0;
    public static final int nightTheme1 = R.style.nightTheme1;
    public static final int nightTheme10 = R.style.nightTheme10;
    public static final int nightTheme11 = R.style.nightTheme11;
    public static final int nightTheme12 = R.style.nightTheme12;
    public static final int nightTheme13 = R.style.nightTheme13;
    public static final int nightTheme14 = R.style.nightTheme14;
    public static final int nightTheme2 = R.style.nightTheme2;
    public static final int nightTheme3 = R.style.nightTheme3;
    public static final int nightTheme4 = R.style.nightTheme4;
    public static final int nightTheme5 = R.style.nightTheme5;
    public static final int nightTheme6 = R.style.nightTheme6;
    public static final int nightTheme7 = R.style.nightTheme7;
    public static final int nightTheme8 = R.style.nightTheme8;
    public static final int nightTheme9 = R.style.nightTheme9;
    public static final int nightThemeDefault = R.style.nightThemeDefault;
    /**
     * Style for tooltips, outside the theme sets.
     */
    public static final int tooltipStyle = R.style.tooltipStyle;
}
