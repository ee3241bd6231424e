package app.util.ui.download;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadIndex;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util.ui.market.models.ProductFile;

/**
 * The app's downloads, on ExoPlayer's offline machinery run in-process: files go into one
 * SimpleCache in the app's files dir (the player reads them back from it), a DownloadManager keeps
 * their state in its database, {@link #downloadManager} tracks every download by URL and
 * {@link #downloadStore} reads the stored ones.
 */
public class DownloadController {
    /** A download's stop reason while the user has paused it. */
    public static final int STOP_REASON_PAUSED = 1;

    public final Context context;
    public Tracker downloadManager;
    public DownloadStore downloadStore;
    private ExoDatabaseProvider databaseProvider;
    private Cache cache;

    public DownloadController(Context context) {
        this.context = context.getApplicationContext();
    }

    public synchronized Cache getCache() {
        if (cache == null) {
            databaseProvider = new ExoDatabaseProvider(context);
            // Downloaded media must stay until removed, so nothing is evicted.
            cache = new SimpleCache(new File(context.getFilesDir(), "downloads"), new NoOpCacheEvictor(), databaseProvider);
        }
        return cache;
    }

    /** Creates the cache, the download manager and the tracker once; later calls do nothing. */
    public void ensureInitialized() {
        if (downloadManager != null) return;
        Cache cache = getCache();
        DownloadManager manager = new DownloadManager(context, databaseProvider, cache,
                new DefaultHttpDataSourceFactory(Util.getUserAgent(context, "ExampleClient")), Runnable::run);
        downloadStore = new DownloadStore(manager.getDownloadIndex());
        downloadManager = new Tracker(manager);
        refresh();
    }

    /** Reloads the tracked downloads from the stored ones. */
    public void refresh() {
        ensureInitialized();
        downloadManager.downloads.clear();
        for (Download download : downloadStore.getAll())
            downloadManager.downloads.put(download.request.id, download);
    }

    /** An activity that shows downloads starts the queued ones: the manager starts out paused. */
    public void register(Activity activity) {
        ensureInitialized();
        downloadManager.manager.resumeDownloads();
    }

    /**
     * Queues the file for download under its URL (adding it again resumes a paused one), with the
     * file's title and image kept as the download's data.
     */
    public void startDownload(FragmentManager fragmentManager, ProductFile file, Object extra) {
        ensureInitialized();
        Uri uri = Uri.parse(file.url);
        DownloadRequest request = new DownloadRequest.Builder(file.url, uri)
                .setMimeType(Util.inferContentType(uri) == C.TYPE_HLS ? MimeTypes.APPLICATION_M3U8 : null)
                .setData(DownloadStore.buildData(file.title, file.image))
                .build();
        downloadManager.manager.addDownload(request);
    }

    public void pauseDownload(ProductFile file) {
        ensureInitialized();
        downloadManager.manager.setStopReason(file.url, STOP_REASON_PAUSED);
    }

    /**
     * Keeps {@link #downloads} (URL to its latest Download) up to date from the manager's events.
     */
    public static class Tracker implements DownloadManager.Listener {
        public final DownloadManager manager;
        public final Map<String, Download> downloads = new HashMap<>();

        public Tracker(DownloadManager manager) {
            this.manager = manager;
            manager.addListener(this);
        }

        @Override
        public void onDownloadChanged(DownloadManager downloadManager, Download download, Exception finalException) {
            downloads.put(download.request.id, download);
        }

        @Override
        public void onDownloadRemoved(DownloadManager downloadManager, Download download) {
            downloads.remove(download.request.id);
        }
    }

    /** The stored downloads, read from the manager's download index. */
    public static class DownloadStore {
        public final DownloadIndex index;

        public DownloadStore(DownloadIndex index) {
            this.index = index;
        }

        public List<Download> getAll() {
            ArrayList<Download> downloads = new ArrayList<>();
            try (DownloadCursor cursor = index.getDownloads()) {
                while (cursor.moveToNext()) downloads.add(cursor.getDownload());
            } catch (IOException e) {
                e.printStackTrace();
            }
            return downloads;
        }

        public static byte[] buildData(String title, String image) {
            try {
                return new JSONObject().put("title", title).put("image", image).toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        /** The title or image ("title"/"image") kept in a download's data, or "" when absent. */
        public static String readData(Download download, String key) {
            try {
                return new JSONObject(new String(download.request.data, StandardCharsets.UTF_8)).optString(key);
            } catch (JSONException e) {
                return "";
            }
        }
    }
}
