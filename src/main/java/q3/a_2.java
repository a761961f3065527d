/*
 * Extends X2.i_2 and also keeps its own copies of the constructor arguments, so e can rebuild an
 * equal object with only the duration changed. The info-based constructor takes the values it
 * stores in i and j from fields f and c of the info object. g returns the stored duration, k
 * returns i, and i(position) delegates to the superclass's b.
 */
package q3;

import X2.I_2;

final class a_2 extends X2.i_2 implements g_2 {

    private final long h;
    private final int i;
    private final int j;
    private final boolean k;
    private final long l;

    public a_2(
            long durationUs,
            long dataStart,
            I_2.a_2 info,
            boolean hasSeekTable) {
        this(durationUs, dataStart, info.f, info.c, hasSeekTable);
    }

    /**
     * Returns a new instance with the given duration and every other constructor argument
     * unchanged.
     */
    public a_2 e(long timeUs) {
        return new a_2(
                timeUs, h, i, j, k);
    }

    @Override
    public long g() {
        return l;
    }

    @Override
    public long i(long position) {
        return b(position);
    }

    @Override
    public int k() {
        return i;
    }

    public a_2(
            long durationUs,
            long dataStart,
            int frameSize,
            int frameCount,
            boolean hasSeekTable) {
        super(durationUs, dataStart, frameSize, frameCount, hasSeekTable);
        this.h = dataStart;
        this.i = frameSize;
        this.j = frameCount;
        this.k = hasSeekTable;
        this.l = durationUs == -1L ? -1L : durationUs;
    }

}
