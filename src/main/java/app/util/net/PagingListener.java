package app.util.net;

/**
 * Retry callback of the retry view that UiUtils.showErrorFragment puts into a list's container.
 */
public interface PagingListener {
    void onRetryClicked();
}
