/*
 * Holds three layout ids, set in a static initializer and read at run time.
 */
package app.res.ids;

public final class LayoutIds {
    public static final int layoutOne;
    public static final int layoutTwo;
    public static final int layoutThree;

    static {
        layoutOne = 2131427330;
        layoutTwo = 2131427367;
        layoutThree = 2131427379;
    }
}
