/*
 * Holds style resource ids as compile-time constants, which get inlined into callers.
 */
package app.compose.util;

public final class StyleIds {
    public static final int primaryStyle = 2132017503;
    public static final int secondaryStyle = 2132017507;
}
