/*
 * Defines five playback rates ordered slowest to fastest, each with a multiplier and a display
 * label, plus lookup from a stored index and cycling to the next rate.
 */
package org.pridara.duchinese.services.media;

public enum PlaybackSpeed {
    SLOWER,
    SLOW,
    NORMAL,
    FAST,
    FASTER;

    /**
     * Out-of-range indices such as -1 or 5 fall back to NORMAL instead of throwing.
     */
    public static PlaybackSpeed fromOrdinal(int ordinal) {
        switch (ordinal) {
            case 0: return SLOWER;
            case 1: return SLOW;
            case 2: return NORMAL;
            case 3: return FAST;
            case 4: return FASTER;
            default: return NORMAL;
        }
    }

    public float getSpeed() {
        switch (this) {
            case SLOWER: return .5f;
            case SLOW: return .75f;
            case FAST: return 1.25f;
            case FASTER: return 1.5f;
            default: return 1;
        }
    }

    public String getTitle() {
        switch (this) {
            case SLOWER: return "0.5";
            case SLOW: return "0.75";
            case FAST: return "1.25";
            case FASTER: return "1.5";
            default: return "1.0";
        }
    }

    public PlaybackSpeed next() {
        // Wraps around: FASTER (ordinal 4) gives (4 + 1) % 5 = 0, which is SLOWER.
        return values()[(this.ordinal() + 1) % values().length];
    }
}
