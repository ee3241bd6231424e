package app.util.ui.download;

import android.content.Intent;
import android.net.Uri;
import android.widget.*;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.offline.*;
import com.welmenex.filmaa.Firouzeh.R;
import com.welmenex.irib.App;
import com.welmenex.irib.AppTestBase;
import com.welmenex.irib.download.DownloadsActivity;
import com.welmenex.irib.market.product.ProductActivity;
import com.welmenex.irib.player.PlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.product.ui.ProductFilesAdapter.ProductFileHolder;
import stubs.server.ServerStandIn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadControllerTest extends AppTestBase {
    RecyclerView rows;

    @Before
    public void openFiles() throws Exception {
        App.downloadController = null;
        signInAli();
        ProductActivity page = Robolectric.buildActivity(ProductActivity.class,
                new Intent(context(), ProductActivity.class).putExtra("productID", 101)).setup().get();
        // The download button is inside product_buttons_layout, which is shown only once the
        // product has loaded.
        waitUntil(() -> page.findViewById(R.id.product_buttons_layout).isShown());
        page.findViewById(R.id.product_download_btn).performClick();
        idle(500);
        rows = ShadowDialog.getLatestDialog().findViewById(R.id.base_list);
    }

    ProductFileHolder row(int i) {
        // Returns null for positions that are not laid out; the cast assumes every row uses
        // ProductFileHolder.
        return (ProductFileHolder) rows.findViewHolderForAdapterPosition(i);
    }

    void waitState(int position, int stateText) {
        waitUntil(() -> context().getString(stateText).equals(row(position).stateView.getText().toString()));
    }

    /** A tap on a file downloads it from the server into the cache; DownloadsActivity lists and plays it. */
    @Test
    public void downloadsFileAndPlaysIt() throws Exception {
        assertEquals(3, rows.getAdapter().getItemCount());
        waitState(0, R.string.download_state_not_found);
        row(0).itemView.performClick();
        waitState(0, R.string.download_state_finished);
        String url = row(0).file.url;
        assertEquals(56 * 144, App.getDownloadController().downloadManager.downloads.get(url).getBytesDownloaded());
        assertTrue(App.getDownloadController().getCache().isCached(url, 0, 56 * 144));
        DownloadsActivity list = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        ListView lv = list.findViewById(R.id.downloads_list);
        assertEquals(1, lv.getAdapter().getCount());
        // ListView children exist only after populateItems lays them out, so getChildAt(0) needs
        // this call first.
        shadowOf(lv).populateItems();
        assertEquals(context().getString(R.string.download_state_finished),
                ((TextView) lv.getChildAt(0).findViewById(android.R.id.text2)).getText().toString());
        shadowOf(lv).performItemClick(0);
        Intent play = shadowOf(list).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(url, play.getStringExtra("streamLink"));
        assertTrue(play.getStringExtra("streamImage").endsWith("/media/p101.png"));
        // With the server down, the player can only read the file from the download cache. The
        // server starts again afterwards so that later tests and the @AfterClass stop find a
        // running instance.
        server.stop();
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, play).setup().get();
        // Track groups appear only after the player has read the media.
        waitUntil(() -> player.playbackController.player.getCurrentTrackGroups().length > 0);
        assertNull(player.playbackController.player.getPlayerError());
        server = ServerStandIn.start(18089);
    }

    /** Pause stops a running download (server down), the idle button resumes it; rows show each state each second. */
    @Test
    public void pauseStopsAndRowsTick() throws Exception {
        // With the server stopped, the download cannot finish and stays in STATE_DOWNLOADING long
        // enough to be paused.
        server.stop();
        row(1).downloadButton.performClick();
        String url = row(1).file.url;
        DownloadController c = App.getDownloadController();
        waitUntil(() -> c.downloadManager.downloads.get(url) != null
                && c.downloadManager.downloads.get(url).state == Download.STATE_DOWNLOADING);
        // A second click on the same button pauses the download. The controller records
        // STOP_REASON_PAUSED as the stop reason.
        row(1).downloadButton.performClick();
        waitState(1, R.string.download_state_stopped);
        assertEquals(DownloadController.STOP_REASON_PAUSED, c.downloadManager.downloads.get(url).stopReason);
        server = ServerStandIn.start(18089);
        row(1).downloadButton.performClick();
        waitState(1, R.string.download_state_finished);
        String other = row(2).file.url;
        DownloadRequest r = new DownloadRequest.Builder(other, Uri.parse(other)).build();
        // Puts a queued download into the map without any click. The row must pick it up on its
        // own periodic refresh.
        c.downloadManager.downloads.put(other, new Download(r, Download.STATE_QUEUED, 0, 0, -1, 0, 0));
        waitState(2, R.string.download_state_waiting);
        DownloadProgress p = new DownloadProgress();
        p.bytesDownloaded = 500_000;
        // Content length 2_000_000 with 500_000 bytes done is expected to read "500 kB of 2.0 MB",
        // in decimal units.
        c.downloadManager.downloads.put(other, new Download(r, Download.STATE_DOWNLOADING, 0, 0, 2_000_000, 0, 0, p));
        waitUntil(() -> row(2).stateView.getText().toString().equals("500 kB of 2.0 MB"));
    }
}
