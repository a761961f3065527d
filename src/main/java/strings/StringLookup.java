/*
 * Declares lookups by integer index: availability check, key and string.
 */
package strings;

public interface StringLookup {
    boolean isAvailable(int i);

    String getKey(int i);

    String getString(int i);
}
