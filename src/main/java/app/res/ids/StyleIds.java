/*
 * Holds a single style id, assigned when the class is initialized.
 */
package app.res.ids;

public final class StyleIds {
    public static final int styleOne;

    static {
        styleOne = 2131820544;
    }
}
