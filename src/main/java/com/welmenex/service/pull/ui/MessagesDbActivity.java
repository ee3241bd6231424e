/*
 * Lists the signed-in user's messages. onCreate binds an empty list of title and text maps to a
 * two-line list adapter and sends request 26, with this activity as its listener. onResponse fills
 * that same list and then tells the adapter to redraw, so rows appear only after
 * notifyDataSetChanged. When nothing comes back, either path hides the progress view and shows a
 * text in the empty view instead.
 */
package com.welmenex.service.pull.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.welmenex.account.AccountUtils;
import com.welmenex.filmaa.Firouzeh.R;

import ir.yrajabi.BetterActivity;

import java.util.ArrayList;
import java.util.HashMap;

import app.network.ApiRequest;
import app.util.ui.AppHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's messages (action 26): a list of titles with their text.
 */
public class MessagesDbActivity extends BetterActivity implements ApiRequest.PagedApiListener {

    /**
     * Backing list of the adapter; each map holds the keys "title" and "text", which go to text1
     * and text2 of the row layout. It is only added to, never replaced, so the adapter keeps
     * seeing the same list.
     */
    public final ArrayList<HashMap<String, String>> messages = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);
        setTitle(R.string.messages_title);
        ((ListView) findViewById(R.id.messages_list)).setAdapter(new SimpleAdapter(this, messages,
                android.R.layout.simple_list_item_2, new String[]{"title", "text"},
                new int[]{android.R.id.text1, android.R.id.text2}));
        // The listener is this activity, so the reply to action 26 comes back through onResponse
        // below; TAG is the shared tag from BetterActivity.
        new ApiRequest(this, AccountUtils.getUserAndToken(this, new HashMap<>()), 26, this, false)
                .execute(TAG, false, 0);
    }

    @Override
    public void onResponse(int action, JSONObject response) {
        JSONArray list = response.optJSONArray("messages");
        // A reply without a "messages" array leaves list null, so the loop runs zero times and the
        // screen falls through to the empty state below.
        for (int i = 0; list != null && i < list.length(); i++) {
            HashMap<String, String> message = new HashMap<>();
            message.put("title", list.optJSONObject(i).optString("title"));
            message.put("text", list.optJSONObject(i).optString("text"));
            messages.add(message);
        }
        findViewById(R.id.messages_progress).setVisibility(View.GONE);
        ((SimpleAdapter) ((ListView) findViewById(R.id.messages_list)).getAdapter()).notifyDataSetChanged();
        // Only an empty list after the loop shows the empty text; any row at all leaves the empty
        // view hidden.
        if (messages.isEmpty())
            AppHelper.setText(findViewById(R.id.messages_empty), getText(R.string.messages_empty)).setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onRetryFromError(int action) {
        return false;
    }

    @Override
    public boolean onRequestDone(int action, boolean networkError) {
        // Replaces the spinner with the network-null text whatever networkError says, then returns
        // true.
        findViewById(R.id.messages_progress).setVisibility(View.GONE);
        AppHelper.setText(findViewById(R.id.messages_empty), getText(R.string.network_null_response)).setVisibility(View.VISIBLE);
        return true;
    }
}
