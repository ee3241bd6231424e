/*
 * Builds and drives one ExoPlayer session per PlaybackRequest. preparePlayback picks a network or
 * download-cache data source, builds an HLS or progressive source, can merge a SubRip subtitle
 * track and wrap everything in an IMA ads source, then prepares, seeks and starts. Player
 * callbacks reach the hosting PlayerActivity by casting host, so host must be a PlayerActivity or
 * they throw ClassCastException. A BehindLiveWindowException rebuilds the session from the stored
 * request and position. Timeline changes schedule a thumbnail sprite load, and scrub positions
 * then crop one frame of it into previewView.
 */
package app.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.widget.ImageView;

import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.rubensousa.previewseekbar.PreviewLoader;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.CaptionStyleCompat;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.welmenex.filmaa.Firouzeh.R;
import com.welmenex.irib.App;
import com.welmenex.irib.player.PlayerActivity;

import io.github.inflationx.calligraphy3.TypefaceUtils;

import java.io.IOException;

import app.util.ui.AppHelper;
import app.util.ui.download.DownloadController;
import app.player.track.RetryPolicy;
import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.upstream.cache.CacheDataSinkFactory;
import com.google.android.exoplayer2.upstream.cache.CacheDataSink;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import core.config.AppConfig;

/**
 * Registered as event and video listener on each player built by preparePlayback, and as the
 * PlayerView's PlaybackPreparer; its PreviewLoader method receives scrub positions.
 */
public final class PlayerController implements Player.EventListener, PlaybackPreparer, VideoListener, PreviewLoader {
    public Context context;
    public SimpleExoPlayer player;
    public PlayerView playerView;
    public ImageView previewView;
    public DefaultTrackSelector trackSelector;
    /**
     * With offline true, the factory reads the download cache first, and its upstream is the plain
     * HTTP factory from the recursive false call, so data missing from the cache is fetched over
     * the network and written back through the sink. With false, only the HTTP factory is
     * returned.
     */
    public final DataSource.Factory createDataSourceFactory(boolean offline) {
        if (offline) {
            Cache cache = App.getDownloadController().getCache();
            // reads from the download cache, writing in 5 MB pieces
            return new CacheDataSourceFactory(
                    cache,
                    createDataSourceFactory(false),
                    new FileDataSource.Factory(),
                    new CacheDataSinkFactory(cache, CacheDataSink.DEFAULT_FRAGMENT_SIZE),
                    0,
                    null,
                    null
            );
        }
        // The null argument means no transfer listener, and the final true allows redirects that
        // switch between HTTP and HTTPS.
        return new DefaultHttpDataSourceFactory(Util.getUserAgent(context, "ExampleClient"), null,
                DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS, DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS, true);
    }
    public ImaAdsLoader adsLoader;
    public AdEvent.AdEventListener adEventListener;
    /**
     * Set by onPlayerError from the failing player's position. A value of 0 or less makes the
     * resume seek in preparePlayback use request.startPosition instead.
     */
    public long resumePosition = 0L;
    public PlayerHost host;
    public PlaybackRequest request;
    /**
     * Declares no members; every callback that needs the host casts it to PlayerActivity.
     */
    public interface PlayerHost {

    }

