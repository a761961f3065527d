/*
 * Holds a view id constant, which is inlined at compile time wherever it is used.
 */
package app.res.ids2;

public final class ViewIds {
    public static final int contentViewId = 2131362719;
}
