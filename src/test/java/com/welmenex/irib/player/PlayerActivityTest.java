package com.welmenex.irib.player;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsManifest;
import com.welmenex.filmaa.Firouzeh.R;
import com.welmenex.irib.App;
import com.welmenex.irib.AppTestBase;
import com.welmenex.irib.download.DownloadsActivity;
import com.welmenex.irib.market.product.ProductActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.URL;

import app.util.ui.AppHelper;
import app.util.ui.channels.ChannelListFragment;
import app.util.ui.download.DownloadController;
import app.util.ui.market.models.ProductFile;
import stubs.server.ServerStandIn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest extends AppTestBase {
    /**
     * Port 18089 is the one ServerStandIn is restarted on in the finally blocks.
     */
    static final String MEDIA = "http://127.0.0.1:18089/media/";
    /**
     * Kept so a test can pause, stop and destroy the player activity, which saves the playback
     * position.
     */
    ActivityController<PlayerActivity> ctl;
    PlayerActivity pa;

    @Before
    @After
    public void freshDownloads() {
        App.downloadController = null;
    }

    PlayerActivity play(Intent i) {
        ctl = Robolectric.buildActivity(PlayerActivity.class, i).setup();
        return pa = ctl.get();
    }

    SimpleExoPlayer player() {
        return pa.playbackController.player;
    }

    void waitState(int state) {
        waitUntil(() -> player().getPlaybackState() == state);
    }

    String text(int id) {
        return ((TextView) pa.findViewById(id)).getText().toString();
    }

    int visibility(int id) {
        return pa.findViewById(id).getVisibility();
    }

    static ProductActivity product(int id) {
        ProductActivity a = Robolectric.buildActivity(ProductActivity.class,
                new Intent(context(), ProductActivity.class).putExtra("productID", id)).setup().get();
        // Waits for the name and for the rating layout to be shown, so the watch and teaser
        // buttons act on a loaded product.
        waitUntil(() -> a.product != null && a.product.name != null && a.findViewById(R.id.product_rating_layout).isShown());
        return a;
    }

    static long visits(int id) throws Exception {
        // Reads the counter straight from the server, with no app code involved, so the check does
        // not depend on the client's cache.
        return new JSONObject(new String(new URL("http://127.0.0.1:18089/api?action=2&product=" + id).openStream()
                .readAllBytes())).getJSONObject("product").getLong("visits");
    }

    static void touch(View v, int action, float fraction) {
        // x is a fraction of the view's width, and y is its vertical middle; for a 1000-pixel bar,
        // fraction 0.6 touches at x = 600.
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, v.getWidth() * fraction, v.getHeight() / 2f, 0));
    }

    static String toast() {
        // Reads the text of the app's own toast layout through toast_text, not the platform toast
        // message.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    /** A product's file source plays (progressive), its .srt is merged, its image is the artwork, the view is logged; the end dialog. */
    @Test
    public void productFilePlaysWithSubtitleArtworkAndViewLog() throws Exception {
        signInAli();
        // The counter is read before playing, so the single view log shows up as exactly one more.
        long before = visits(101);
        ProductActivity a = product(101);
        a.findViewById(R.id.product_watch_btn).performClick();
        idle(100);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.base_list)).performItemClick(null, 1, 0);
        play(shadowOf(a).getNextStartedActivity());
        // The wait needs both the ended state and the default artwork, since the product image may
        // arrive after playback ends.
        waitUntil(() -> player().getPlaybackState() == Player.STATE_ENDED && pa.playerView.getDefaultArtwork() != null);
        assertNull(player().getPlayerError());
        assertEquals(2000, player().getDuration());
        // The subtitle is checked in the third renderer's first track group of the mapped track
        // info.
        assertEquals("application/x-subrip", pa.playbackController.trackSelector.getCurrentMappedTrackInfo()
                .getTrackGroups(2).get(0).getFormat(0).sampleMimeType);
        assertEquals(before + 1, visits(101));
        assertEquals("Playback has ended.", text(R.id.player_dialog_message));
        assertEquals("Exit", text(R.id.player_dialog_action_btn));
        assertEquals(View.VISIBLE, visibility(R.id.player_dialog_replay_btn));
        pa.findViewById(R.id.player_dialog_action_btn).performClick();
        // Exit on the end dialog finishes the player with RESULT_CANCELED, unlike Buy on a demo.
        assertTrue(pa.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pa).getResultCode());
    }

    /** HLS + resume, demo: the "N minutes" notice, buying returns RESULT_OK, the position is restored, the end asks to buy. */
    @Test
    public void demoNoticeBuyAndResume() throws Exception {
        // User 13 has not bought product 102, so it plays as a demo, started for result with
        // request code 102.
        signIn("13", "Reza", "09120000003", "tok-reza");
        ProductActivity a = product(102);
        a.findViewById(R.id.product_watch_btn).performClick();
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(102, r.requestCode);
        play(r.intent);
        waitState(Player.STATE_READY);
        assertTrue(player().getCurrentManifest() instanceof HlsManifest);
        // The start notice is the player_demo_start_message string formatted with 1.
        assertEquals(pa.getString(R.string.player_demo_start_message, 1), text(R.id.player_dialog_message));
        assertEquals("Buy", text(R.id.player_dialog_action_btn));
        player().seekTo(3000);
        idle(100);
        // Buy sets RESULT_OK and finishes after a seek to 3000 ms, so the position saved on
        // destroy is at least 3000.
        pa.findViewById(R.id.player_dialog_action_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(pa).getResultCode());
        assertTrue(pa.isFinishing());
        ctl.pause().stop().destroy();
        // The position is saved under the product id as the pref key, here "102".
        long saved = AppHelper.getLongPref(context(), "102");
        assertTrue(saved >= 3000);
        // Replaying the same intent picks up the saved position as productStartTime and begins
        // playback from it, without the notice.
        play(r.intent);
        assertEquals(saved, pa.productStartTime);
        waitState(Player.STATE_READY);
        assertTrue(player().getCurrentPosition() >= saved);
        assertEquals(View.GONE, visibility(R.id.player_dialog_layout));
        // Seeking to 5800 ms lets the demo end quickly and shows the end notice, which again
        // offers Buy.
        player().seekTo(5800);
        waitState(Player.STATE_ENDED);
        assertEquals(pa.getString(R.string.player_demo_end_message), text(R.id.player_dialog_message));
        assertEquals("Buy", text(R.id.player_dialog_action_btn));
        assertEquals(View.VISIBLE, visibility(R.id.player_dialog_replay_btn));
    }

    /** Scrubbing shows the sprite tile once the sprite loaded and seeks on release; the end dialog; replay from 0. */
    @Test
    public void scrubPreviewEndDialogAndReplay() throws Exception {
        signInAli();
        ProductActivity a = product(101);
        a.findViewById(R.id.product_watch_btn).performClick();
        idle(100);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.base_list)).performItemClick(null, 0, 0);
        play(shadowOf(a).getNextStartedActivity());
        waitState(Player.STATE_READY);
        // Preview is off at ready and turns on only once the sprite has loaded.
        assertFalse(pa.previewTimeBar.isPreviewEnabled());
        waitUntil(pa.previewTimeBar::isPreviewEnabled);
        touch(pa.previewTimeBar, MotionEvent.ACTION_DOWN, 0.1f);
        touch(pa.previewTimeBar, MotionEvent.ACTION_MOVE, 0.6f);
        assertTrue(pa.previewTimeBar.isShowingPreview());
        // The preview tile is a bitmap 64 pixels wide.
        assertEquals(64, ((BitmapDrawable) ((ImageView) pa.findViewById(R.id.imageView)).getDrawable()).getBitmap().getWidth());
        int position = pa.previewTimeBar.getProgress();
        assertTrue(position > 3000);
        touch(pa.previewTimeBar, MotionEvent.ACTION_UP, 0.6f);
        // Releasing seeks to the previewed progress, within a 200 ms tolerance.
        assertTrue(Math.abs(player().getCurrentPosition() - position) < 200);
        waitState(Player.STATE_ENDED);
        assertEquals(View.VISIBLE, visibility(R.id.player_dialog_layout));
        assertEquals(View.VISIBLE, visibility(R.id.player_dialog_replay_btn));
        pa.findViewById(R.id.player_dialog_replay_btn).performClick();
        assertEquals(View.GONE, visibility(R.id.player_dialog_layout));
        // Replay hides the dialog and restarts from 0 with playback on.
        assertTrue(player().getCurrentPosition() < 100 && player().getPlayWhenReady());
    }

    /** Controls on a channel: video size label/mode, play/pause, fit/zoom, speed, the track selector, taps, exit. */
    @Test
    public void channelControlsAndQualitySelector() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ChannelListFragment f = new ChannelListFragment();
        Bundle args = new Bundle();
        // chType 0 selects the channel list the test taps; the fragment is committed now so its
        // list can fill.
        args.putInt("chType", 0);
        f.setArguments(args);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        waitUntil(() -> f.list.getChildCount() > 0);
        f.list.getChildAt(0).performClick();
        play(shadowOf(host).getNextStartedActivity());
        // The quality button and selector are checked only after the track selector has mapped
        // tracks.
        waitUntil(() -> pa.playbackController.trackSelector.getCurrentMappedTrackInfo() != null);
        assertEquals(View.VISIBLE, pa.qualityButton.getVisibility());
        // A 1280x720 size gives the label "720p" and resize mode 0, which is ExoPlayer's fit mode.
        pa.playbackController.onVideoSizeChanged(1280, 720, 0, 1f);
        assertEquals("720p", pa.qualityButton.getText().toString());
        assertEquals(0, pa.playerView.getResizeMode());
        pa.playbackController.onVideoSizeChanged(640, 480, 0, 1f);
        // A 640x480 size switches the activity's mode to zoom; the toggle below then moves to fit
        // (0) and back to zoom (4).
        assertEquals(PlayerActivity.VideoResizeMode.VIDEO_RESIZE_MODE_ZOOM, pa.resizeMode);
        pa.findViewById(R.id.exo_size_toggle).performClick();
        assertEquals(0, pa.playerView.getResizeMode());
        assertEquals("Fit to screen", toast());
        pa.findViewById(R.id.exo_size_toggle).performClick();
        assertEquals(4, pa.playerView.getResizeMode());
        assertEquals("Zoom to fill", toast());

        // Playback starts playing, so the drawable shows pause (isPlay false); a click pauses and
        // starts the icon animation.
        assertFalse(pa.playPauseView.drawable.isPlay);
        pa.playPauseView.performClick();
        assertFalse(player().getPlayWhenReady());
        assertTrue(pa.playPauseView.drawable.isPlay && pa.playPauseView.animatorSet.isRunning());
        pa.playPauseView.performClick();
        assertTrue(player().getPlayWhenReady());
        assertFalse(pa.playPauseView.drawable.isPlay);

        // Speed clicks cycle 1 → 2 → 4 → 0.25 → 0.5 → 1, each with its own toast.
        String[] toasts = {"Fast 2x", "Fast 4x", "Slow 0.25x", "Slow 0.5x", "Normal speed"};
        float[] speeds = {2f, 4f, 0.25f, 0.5f, 1f};
        for (int i = 0; i < 5; i++) {
            pa.findViewById(R.id.exo_speed_toggle).performClick();
            assertEquals(speeds[i], player().getPlaybackParameters().speed, 0);
            assertEquals(toasts[i], toast());
        }

        pa.qualityButton.performClick();
        assertEquals(View.VISIBLE, pa.qualityFrame.getVisibility());
        ViewGroup rows = pa.findViewById(R.id.player_quality_selector_view);
        // Row 0 is checked at first and is not a track; rows 1 and 2 are 360p and 720p, so row 2
        // maps to track index 1.
        assertEquals(3, rows.getChildCount());
        assertTrue(((CheckedTextView) rows.getChildAt(0)).isChecked());
        assertTrue(((TextView) rows.getChildAt(1)).getText().toString().startsWith("360p"));
        assertTrue(((TextView) rows.getChildAt(2)).getText().toString().startsWith("720p"));
        rows.getChildAt(2).performClick();
        TrackGroupArray groups = pa.playbackController.trackSelector.getCurrentMappedTrackInfo().getTrackGroups(0);
        // Clicking row 2 sets an override on renderer 0 that selects track 1 of its group, and row
        // 2 becomes the checked one.
        assertEquals(1, pa.playbackController.trackSelector.getParameters().getSelectionOverride(0, groups).tracks[0]);
        assertTrue(((CheckedTextView) rows.getChildAt(2)).isChecked());

        // With the quality frame open, a tap on the player closes the frame; with the controller
        // shown, a tap hides the controller.
        pa.playerView.performClick();
        assertEquals(View.GONE, pa.qualityFrame.getVisibility());
        pa.playerView.showController();
        pa.playerView.performClick();
        assertFalse(pa.playerView.isControllerVisible());
        pa.findViewById(R.id.player_exit_btn).performClick();
        assertTrue(pa.isFinishing());
    }

    /** A finished download plays from the download cache, even with the server down. */
    @Test
    public void finishedDownloadPlaysFromCache() throws Exception {
        ActivityController<DownloadsActivity> list = Robolectric.buildActivity(DownloadsActivity.class).setup();
        DownloadController c = App.getDownloadController();
        ProductFile file = new ProductFile();
        file.url = MEDIA + "p101_f1.wav";
        file.title = "Morning Light";
        // The download starts with only a ProductFile carrying url and title.
        c.startDownload(null, file, null);
        // Registering the activity lets the download list be filled from the controller.
        c.register(list.get());
        // Downloads are keyed by file URL, and the wait ends only at STATE_COMPLETED, so
        // everything is cached before the server stops.
        waitUntil(() -> c.downloadManager.downloads.get(file.url) != null
                && c.downloadManager.downloads.get(file.url).state == Download.STATE_COMPLETED);
        server.stop();
        try {
            // Pausing and resuming refreshes the list; item 0 is the finished download, and it
            // plays to the end with no server.
            list.pause().resume();
            ((ListView) list.get().findViewById(R.id.downloads_list)).performItemClick(null, 0, 0);
            play(shadowOf(list.get()).getNextStartedActivity());
            waitState(Player.STATE_ENDED);
            assertNull(player().getPlayerError());
        } finally {
            server = ServerStandIn.start(18089);
        }
    }

    /** The info tab's teaser plays without a view log; a behind-live-window error releases the player and re-prepares, other errors do not. */
    @Test
    public void teaserPlaysAndBehindLiveWindowReprepares() throws Exception {
        long before = visits(101);
        ProductActivity a = product(101);
        // "android:switcher:<pager id>:0" is the tag FragmentPagerAdapter gives the page at
        // position 0, here the info tab.
        a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":0").requireView()
                .findViewById(R.id.product_teaser_btn).performClick();
        play(shadowOf(a).getNextStartedActivity());
        waitState(Player.STATE_ENDED);
        // The counter did not change, so teaser playback sends no view log.
        assertEquals(before, visits(101));
        SimpleExoPlayer first = player();
        // A source error from a plain IOException keeps the same player.
        pa.playbackController.onPlayerError(ExoPlaybackException.createForSource(new IOException("other")));
        assertSame(first, player());
        // A BehindLiveWindowException releases the first player, leaving it idle; a new player is
        // attached to the view and plays to the end.
        pa.playbackController.onPlayerError(ExoPlaybackException.createForSource(new BehindLiveWindowException()));
        assertEquals(Player.STATE_IDLE, first.getPlaybackState());
        assertNotSame(first, player());
        assertSame(player(), pa.playerView.getPlayer());
        waitState(Player.STATE_ENDED);
        assertNull(player().getPlayerError());
    }
}
