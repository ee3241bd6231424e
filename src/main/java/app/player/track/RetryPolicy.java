package app.player.track;

import java.io.IOException;

import k.f.a.b.p1.a0;
import k.f.a.b.p1.w;

/**
 * Retry rules: no limit on attempts, and a delay that depends on the failure type.
 */
public final class RetryPolicy extends w {

    @Override
    public int a(int i) {
        // Integer.MAX_VALUE, so attempts are never capped by count.
        return Integer.MAX_VALUE;
    }

    @Override
    public long b(int dataType, long loadDurationMs, IOException iOException, int retryCount) {
        // Only a0 failures get a fixed 5000 ms delay; all others return -9223372036854775807.
        if (iOException instanceof a0)
            return 5000L;
        else
            return -9223372036854775807L;
    }
}
