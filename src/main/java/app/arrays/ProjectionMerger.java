package app.arrays;

/**
 * Joins the column lists of several tables into one projection, in the order given, so that a
 * reader can find each table's columns at a known offset.
 */
public class ProjectionMerger {

    public static String[] merge(String[][] projections) {
        int length = 0;
        for (String[] projection : projections) {
            length += projection.length;
        }
        String[] merged = new String[length];
        int offset = 0;
        for (String[] projection : projections) {
            System.arraycopy(projection, 0, merged, offset, projection.length);
            offset += projection.length;
        }
        return merged;
    }
}