    /**
     * Only stores collaborators; no player exists until preparePlayback runs, so player and
     * request stay null until then.
     */
    public PlayerController(Context context, PlayerView playerView, ImageView previewView, PlayerHost host, AdEvent.AdEventListener adEventListener) {
        this.context = context;
        this.playerView = playerView;
        this.adEventListener = adEventListener;
        this.host = host;
        this.previewView = previewView;
    }
    /**
     * Builds a new player, source chain and optional ads loader for the request. onPlayerError calls this
     * again with the stored request.
     */
    public void preparePlayback(PlaybackRequest request) {
        this.request = request;
        // Each call builds a fresh track selector and player and registers this controller on it.
        // The previous player is not released here, which is why onPlayerError releases it before
        // calling back in.
        trackSelector = new DefaultTrackSelector(context, new AdaptiveTrackSelection.Factory());
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context);
        player = new SimpleExoPlayer.Builder(context, renderersFactory).setTrackSelector(trackSelector).build();
        player.addListener(this);
        player.addVideoListener(this);
        // Without a view, the player just built is released, context is cleared (which later makes
        // loadPreview return early), the ads loader is released and nothing is prepared.
        if (playerView == null) {
            context = null;
            if (player != null) {
                player.release();
                player = null;
            }
            releaseAds();
            return;
        }
        playerView.setPlayer(player);
        playerView.setPlaybackPreparer(this);
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);

        Uri uri = Uri.parse(request.url);
        DownloadController downloadController = App.getDownloadController();
        // Initialisation runs before downloadManager.downloads is read, because the lookup below
        // depends on it.
        downloadController.ensureInitialized();
        Download download = downloadController.downloadManager.downloads.get(request.url);
        // A download entry keyed by the request URL switches to the cache-backed factory, unless
        // its state is STATE_FAILED.
        boolean useDownloadCache = download != null && download.state != Download.STATE_FAILED;

        // For example, a completed download gives a cache-first factory, while no entry or a
        // failed one gives the plain HTTP factory.
        DataSource.Factory dataSourceFactory = createDataSourceFactory(useDownloadCache);
        MediaSource playerSource;
        if (useDownloadCache) {
            // Cached HLS is rebuilt from the download's stored request (download.request), not from
            // the URL.
            playerSource = request.isHls() ?
                    DownloadHelper.createMediaSource(download.request, dataSourceFactory) :
                    buildMediaSource(dataSourceFactory, uri);
        } else if (request.isHls()) {
            HlsMediaSource.Factory factory = new HlsMediaSource.Factory(dataSourceFactory);
            // Chunkless preparation lets the HLS source prepare from playlist information without
            // first downloading media chunks.
            factory.setAllowChunklessPreparation(true);
            RetryPolicy retryPolicy = new RetryPolicy();
            // RetryPolicy decides how playlist and segment load errors are retried, the same
            // policy the progressive path uses.
            factory.setLoadErrorHandlingPolicy(retryPolicy);
            playerSource = factory.createMediaSource(uri);
        } else {
            playerSource = buildMediaSource(dataSourceFactory, uri);
        }

        MergingMediaSource mergedSource = null;
        // Subtitles are merged only when isValid accepts subtitleUrl. Otherwise mergedSource
        // stays null and playerSource plays alone.
        if (AppHelper.isValid(request.subtitleUrl)) {
            // Captions use the font named by font_default_file from assets: white text on black at
            // alpha 128 (about half transparent), a transparent window and no edge.
            Typeface font = TypefaceUtils.load(context.getAssets(), context.getString(R.string.font_default_file));
            CaptionStyleCompat newStyle = new CaptionStyleCompat(Color.WHITE, Color.argb(128, 0,0,0), Color.TRANSPARENT,
                    CaptionStyleCompat.EDGE_TYPE_NONE, Color.BLACK, font);
            playerView.getSubtitleView().setStyle(newStyle);
            // Caption text size is 8% of the subtitle view's height.
            playerView.getSubtitleView().setFractionalTextSize(0.08f);
            // The side-loaded file is declared as SubRip text with no selection flags and no
            // language.
            Format textFormat = Format.createTextSampleFormat(null, "application/x-subrip",
                    Format.NO_VALUE, null);
            DefaultLoadErrorHandlingPolicy loadErrorHandlingPolicy = new DefaultLoadErrorHandlingPolicy();
            // MergingMediaSource plays both sources together, so the subtitle track is offered
            // alongside the main tracks; C.TIME_UNSET leaves the subtitle duration unknown.
            mergedSource = new MergingMediaSource(
                    playerSource,
                    new SingleSampleMediaSource.Factory(dataSourceFactory).setLoadErrorHandlingPolicy(loadErrorHandlingPolicy).createMediaSource(Uri.parse(request.subtitleUrl), textFormat, C.TIME_UNSET)
            );
        }
        if (request.adsEnabled) {
            boolean configEnabled = AppConfig.enabled;
            ImaSdkSettings imaSettings = ImaSdkFactory.getInstance().createImaSdkSettings();
            imaSettings.setLanguage("fa");
            // Both null checks fail before the ads loader is built, since the builder needs
            // context and every ad event goes to adEventListener.
            if (context == null) {
                throw new NullPointerException();
            }
            if (adEventListener == null) {
                throw new NullPointerException();
            }
            Uri adTagUri = Uri.parse("http://vast.example/vast/vast-v1.php?client=ExampleClient");
            // The loader waits at most 5000 ms for the VAST response and forwards ad events to the
            // listener given to the constructor.
            ImaAdsLoader loader = new ImaAdsLoader.Builder(context).setImaSdkSettings(imaSettings).setVastLoadTimeoutMs(5000)
                    .setAdEventListener(adEventListener).buildForAdTag(adTagUri);
            adsLoader = loader;
            // the ads loader must be given the player on the main thread
            loader.setPlayer(player);
            // Content, with subtitles when merged, is wrapped so IMA can insert ads. playerView
            // supplies the ad overlay, and ad media is built by a DefaultMediaSourceFactory over
            // the same data source factory.
            AdsMediaSource adsMediaSource = new AdsMediaSource((mergedSource == null) ? playerSource : mergedSource,
                    new DataSpec(adTagUri), adTagUri, new DefaultMediaSourceFactory(dataSourceFactory), adsLoader, playerView);
            player.prepare(adsMediaSource);
        } else {
            player.prepare((mergedSource == null) ? playerSource : mergedSource);
        }

        if (request.resumeEnabled) {
            // For example, after an error at 42000 ms the rebuild seeks to 42000. On a first call
            // resumePosition is 0, so request.startPosition is used. Without resumeEnabled no seek
            // happens.
            player.seekTo(player.getCurrentWindowIndex(), (resumePosition <= 0) ? request.startPosition : resumePosition);
        }

        player.setPlayWhenReady(request.playWhenReady);
        // Artwork is requested only when the player's video format is null and an artwork URL is given.
        if (player.getVideoFormat() == null && request.artworkUrl != null) {
            // submit starts the load without a view target; the drawable reaches the PlayerView
            // only through ArtworkListener.
            RequestBuilder<Drawable> builder = Glide.with(context).asDrawable();
            builder.load(request.artworkUrl);
            builder.listener(new ArtworkListener(this));
            builder.submit();
        }
    }
    /**
     * Releases the loader but keeps the reference; releaseResources clears adsLoader afterwards.
     */
    public final void releaseAds() {
        if (adsLoader != null) {
            adsLoader.release();
        }
    }

    /**
     * Frees what the controller holds besides the player, which the activity releases itself.
     */
    public void releaseResources() {
        releaseAds();
        adsLoader = null;
        previewBitmap = null;
    }

    /**
     * Called by the PlayerView when the user starts playback from the idle state; it is empty, so
     * that action does not prepare a new source.
     */
    @Override
    public void preparePlayback() {

    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        // Track changes are only forwarded to the activity, which reads the tracks itself.
        PlayerActivity activity = (PlayerActivity) host;
        activity.onTracksChanged();
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // The play icon is shown whenever playback is not requested, whatever the state.
        if (!playWhenReady) {
            ((PlayerActivity)host).updatePlayPauseIcon(true);
            return;
        }

        // 1 = idle, 2 = buffering, 3 = ready, 4 = ended
        switch (playbackState) {
            // While playback is requested, idle and buffering both pass false, so the play icon is
            // not shown.
            case 1:
            case 2:
                ((PlayerActivity)host).updatePlayPauseIcon(false);
                break;
            case 3:
                // The demo notice appears only at the start (the playback thread may have moved the
                // live position a few ms on by now), so it is not repeated after seeking or resuming.
                if (player.getCurrentPosition() < 1000) {
                    PlayerActivity activity = (PlayerActivity)host;
                    if (activity.isDemo) {
                        // The notice is skipped while the activity's playback controller is
                        // playing an ad.
                        SimpleExoPlayer activePlayer = activity.playbackController.player;
                        if (!(activePlayer != null && activePlayer.isPlayingAd())) {
                            // The cast applies to getDuration() before the division, and the result is
                            // floored and shown as at least 1. For example, 150000 gives 2 and
                            // 30000 shows 1.
                            int minutes = (int) activity.playbackController.player.getDuration() / 60000;
                            activity.showDialog(activity.getString(R.string.player_demo_start_message, minutes >= 1 ? minutes : 1),
                                    R.string.player_dialog_buy_btn, false);
                        }
                    }
                }
                ((PlayerActivity)host).updatePlayPauseIcon(false);
                break;
            // At the end the demo shows its end message with a buy button, and full playback shows
            // the end message with an exit button. Both pass true and then show the play icon.
            case 4: {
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
    public void onRepeatModeChanged(int repeatMode) {
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // The position is captured before anything else, so a rebuild can resume where the error
        // happened when request.resumeEnabled is set.
        resumePosition = player.getCurrentPosition();
        boolean behindLiveWindow = false;
        // The cause chain is inspected only when error.type is TYPE_SOURCE, and the cause is then
        // treated as an IOException.
        if (error.type == ExoPlaybackException.TYPE_SOURCE) {
            Throwable cause = error.getSourceException();
            // look for a BehindLiveWindowException anywhere in the cause chain
            for (Throwable throwable = (IOException) cause; throwable != null; throwable = throwable.getCause()) {
                if (throwable instanceof BehindLiveWindowException) {
                    behindLiveWindow = true;
                    break;
                }
            }
        }
        if (behindLiveWindow) {
            // Only a BehindLiveWindowException in the chain triggers a rebuild, which first releases
            // the old player and ads loader. Other errors leave the player as it is.
            player.release();
            releaseAds();
            // The rebuild reuses the stored request, so it takes the same cache, subtitle and ads
            // choices as the first preparation.
            preparePlayback(request);
        }
    }

    @Override
    public void onRenderedFirstFrame() {
    }

    @Override
    public void onSurfaceSizeChanged(int width, int height) {
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        PlayerActivity activity = (PlayerActivity)host;
        // The video height fills the quality label: a 1280x720 stream passes 720. The resize mode
        // is then recomputed from the new width and height.
        String quality = String.format(activity.getString(R.string.player_quality_label), height);
        activity.qualityButton.setText(quality);
        activity.updateResizeMode(width, height, true);
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {

    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        (new Handler()).postDelayed(() -> loadPreview(request.previewUrl()), 1000);
    }

    /**
     * Sprite returned by Bitmap.createBitmap on a successful load. It is null before that and
     * again after releaseResources, and scrub previews do nothing while it is null.
     */
    public Bitmap previewBitmap;

    public final void loadPreview(String previewUrl) {
        // Returns early once preparePlayback has cleared context because the view was null, or once
        // the destroyed activity has cleared host (Glide refuses a destroyed activity).
        if (context == null || host == null) return;
        RequestManager requestManager = Glide.with(context);
        // A null RequestManager throws here instead of failing later in the builder chain.
        if (requestManager == null) {
            throw new NullPointerException();
        }
        RequestBuilder<Bitmap> builder = requestManager.asBitmap();
        builder.load(previewUrl);
        builder.listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(GlideException exception, Object model, Target<Bitmap> target, boolean isFirstResource){
                        // Returning false leaves the failure to Glide, and scrub preview stays
                        // disabled because previewBitmap is not set.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource){
                        try {
                            // previewBitmap is set first, and only then is preview enabled on the
                            // activity's time bar. An exception here returns false and leaves
                            // preview disabled.
                            previewBitmap = Bitmap.createBitmap(resource);
                        } catch (Exception x) {
                            x.printStackTrace();
                            return false;
                        }
                        ((PlayerActivity)host).previewTimeBar.setPreviewEnabled(true);
                        return true;
                    }
                });
        builder.submit();
    }

    // The sprite is a grid of frames spread evenly over the whole duration, row by row.
    public static final int PREVIEW_COLUMNS = 5, PREVIEW_ROWS = 5;

    /**
     * Crops the sprite frame for the scrub position into the preview view.
     */
    @Override
    public void loadPreview(long currentPosition, long max) {
        // A missing sprite or a max of 0 or less (unknown duration) shows nothing, and max > 0
        // also keeps the division below from dividing by zero.
        if (previewBitmap == null || max <= 0) return;
        // Integer division drops leftover pixels: a 1000x560 sprite gives 200x112 frames. A sprite
        // under 5 pixels in either dimension gives 0 and is skipped.
        int width = previewBitmap.getWidth() / PREVIEW_COLUMNS, height = previewBitmap.getHeight() / PREVIEW_ROWS;
        if (width == 0 || height == 0) return;
        int frames = PREVIEW_COLUMNS * PREVIEW_ROWS;
        // The product is computed in long before dividing. For example, position 30000 of max
        // 120000 gives 750000 / 120000 = 6. A position equal to max would give 25 and is clamped
        // to 24.
        int index = (int) Math.max(0, Math.min(frames - 1, currentPosition * frames / max));
        // Frame 6 sits at column 6 % 5 = 1 and row 6 / 5 = 1, so with 200x112 frames the crop
        // starts at (200, 112).
        previewView.setImageBitmap(Bitmap.createBitmap(previewBitmap, (index % PREVIEW_COLUMNS) * width,
                (index / PREVIEW_COLUMNS) * height, width, height));
    }

    /**
     * Builds a progressive single-file source with the default extractors and RetryPolicy for load
     * errors. It is used for non-HLS URLs and for cached non-HLS downloads.
     */
    public final MediaSource buildMediaSource(DataSource.Factory dataSourceFactory, Uri uri) {
        return new ProgressiveMediaSource.Factory(
                dataSourceFactory,
                new DefaultExtractorsFactory())
                .setLoadErrorHandlingPolicy(new RetryPolicy())
                .setContinueLoadingCheckIntervalBytes(ProgressiveMediaSource.DEFAULT_LOADING_CHECK_INTERVAL_BYTES)
                .createMediaSource(uri);
    }
}
