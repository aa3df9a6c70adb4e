/*
 * Collects the ids of the enter, exit and slide animations from R.anim in one class, so
 * transitions refer to them by field; each field name is its resource name in camel case.
 */
package app.resources;

public final class ResAnimSlide {
    public static final int animationEntry = R.anim.animation_entry;
    public static final int enterFromLeft = R.anim.enter_from_left;
    public static final int enterFromRight = R.anim.enter_from_right;
    public static final int exitToBottom = R.anim.exit_to_bottom;
    public static final int exitToLeft = R.anim.exit_to_left;
    public static final int exitToRight = R.anim.exit_to_right;
    public static final int exitToTop = R.anim.exit_to_top;
    public static final int slideInRight = R.anim.slide_in_right;
    public static final int slideOutDown = R.anim.slide_out_down;
    public static final int slideOutLeft = R.anim.slide_out_left;
    public static final int slideOutUp = R.anim.slide_out_up;
}
