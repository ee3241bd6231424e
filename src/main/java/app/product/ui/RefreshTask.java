/*
 * On each Timer tick, posts the adapter's refreshTask to its handler, so rows refresh on the
 * handler's thread.
 */
package app.product.ui;

import java.util.TimerTask;

public class RefreshTask extends TimerTask {
    public final ProductFilesAdapter adapter;
    public RefreshTask(ProductFilesAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void run() {
        this.adapter.handler.post(this.adapter.refreshTask);
    }
}
