package app.resources;

public final class ColorIds {
    public static final int colorA = 0x7f060081;
    public static final int colorB = 0x7f0600e2;
    public static final int colorC = 0x7f0600ee;
}
