package app.resources;

public final class DrawableIds {
    public static final int drawableA = 0x7f020000;
    public static final int drawableB = 0x7f020001;
    public static final int drawableC = 0x7f020002;
    public static final int drawableD = 0x7f020003;
}
