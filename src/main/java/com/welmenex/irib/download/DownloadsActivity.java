/*
 * onCreate only wires the list and its empty view. onResume refreshes the download controller and
 * rebuilds both the downloads field and the adapter rows, so every return to the screen shows
 * current states. Both are filled in the same order, which lets onItemClick use the row position
 * as an index into downloads. A finished download opens the player with the request URI and the
 * image stored with the download.
 */
package com.welmenex.irib.download;

import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.google.android.exoplayer2.offline.Download;
import com.welmenex.filmaa.Firouzeh.R;
import com.welmenex.irib.App;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util.ui.AppHelper;
import app.util.ui.download.DownloadController;
import ir.yrajabi.BetterActivity;

/**
 * Lists the stored downloads with their state. A finished one opens in the player, which plays it
 * from the download cache.
 */
public class DownloadsActivity extends BetterActivity implements AdapterView.OnItemClickListener {
    public List<Download> downloads = new ArrayList<>();
    public ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloads);
        setTitle(R.string.title_downloads);
        listView = findViewById(R.id.downloads_list);
        // The empty view is shown whenever the adapter has no rows.
        listView.setEmptyView(findViewById(R.id.downloads_empty));
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        DownloadController controller = App.getDownloadController();
        controller.refresh();
        // Replaced together with the adapter below, which keeps list positions and downloads
        // indexes aligned.
        downloads = controller.downloadStore.getAll();
        List<Map<String, String>> rows = new ArrayList<>();
        for (Download download : downloads) {
            Map<String, String> row = new HashMap<>();
            row.put("title", getDownloadTitle(download));
            row.put("state", getStateLabel(download));
            rows.add(row);
        }
        // SimpleAdapter copies each row's "title" into text1 and its "state" into text2.
        listView.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"title", "state"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Download download = downloads.get(position);
        // Only a finished download plays; one still in progress just shows its state.
        if (download.state != Download.STATE_COMPLETED) return;
        // The request URI string and the "image" value stored with the download are what the
        // player receives.
        AppHelper.openPlayer(this, null, getDownloadTitle(download), download.request.uri.toString(),
                DownloadController.DownloadStore.readData(download, "image"), "", 0, null, false, false);
    }

    /** The file title kept with the download, or else the last part of its URL. */
    public String getDownloadTitle(Download download) {
        String title = DownloadController.DownloadStore.readData(download, "title");
        // When no title was stored, a URI ending in /videos/ep1.mp4 shows as "ep1.mp4".
        return title.isEmpty() ? download.request.uri.getLastPathSegment() : title;
    }

    public String getStateLabel(Download download) {
        switch (download.state) {
            case Download.STATE_COMPLETED:
                return getString(R.string.download_state_finished);
            case Download.STATE_DOWNLOADING:
                // An active download shows the bytes fetched so far instead of a label.
                return Formatter.formatFileSize(this, download.getBytesDownloaded());
            case Download.STATE_STOPPED:
            // Stopped and failed downloads share one label. Every other state, such as queued,
            // removing or restarting, falls through to the waiting label.
            case Download.STATE_FAILED:
                return getString(R.string.download_state_stopped);
            default:
                return getString(R.string.download_state_waiting);
        }
    }
}
