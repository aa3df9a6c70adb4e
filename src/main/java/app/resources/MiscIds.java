/*
 * Holds int identifiers as constants: four fixed literal values, then four repeating entries from
 * R.integer under matching names.
 */
package app.resources;

public final class MiscIds {
    public static final int miscA = 0x7f0b0002;
    public static final int miscB = 0x7f0b000d;
    public static final int miscC = 0x7f0b000e;
    public static final int miscD = 0x7f0b000f;
    /**
     * These aliases take their values from R.integer rather than from literals here, so they
     * follow whatever R defines.
     */
    public static final int databaseVersion = R.integer.databaseVersion;
    public static final int defaultCopyingType = R.integer.defaultCopyingType;
    public static final int defaultStartPage = R.integer.defaultStartPage;
    public static final int rewardedAdTimeInterval = R.integer.rewardedAdTimeInterval;
}
