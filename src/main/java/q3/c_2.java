/*
 * Maps between times and byte positions by linear interpolation over two parallel arrays built
 * from an index. Entry 0 is time 0 at the first frame offset, and each later entry adds a
 * per-chunk byte step and time step. d clamps the time to 0..c, interpolates a position and wraps
 * it in an M_2.a_2. i runs the same interpolation the other way, from a position to a time. N_2.d1
 * and N_2.H0 are applied around each lookup.
 */
package q3;

import F2.N_2;

import X2.M_2;

import android.util.Pair;

import l3.l_2;

final class c_2 implements g_2 {

    private final long[] a;
    private final long[] b;
    private final long c;

    private c_2(long[] positions, long[] times, long durationUs) {
        this.a = positions;
        this.b = times;
        // Without a known duration, the time of the last entry is used.
        this.c = durationUs == -9223372036854775807L
                ? N_2.H0(times[times.length - 1])
                : durationUs;
    }

    /**
     * The chunk count comes from B, so C must have at least as many entries. Example: one chunk
     * with first offset 100, z 10, B[0] 50, A 5 and C[0] 20 gives positions {100, 160} and times
     * {0, 25}.
     */
    public static c_2 a(long firstFrameOffset, l_2 indexInfo, long durationUs) {
        int chunks = indexInfo.B.length;
        int points = 1 + chunks;
        long[] positions = new long[points];
        long[] times = new long[points];
        positions[0] = firstFrameOffset;
        times[0] = 0;
        for (int i = 1; i <= chunks; i++) {
            firstFrameOffset += indexInfo.z + indexInfo.B[i - 1];
            times[i] = times[i - 1] + (indexInfo.A + indexInfo.C[i - 1]);
            positions[i] = firstFrameOffset;
        }
        return new c_2(positions, times, durationUs);
    }

    /**
     * Uses N_2.h to pick the starting entry, then interpolates toward the next entry. With times
     * {0, 25} and positions {100, 160}, a query of 10 gives 10 / 25 = 0.4 of 60 = 24, plus 100 =
     * 124. Equal neighbouring times give a proportion of 0, and the last entry returns its own
     * time instead of the query.
     */
    private static Pair<Long, Long> b(
            long timeUs, long[] timesUs, long[] positions) {
        int index = N_2.h(timesUs, timeUs, true, true);
        long fromTime = timesUs[index];
        long fromPosition = positions[index];

        int nextIndex = index + 1;
        if (nextIndex == timesUs.length) {
            // From position is the last one, so interpolate position is equal to from position.
            return Pair.create(fromTime, fromPosition);
        }

        long toTime = timesUs[nextIndex];
        long toPosition = positions[nextIndex];
        double timeProportion =
                (toTime == fromTime) ? 0.0 : ((double) timeUs - fromTime) / (toTime - fromTime);
        long position=(long) (timeProportion * (toPosition - fromPosition)) + fromPosition;
        return Pair.create(/* first= */ timeUs, /* second= */ position);
    }

    @Override
    public M_2.a_2 d(long timeUs) {
        // Clamped to 0..c before lookup, so a time past the end maps to the final position.
        timeUs = N_2.q(timeUs, 0L, c);
        Pair<Long, Long> timeToPosition = b(N_2.d1(timeUs), b, a);
        X2.N_2 result = new X2.N_2(N_2.H0(timeToPosition.first), timeToPosition.second);
        return new M_2.a_2(result);
    }

    @Override
    public long g() {
        return -1L;
    }

    @Override
    public boolean h() {
        return true;
    }

    @Override
    public long i(long position) {
        // Interpolates from byte positions to times
        return N_2.H0(b(position, a, b).second);
    }

    @Override
    public int k() {
        // Same value b_2 keeps when it has no estimate.
        return -2147483647;
    }

    @Override
    public long l() {
        return c;
    }
}
