package app.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.welmenex.filmaa.Firouzeh.R;
import com.welmenex.irib.App;
import com.welmenex.irib.player.PlayerActivity;

import io.github.inflationx.calligraphy3.TypefaceUtils;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import app.util.ui.AppHelper;
import app.download.DownloadController;
import app.player.track.RetryPolicy;
import k.c.a.t.e;
import k.f.a.b.a0;
import k.f.a.b.b0;
import k.f.a.b.e1.l_2;
import k.f.a.b.j1.q;
import k.f.a.b.l1.d0;
import k.f.a.b.l1.f0;
import k.f.a.b.l1.m0;
import k.f.a.b.n0;
import k.f.a.b.o0;
import k.f.a.b.p0;
import k.f.a.b.p1.l0.d;
import k.f.a.b.p1.m_2;
import k.f.a.b.p1.v;
import k.f.a.b.p1.w;
import k.f.a.b.p1.y;
import k.f.a.b.q0;
import k.f.a.b.q1.h0;
import k.f.a.b.r1.r;
import k.f.a.b.t;
import k.f.a.b.w0;
import k.f.a.b.x0;
import shared.config.AppConfig;

/**
 * Every callback that touches host casts it to PlayerActivity, so host must be a PlayerActivity or
 * those callbacks throw ClassCastException.
 */
public final class PlayerController implements p0.b, o0, r, k.e.e.a.g {
    public Context context;
    public w0 player;
    public PlayerView playerView;
    public ImageView previewView;
    public DefaultTrackSelector trackSelector;
    /**
     * With offline true, the result is built around the cache from the download controller, and
     * the factory from the false branch is passed in as its second argument.
     */
    public final m_2.a createDataSourceFactory(boolean offline) {
        if (offline) {
            k.f.a.b.p1.l0.b cache = App.getDownloadController().getCache();
            // reads from the download cache, writing in 5 MB pieces
            return new k.f.a.b.p1.l0.f(
                    cache,
                    createDataSourceFactory(false),
                    new y.a(),
                    new d(cache, 5 * 1024 * 1024),
                    0,
                    null,
                    null
            );
        }
        return new v(h0.O(context, "ExampleClient"), null, 8000, 8000, true);
    }
    public k.f.a.b.f1.a.b adsLoader;
    public AdEvent.AdEventListener adEventListener;
    public long resumePosition = 0L;
    public PlayerHost host;
    public PlaybackRequest request;
    public interface PlayerHost {

    }

