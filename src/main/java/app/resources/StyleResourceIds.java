package app.resources;

public final class StyleResourceIds {

	public static final int resIdStyleA = 2131951617;

	public static final int resIdStyleB = 2131951623;
}
