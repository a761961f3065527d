/*
 * Exposes one fixed theme id, set once in a static initializer.
 */
package app.theme;

public final class ThemeIds {

    public static final int themeId;

    static {
        themeId = 2132017498;
    }

}