    public PlayerController(Context context, PlayerView playerView, ImageView previewView, PlayerHost host, AdEvent.AdEventListener adEventListener) {
        this.context = context;
        this.playerView = playerView;
        this.adEventListener = adEventListener;
        this.host = host;
        this.previewView = previewView;
    }
    /**
     * Builds a new player, source chain and optional ads loader for the request. p() calls this
     * again with the stored request.
     */
    public void preparePlayback(PlaybackRequest request) {
        this.request = request;
        trackSelector = new DefaultTrackSelector(context, new k.f.a.b.n1.a.d());
        a0 renderersFactory = new a0(context);
        DefaultTrackSelector.Parameters parameters = DefaultTrackSelector.Parameters.f(context);
        // default parameters reference, not used further
        new AtomicReference<>(parameters);
        k.f.a.b.y loadControl = new k.f.a.b.y();
        k.f.a.b.p1.r bandwidthMeter = k.f.a.b.p1.r.k(context);
        Looper looper = h0.C();
        k.f.a.b.a1.a analyticsCollector = new k.f.a.b.a1.a(k.f.a.b.q1.h_2.a);
        i.u.y.z(true);
        i.u.y.z(true);
        player = new w0(context, renderersFactory, trackSelector, loadControl, bandwidthMeter, analyticsCollector,
                k.f.a.b.q1.h_2.a, looper);
        player.U();
        player.c.h.addIfAbsent(new t.a(this));
        player.f.add(this);
        // Without a view, the player and ads are released and context is cleared before any source
        // is set. loadPreview later returns early because context is null.
        if (playerView == null) {
            context = null;
            if (player != null) {
                player.M();
                player = null;
            }
            releaseAds();
            return;
        }
        playerView.setPlayer(player);
        playerView.setPlaybackPreparer(this);
        playerView.setShowBuffering(1);

        Uri uri = Uri.parse(request.url);
        DownloadController downloadController = App.getDownloadController();
        downloadController.initialize();
        k.f.a.b.j1.m_2 download = downloadController.downloadManager.downloads.get(request.url);
        // A download entry keyed by the request URL switches to the cache-backed factory, unless
        // its b equals 4.
        boolean shouldDownload = download != null && download.b != 4;

        m_2.a dataSourceFactory = createDataSourceFactory(shouldDownload);
        k.f.a.b.l1.y playerSource;
        if (shouldDownload) {
            // Cached HLS is rebuilt from the download's stored data (download.a), not from the
            // URL.
            playerSource = request.isHls() ?
                    q.a(download.a, dataSourceFactory) :
                    buildMediaSource(dataSourceFactory, uri);
        } else if (request.isHls()) {
            HlsMediaSource.Factory factory = new HlsMediaSource.Factory(dataSourceFactory);
            // Each field write on the factory is preceded by the z check on !k_3. Keep that
            // pairing for any new setting.
            i.u.y.z(!factory.k_3);
            factory.i_3 = true;
            RetryPolicy retryPolicy = new RetryPolicy();
            i.u.y.z(!factory.k_3);
            factory.h = retryPolicy;
            playerSource = factory.c(uri);
        } else {
            playerSource = buildMediaSource(dataSourceFactory, uri);
        }

        d0 mergedSource = null;
        // Subtitles are merged only when isValidMobile accepts subtitleUrl. Otherwise mergedSource
        // stays null and playerSource plays alone.
        if (AppHelper.isValidMobile(request.subtitleUrl)) {
            Typeface font = TypefaceUtils.load(context.getAssets(), context.getString(R.string.font_default_file));
            // argb(128, 0, 0, 0) is black at about half opacity (128 of 255).
            k.f.a.b.m1.a newStyle = new k.f.a.b.m1.a(Color.WHITE, Color.argb(128, 0,0,0), 0, 0, Color.BLACK, font);
            playerView.getSubtitleView().setStyle(newStyle);
            playerView.getSubtitleView().setFractionalTextSize(0.08f);
            // The sidecar track is declared as SubRip, so subtitleUrl must point to SRT text.
            Format textFormat = Format.B(null, "application/x-subrip",
                    null, -1, -1, null, null, 0L);
            w loadErrorHandlingPolicy = new w();
            mergedSource = new d0(
                    playerSource,
                    new m0(Uri.parse(request.subtitleUrl), dataSourceFactory, textFormat, -9223372036854775807L, loadErrorHandlingPolicy, false, null, null)
            );
        }
        if (request.adsEnabled) {
            boolean configEnabled = AppConfig.enabled;
            ImaSdkSettings imaSettings = ImaSdkFactory.getInstance().createImaSdkSettings();
            imaSettings.setLanguage("fa");
            // With ads enabled, both context and adEventListener must be non-null, or this throws
            // before any source is set.
            if (context == null) {
                throw new NullPointerException();
            }
            k.f.a.b.f1.a.b.d imaFactory = new k.f.a.b.f1.a.b.d(null);
            i.u.y.j(true);
            if (adEventListener == null) {
                throw new NullPointerException();
            }
            Uri adTagUri = Uri.parse("http://vast.example/vast/vast-v1.php?client=ExampleClient");
            k.f.a.b.f1.a.b loader = new k.f.a.b.f1.a.b(context, adTagUri, imaSettings, null, 10000L, 5000, -1, -1,
                    true, true, null, adEventListener, imaFactory, null);
            adsLoader = loader;
            // the ads loader must be given the player on the main thread
            i.u.y.z(Looper.myLooper() == Looper.getMainLooper());
            // The player, when present, must also run on the main looper.
            i.u.y.z(player == null || player.A() == Looper.getMainLooper());
            loader.u = player;
            loader.t = true;
            // The ads source wraps the subtitle-merged source when there is one, so subtitles
            // survive ad playback.
            k.f.a.b.l1.o0.g adsMediaSource = new k.f.a.b.l1.o0.g((mergedSource == null) ? playerSource : mergedSource,
                    dataSourceFactory, adsLoader, playerView);
            player.L(adsMediaSource);
        } else {
            player.L((mergedSource == null) ? playerSource : mergedSource);
        }

        if (request.resumeEnabled) {
            // A saved resumePosition takes precedence. For example, 0 or below falls back to
            // request.startPosition, while 42000 seeks to 42000.
            player.i(player.E(), (resumePosition <= 0) ? request.startPosition : resumePosition);
        }

        player.d(request.playWhenReady);
        // Artwork is requested only when the player's r is null and an artwork URL is given.
        if (player.r == null && request.artworkUrl != null) {
            k.c.a.h_2 builder = k.c.a.b.e(context).m();
            builder.F = request.artworkUrl;
            builder.I = true;
            builder.w(new ArtworkListener(this));
            k.c.a.r.d target = new k.c.a.r.d(Integer.MIN_VALUE, Integer.MIN_VALUE);
            builder.u(target, target, builder, e.b);
        }
    }
    /**
     * Does nothing when no ads loader was created, for example when ads were disabled.
     */
    public final void releaseAds() {
        if (adsLoader != null) {
            adsLoader.v_2 = null;
            adsLoader.j();
            adsLoader.q.removeAdsLoadedListener(adsLoader.n);
            adsLoader.q.removeAdErrorListener(adsLoader.n);
            adsLoader.J = false;
            adsLoader.K = 0;
            adsLoader.L = null;
            adsLoader.D();
            adsLoader.M = null;
            adsLoader.F = null;
            adsLoader.I = k.f.a.b.l1.o0.e.f;
            adsLoader.E = true;
            adsLoader.F();
        }
    }

