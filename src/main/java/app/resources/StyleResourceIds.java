/*
 * Collects int resource identifier constants: two written as fixed literals, two copied from R.xml
 * fields.
 */
package app.resources;

public final class StyleResourceIds {

	public static final int resIdStyleA = 2131951617;

	public static final int resIdStyleB = 2131951623;
	public static final int backupPreferences = R.xml.backup_preferences;
	public static final int settingsPreferences = R.xml.settings_preferences;
}
