/*
 * Holds four int attribute ids assigned in a static initializer. Because they are not compile-time
 * constants, referencing classes read them at run time.
 */
package app.res.ids;

public final class AttrIds {
    public static final int attrOne;
    public static final int attrTwo;
    public static final int attrThree;
    public static final int attrFour;

    static {
        attrOne = 2130771999;
        attrTwo = 2130772000;
        attrThree = 2130772001;
        attrFour = 2130772002;
    }
}
