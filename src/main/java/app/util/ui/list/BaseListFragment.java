package app.util.ui.list;

import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.welmenex.filmaa.Firouzeh.R;

import app.base.BaseFragment;
import app.util.net.PagingListener;
import app.util.ui.UiUtils;

/**
 * List fragment with pull to refresh: the refresh indicator doubles as the loading indicator.
 */
public abstract class BaseListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    public SwipeRefreshLayout swipeRefreshLayout;

    /** Pulling the SwipeRefreshLayout with this id calls onRefresh. */
    public void setupSwipeRefresh(View root, int swipeRefreshLayoutId) {
        swipeRefreshLayout = root.findViewById(swipeRefreshLayoutId);
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    public void showLoading() {
        if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(true);
    }

    /** Loading is over: stops the indicator. */
    public void notifyDataChanged() {
        if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
    }

    /** Shows the retry view in R.id.list_container; the fragment must be a PagingListener. */
    public void showRetry() {
        notifyDataChanged();
        UiUtils.showErrorFragment(getChildFragmentManager(), (PagingListener) this, R.id.list_container, true);
    }
}
