/*
 * Fills a product tab with title and value rows from a server reply. onViewCreated starts the
 * first load through the subclass's refresh, and the reply comes back through the PagedApiListener
 * methods, which hide the progress that prepareRefresh shows by calling showMessage. The message
 * view doubles as the retry button.
 */
package app.product.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welmenex.filmaa.Firouzeh.R;

import app.base.BaseFragment;
import app.network.ApiRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Product tab showing title/value rows: the reply to action 41, {"data":[{"title","value"}]}.
 * Subclasses send the request in refresh, which runs once the view exists.
 */
public abstract class BaseProductFragment extends BaseFragment implements ApiRequest.PagedApiListener {

    /** Loads the tab's data; force skips cached replies. */
    public abstract void refresh(boolean force);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_product_data, container, false);
        // Tapping forces a reload past the cache; showMessage makes the text clickable only while
        // it is the retry text.
        view.findViewById(R.id.product_data_message).setOnClickListener(v -> refresh(true));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refresh(false);
    }

    /** Shows the progress and hides the message before a request. */
    public void prepareRefresh() {
        View view = getView();
        if (view == null) return;
        view.findViewById(R.id.product_data_progress).setVisibility(View.VISIBLE);
        view.findViewById(R.id.product_data_message).setVisibility(View.GONE);
    }

    @Override
    public void onResponse(int action, JSONObject response) {
        View view = getView();
        // A reply that lands after the view is destroyed, or answers another action than 41, is
        // dropped.
        if (view == null || action != 41) return;
        ViewGroup rows = view.findViewById(R.id.product_data_rows);
        // Rows are rebuilt from scratch so a refresh doesn't append to the previous list.
        rows.removeAllViews();
        JSONArray data = response.optJSONArray("data");
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject item = data.optJSONObject(i);
            if (item == null) continue;
            View row = getLayoutInflater().inflate(R.layout.product_data_row, rows, false);
            ((TextView) row.findViewById(R.id.product_data_title)).setText(item.optString("title"));
            ((TextView) row.findViewById(R.id.product_data_value)).setText(item.optString("value"));
            rows.addView(row);
        }
        // A reply whose data is missing, not an array, or holds no objects leaves no rows and
        // shows the empty text; otherwise 0 hides the message.
        showMessage(rows.getChildCount() == 0 ? R.string.product_data_empty : 0);
    }

    @Override
    public boolean onRetryFromError(int action) {
        showMessage(R.string.list_retry_message);
        // Returning true keeps ApiRequest.deliver from also calling onRequestDone, so the retry
        // text stays.
        return true;
    }

    @Override
    public boolean onRequestDone(int action, boolean networkError) {
        showMessage(networkError ? R.string.list_retry_message : R.string.product_data_empty);
        // Reached only for error replies, since onRetryFromError takes lost connections;
        // networkError is then true just for an "auth" error with authAsFailure set.
        return false;
    }

    /** Hides the progress and shows text (none when 0); the retry text reloads when tapped. */
    public void showMessage(int text) {
        View view = getView();
        if (view == null) return;
        view.findViewById(R.id.product_data_progress).setVisibility(View.GONE);
        TextView message = view.findViewById(R.id.product_data_message);
        message.setVisibility(text == 0 ? View.GONE : View.VISIBLE);
        if (text != 0) message.setText(text);
        message.setClickable(text == R.string.list_retry_message);
    }
}
