/*
 * Keeps time-to-position points in an H_2 that starts with time 0 at firstFramePosition, and
 * forwards lookups to it. b adds a point only when a reports no existing point within 100000 of
 * that time. g returns startOffset, and k returns a value computed once from the bytes between
 * startOffset and the first frame.
 */
package q3;

import F2.N_2;

import X2.H_2;
import X2.M_2;

import java.math.RoundingMode;

final class b_2 implements g_2 {
    private final H_2 c;
    private final long a;
    private final int b;

    public b_2(long durationUs, long firstFramePosition, long startOffset) {
        c = new H_2(new long[]{firstFramePosition}, new long[]{0}, durationUs);
        this.a = startOffset;
        // -2147483647 is kept when durationUs equals -9223372036854775807 or the N_2.T0 result is
        // not in 1..2147483647, so the cast to int cannot overflow.
        int computedBitrate = -2147483647;
        if (durationUs != -9223372036854775807L) {
            long bitrateEstimate = N_2.T0(firstFramePosition - startOffset, 8L, durationUs, RoundingMode.HALF_UP);
            if (bitrateEstimate > 0L && bitrateEstimate <= 2147483647L) {
                computedBitrate = (int)bitrateEstimate;
            }
        }
        b = computedBitrate;
    }

    public boolean a(long timeUs) {
        return c.b(timeUs, 100000L);
    }

    public void b(long timeUs, long position) {
        if(a(timeUs)){
            // don't add a new point that is close to an existing point
            return;
        }
        c.a(timeUs, position);
    }

    void c(long timeUs) {
        c.c(timeUs);
    }

    @Override
    public M_2.a_2 d(long timeUs) {
        return c.d(timeUs);
    }

    @Override
    public long g() {
        return a;
    }

    @Override
    public boolean h() {
        return c.h();
    }

    @Override
    public long i(long position) {
        return c.i(position);
    }

    @Override
    public int k() {
        return b;
    }

    @Override
    public long l() {
        return c.l();
    }
}