    @Override
    public void c() {

    }

    @Override
    public void g(boolean enabled) {

    }

    @Override
    public void B(TrackGroupArray trackGroups, k.f.a.b.n1.g trackSelections) {
        PlayerActivity activity = (PlayerActivity) host;
        activity.onTracksChanged();
    }

    @Override
    public void E(boolean isLoading) {

    }

    @Override
    public void f(boolean playWhenReady, int playbackState) {
        // The pause icon is shown whenever playback is not requested, whatever the state.
        if (!playWhenReady) {
            ((PlayerActivity)host).updatePlayPauseIcon(true);
            return;
        }

        // 1 = idle, 2 = buffering, 3 = ready, 4 = ended
        switch (playbackState) {
            case 1:
            case 2:
                ((PlayerActivity)host).updatePlayPauseIcon(false);
                break;
            case 3:
                // The demo notice appears only at position 0, so it is not repeated after seeking
                // or resuming.
                if (player.getCurrentPosition() == 0) {
                    PlayerActivity activity = (PlayerActivity)host;
                    if (activity.isDemo) {
                        w0 activePlayer = activity.playbackController.player;
                        if (!(activePlayer != null && activePlayer.f())) {
                            // The cast applies to a() before the division, and the result is
                            // floored and shown as at least 1. For example, 150000 gives 2 and
                            // 30000 shows 1.
                            int minutes = (int) activity.playbackController.player.a() / 60000;
                            activity.showDialog(activity.getString(R.string.player_demo_start_message, minutes >= 1 ? minutes : 1),
                                    R.string.player_dialog_buy_btn, false);
                        }
                    }
                }
                ((PlayerActivity)host).updatePlayPauseIcon(false);
                break;
            case 4: {
                // Playback end opens a dialog in both cases. Only demo playback offers the buy
                // button.
                PlayerActivity activity = (PlayerActivity)host;
                if (activity.isDemo)
                    activity.showDialog(activity.getString(R.string.player_demo_end_message),
                        R.string.player_dialog_buy_btn, true);
                else activity.showDialog(activity.getString(R.string.player_playback_end_message),
                        R.string.player_dialog_exit_btn, true);
                ((PlayerActivity)host).updatePlayPauseIcon(true);
                break;
            }
        }
    }

