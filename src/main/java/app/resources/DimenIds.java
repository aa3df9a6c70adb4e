/*
 * Holds two fixed int identifiers as constants, with no R aliases.
 */
package app.resources;

public final class DimenIds {
    public static final int dimenA = 0x7f07006f;
    public static final int dimenB = 0x7f070075;
}
