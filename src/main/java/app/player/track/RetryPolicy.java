/*
 * Load error policy for ExoPlayer that retries HTTP data-source failures every five seconds, with
 * no retry limit.
 */
package app.player.track;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.HttpDataSource;

public final class RetryPolicy extends DefaultLoadErrorHandlingPolicy {

    @Override
    public int getMinimumLoadableRetryCount(int dataType) {
        // With no retry cap, HTTP load failures keep retrying instead of being reported as errors.
        return Integer.MAX_VALUE;
    }

    @Override
    public long getRetryDelayMsFor(LoadErrorInfo loadErrorInfo) {
        // Only HttpDataSourceException failures get a fixed 5000 ms delay; all others return C.TIME_UNSET.
        if (loadErrorInfo.exception instanceof HttpDataSource.HttpDataSourceException)
            return 5000L;
        else
            return C.TIME_UNSET;
    }
}