    @Override
    public void e(int repeatMode) {
        q0.d(this, repeatMode);
    }

    @Override
    public void L(boolean shuffleModeEnabled) {
        q0.a(this, shuffleModeEnabled);
    }

    @Override
    public void G(n0 playbackParameters) {

    }

    @Override
    public void p(b0 error) {
        // The position is saved before any retry, so the rebuilt player can resume there when
        // resumeEnabled is set.
        resumePosition = player.g();
        boolean behindLiveWindow = false;
        // The cause chain is inspected only when error.a is 0, and the cause is then treated as an
        // IOException.
        if (error.a == 0) {
            i.u.y.z(error.a == 0);
            Throwable cause = error.e;
            i.u.y.x(cause);
            // look for a k.f.a.b.l1.n_2 anywhere in the cause chain
            for (Throwable throwable = (IOException) cause; throwable != null; throwable = throwable.getCause()) {
                if (throwable instanceof k.f.a.b.l1.n_2) {
                    behindLiveWindow = true;
                    break;
                }
            }
        }
        if (behindLiveWindow) {
            // Only an n_2 found in the chain triggers a rebuild. Other errors leave the player as
            // it is.
            preparePlayback(request);
        }
    }

    @Override
    public void b() {
        k.f.a.b.r1.q.a(this);
    }

    @Override
    public void F(int width, int height) {
        k.f.a.b.r1.q.b(this, width, height);
    }

    @Override
    public void a(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        PlayerActivity activity = (PlayerActivity)host;
        // The label is formatted with the height in pixels, so a 1280x720 stream shows 720.
        String quality = String.format(activity.getString(R.string.player_quality_label), height);
        activity.qualityButton.setText(quality);
        activity.updateResizeMode(width, height, true);
    }

    @Override
    public void t(x0 timeline, int reason) {
        q0.j(this, timeline, reason);
    }

    @Override
    public void o(int reason) {

    }

    @Override
    public void h(int repeatMode) {

    }

    @Override
    public void n(x0 timeline, Object manifest, int reason) {
        (new Handler()).postDelayed(() -> loadPreview(request.previewUrl()), 1000);
    }

    public Bitmap previewBitmap;

    public final void loadPreview(String previewUrl) {
        // Returns early once preparePlayback has cleared context because the view was null.
        if (context == null) return;
        k.c.a.i_2 requestManager = k.c.a.b.e(context);
        if (requestManager == null) {
            throw new NullPointerException();
        }
        k.c.a.h_2 builder = new k.c.a.h_2(requestManager.a_5, requestManager, Bitmap.class, requestManager.b)
                .a(k.c.a.i_2.l);
        builder.F = previewUrl;
        builder.I = true;
        builder.w(new k.c.a.r.e() {
                    @Override
                    public boolean m(k.c.a.n.v.r exception, Object model, k.c.a.r.i.h_2 target, boolean isFirstResource){
                        return false;
                    }

                    @Override
                    public boolean f(Object resource, Object model, k.c.a.r.i.h_2 target, k.c.a.n.a dataSource, boolean isFirstResource){
                        Bitmap bitmap = (Bitmap) resource;
                        try {
                            // A copy is kept in previewBitmap. The time bar preview is enabled
                            // only when the copy succeeds.
                            previewBitmap = Bitmap.createBitmap(bitmap);
                        } catch (Exception x) {
                            x.printStackTrace();
                            return false;
                        }
                        ((PlayerActivity)host).previewTimeBar.setPreviewEnabled(true);
                        return true;
                    }
                });
        k.c.a.r.d target = new k.c.a.r.d(Integer.MIN_VALUE, Integer.MIN_VALUE);
        builder.u(target, target, builder, e.b);
    }

    /**
     * Used for every non-HLS source, online or cached. Each call gets its own RetryPolicy.
     */
    public final k.f.a.b.l1.y buildMediaSource(m_2.a dataSourceFactory, Uri uri) {
        i.u.y.z(true);
        return new f0(
                uri,
                dataSourceFactory,
                new k.f.a.b.g1.f(),
                l_2.a,
                new RetryPolicy(),
                null,
                1024 * 1024,
                null
        );
    }
}
