/*
 * Consumes a list of purchases off the caller's thread: each goes through helper.consume in order,
 * the helper's async flag is cleared, and the results are posted through handler to whichever
 * listener is set.
 */
package app.core.common.billing.iab;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Consumes purchases on a worker thread, ends the helper's async operation, then reports the results on
 * the handler's thread to whichever listener is given.
 */
public class ConsumeRunnable implements Runnable {
    public final IabHelper helper;
    public final List<Purchase> purchases;
    public final IabHelper.OnConsumeFinishedListener singleListener;
    public final Handler handler;
    public final IabHelper.OnConsumeMultiFinishedListener multiListener;

    public ConsumeRunnable(IabHelper helper, List<Purchase> purchases, IabHelper.OnConsumeFinishedListener singleListener,
                           Handler handler, IabHelper.OnConsumeMultiFinishedListener multiListener) {
        this.helper = helper;
        this.purchases = purchases;
        this.singleListener = singleListener;
        this.handler = handler;
        this.multiListener = multiListener;
    }

    @Override
    public void run() {
        final List<IabResult> results = new ArrayList<>();
        for (Purchase purchase : purchases)
            results.add(helper.consume(purchase));
        // Cleared even when the helper was disposed, so a later flagStartAsync won't throw.
        helper.flagEndAsync();
        if (helper.disposed)
            return;
        if (singleListener != null)
            handler.post(() -> singleListener.onConsumeFinished(purchases.get(0), results.get(0)));
        if (multiListener != null)
            handler.post(() -> multiListener.onConsumeMultiFinished(purchases, results));
    }
}
