/*
 * Full-screen video playback screen. onCreate reads the stream and product extras, onResume hands
 * them to a PlayerController as a PlaybackRequest, and onPause saves the position per product and
 * releases the player, so each resume rebuilds playback. Click, scrub, controller-visibility and
 * ad callbacks all land here and update the top bar, toasts, quality selector and dialog. The
 * activity and the controller share playbackController.player, which is set to null once released.
 * One Handler sequences UI hiding: scheduleHideControls posts hideControls, and hideControls posts
 * the system-UI flags 300 ms later.
 */
package com.welmenex.irib.player;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.github.rubensousa.previewseekbar.PreviewBar;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.snackbar.Snackbar;
import com.welmenex.account.AccountUtils;
import com.welmenex.filmaa.Firouzeh.R;
import com.welmenex.irib.player.widgets.PlayPauseView;
import com.welmenex.irib.player.widgets.PreviewTimeBar;
import com.welmenex.irib.player.widgets.TrackSelectorView;

import com.google.android.material.circularreveal.CircularRevealCompat;
import com.google.android.material.circularreveal.CircularRevealWidget;

import ir.yrajabi.BetterActivity;

import java.text.DecimalFormat;
import java.util.HashMap;

import app.util.ui.AppHelper;
import app.network.ApiRequest;
import app.player.PlaybackRequest;
import app.player.PlayerController;
import app.player.drawable.PlayPauseAnimatorListener;
import app.player.drawable.PlayPauseDrawable;

import org.json.JSONObject;

/**
 * کلاس فعالیتِ پخش ویدیو
 * ورودی: @param streamLink لینک ویدیو
 * @param streamImage لینک تصویر کاورِ ویدیو
 * @param streamSubtitle لینک زیرنویسِ ویدیو
 * @param streamPreviewSprite لینک تصویرِ نشانه‌گذاری برای پیش‌نمایش
 * @param streamShowAds نمایشِ تبلیغات
 * @param streamIsDemo پخشِ نسخه‌ی نمایشی
 */
public class PlayerActivity extends BetterActivity implements View.OnClickListener,
        ApiRequest.PagedApiListener, AdEvent.AdEventListener, PlayerController.PlayerHost, PlayerControlView.VisibilityListener, PreviewBar.OnScrubListener {

    // Properties
    public boolean controlsVisible, adActive, showAds, hasProduct, isDemo;
    /**
     * Stream URLs taken from the intent extras in onCreate and passed unchanged into every
     * PlaybackRequest built in onResume.
     */
    public String streamLink, streamImage, streamSubtitle, streamPreviewSprite;
    public String productId, productCode;
    /**
     * Start position in milliseconds. It comes from the extras, or from the value onPause saved
     * under productId when the extra is missing or not positive.
     */
    public long productStartTime;
    /**
     * Current manual resize choice. It is cycled by the size button and overwritten by
     * updateResizeMode when that runs with autoUpdate set.
     */
    public VideoResizeMode resizeMode = VideoResizeMode.VIDEO_RESIZE_MODE_FIT;
    /**
     * Starts at 1x, the middle constant, whose value is 2 to the power 0.
     */
    public PlaybackSpeed playbackSpeed = PlaybackSpeed.PLAYBACK_SPEED_10;
    /**
     * Last toast shown, kept so cancelToast can dismiss it before a new one appears and the toasts
     * never pile up.
     */
    public Toast toast;

    // Views
    public View playerContainer, topBar, dialogLayout, qualityFrame;
    public Button qualityButton;
    public PlayPauseView playPauseView;
    public PlayerView playerView;
    public PreviewTimeBar previewTimeBar;

    // Player Components
    public PlayerController playbackController;

    // Handlers
    public final Handler handler = new Handler();
    /**
     * Switches to immersive sticky full screen with low-profile bars, so the status and navigation
     * bars stay hidden until the user swipes from an edge.
     */
    public final Runnable hideSystemUiRunnable = new Runnable() {
        @Override
        @SuppressLint("InlinedApi")
        public void run() {
            playerContainer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    };
    /**
     * Shows the action bar again when run. hideControls removes any pending copy so a late show
     * cannot undo a hide.
     */
    public final Runnable showActionBarRunnable = new Runnable() {
        @Override
        public void run() {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) actionBar.show();
        }
    };
    public final Runnable hideControlsRunnable = this::hideControls;

    /**
     * Two-state resize choice mapped onto the AspectRatioFrameLayout fit and zoom modes.
     */
    public enum VideoResizeMode {
        VIDEO_RESIZE_MODE_FIT,
        VIDEO_RESIZE_MODE_ZOOM;

        /**
         * XOR with 1 swaps ordinal 0 and 1, so this depends on the enum having exactly two
         * constants.
         */
        public VideoResizeMode toggle() {
            return values()[ordinal() ^ 1];
        }
    }

    /**
     * Speeds in ordinal order, each double the previous.
     */
    public enum PlaybackSpeed {
        PLAYBACK_SPEED_025,
        PLAYBACK_SPEED_05,
        PLAYBACK_SPEED_10,
        PLAYBACK_SPEED_20,
        PLAYBACK_SPEED_40;

        public float getSpeedValue() {
            // The exponent is the ordinal minus 2, giving 0.25, 0.5, 1, 2 and 4 for ordinals 0 to
            // 4.
            return (float) Math.pow(2, this.ordinal() - 2);
        }

        public String getSpeedString() {
            // The pattern drops trailing zeros, so 2.0 becomes "2x" and 4.0 becomes "4x".
            return new DecimalFormat("#.##").format(getSpeedValue()) + "x";
        }

        /**
         * Steps to the next faster speed and wraps from 4x back to 0.25x.
         */
        public PlaybackSpeed toggle() {
            int index = this.ordinal() + 1;
            if (index >= PlaybackSpeed.values().length) index = 0;
            return PlaybackSpeed.values()[index];
        }
    }

    // Player listeners
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exo_play_pause: {
                // The drawable's isPlay flag reflects the icon being shown. A play icon means
                // playback is stopped, so tapping it asks the player to play.
                boolean isPlay = playPauseView.drawable.isPlay;
                SimpleExoPlayer player = playbackController.player;
                if (player != null) player.setPlayWhenReady(isPlay);
                break;
            }

            case R.id.exo_size_toggle:
                // Manual toggle: the new mode is applied and announced by updateResizeMode with
                // autoUpdate false, and the dimensions are ignored on that path.
                resizeMode = resizeMode.toggle();
                updateResizeMode(0, 0, false);
                break;

            case R.id.exo_speed_toggle: {
                playbackSpeed = playbackSpeed.toggle();
                float speed = playbackSpeed.getSpeedValue();

                // Apply the new speed with normal pitch
                SimpleExoPlayer player = playbackController.player;
                // The pitch stays at 1.0 so voices keep their normal tone at any speed.
                PlaybackParameters playbackParameters = new PlaybackParameters(speed, 1.0F);
                player.setPlaybackParameters(playbackParameters);

                cancelToast();
                // Because of operator precedence, the " " plus speed suffix attaches only to the
                // fast or slow label. At 1x just the normal label is shown, while at 2x the fast
                // label is followed by "2x".
                String speedString = speed == 1f ?
                        getString(R.string.player_playback_speed_normal) : getString(speed > 1f ?
                        R.string.player_playback_speed_fast : R.string.player_playback_speed_slow)
                        + " " + playbackSpeed.getSpeedString();
                toast = BetterActivity.showToast(this, R.layout.toast_large, R.id.toast_text, speedString,
                        Toast.LENGTH_SHORT, BetterActivity.ToastType.TOAST_NONE, Gravity.LEFT);
                break;
            }

            case R.id.player_dialog_action_btn:
                // In demo mode the dialog's action button reports RESULT_OK to the caller, then
                // falls through to the exit case and closes the screen.
                if (isDemo) setResult(RESULT_OK);
                // fall through
            case R.id.player_exit_btn:
                finish();
                break;

            case R.id.player_dialog_dismiss_btn:
                dialogLayout.setVisibility(View.GONE);
                break;

            case R.id.player_dialog_replay_btn: {
                dialogLayout.setVisibility(View.GONE);
                SimpleExoPlayer player = playbackController.player;
                if (player != null) {
                    // Replays from position 0 of the current window and resumes immediately.
                    player.seekTo(player.getCurrentWindowIndex(), 0L);
                    playbackController.player.setPlayWhenReady(true);
                }
                break;
            }

            case R.id.player_quality_selector:
                // Opens only once the track selector has mapped track info. The selector view is
                // pointed at renderer 0 with no override before being refreshed.
                if (playbackController.trackSelector.getCurrentMappedTrackInfo() != null) {
                    TrackSelectorView selectorView = (TrackSelectorView)
                            findViewById(R.id.player_quality_selector_view);
                    selectorView.trackSelector = playbackController.trackSelector;
                    selectorView.rendererIndex = 0;
                    selectorView.override = null;
                    selectorView.updateViews();
                    // The radius is the frame's diagonal, so a reveal centred on the top-left
                    // corner covers the whole frame. For example, a 300 by 400 frame gives a
                    // radius of 500.
                    float radius = (float) Math.sqrt(Math.pow(qualityFrame.getWidth(), 2)
                            + Math.pow(qualityFrame.getHeight(), 2));
                    Animator animator = CircularRevealCompat.createCircularReveal((CircularRevealWidget) qualityFrame, 0, 0, 0, radius);
                    qualityFrame.setVisibility(View.VISIBLE);
                    animator.start();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Animates only when the requested icon differs from the current one. Any running animation is
     * cancelled first so two sets never fight over the same view.
     */
    public void updatePlayPauseIcon(boolean showPlayIcon) {
        PlayPauseView view = playPauseView;
        if (view.drawable.isPlay != showPlayIcon) {
            AnimatorSet previousSet = view.animatorSet;
            if (previousSet != null) previousSet.cancel();
            view.animatorSet = new AnimatorSet();
            boolean isPlay = view.drawable.isPlay;
            // The colour target is chosen from the state before the change: playColor while isPlay
            // is set, pauseColor otherwise. ArgbEvaluator blends the colour channels instead of
            // the raw int.
            ObjectAnimator colorAnimator = ObjectAnimator.ofInt(view, PlayPauseView.COLOR,
                    isPlay ? view.playColor : view.pauseColor);
            colorAnimator.setEvaluator(new ArgbEvaluator());
            PlayPauseDrawable drawable = view.drawable;
            // Morph progress runs from 1 to 0 while isPlay is set and from 0 to 1 otherwise,
            // alongside the colour over 200 ms.
            Animator progressAnimator = ObjectAnimator.ofFloat(drawable, PlayPauseDrawable.PROGRESS,
                    drawable.isPlay ? 1f : 0f, drawable.isPlay ? 0f : 1f);
            progressAnimator.addListener(new PlayPauseAnimatorListener(drawable));
            view.animatorSet.setInterpolator(new DecelerateInterpolator());
            view.animatorSet.setDuration(200);
            view.animatorSet.playTogether(colorAnimator, progressAnimator);
            view.animatorSet.start();
        }
    }

    @Override
    public void onVisibilityChange(int visibility) {
        if (visibility == View.VISIBLE) {
            topBar.setBackgroundResource(R.drawable.toolbar_bg);
            topBar.findViewById(R.id.player_exit_btn).animate().alpha(1).setDuration(500);
            qualityButton.animate().alpha(1).setDuration(500);
            qualityButton.setActivated(true);
            topBar.findViewById(R.id.player_title).setVisibility(View.VISIBLE);
        } else {
            topBar.setBackground(null);
            topBar.findViewById(R.id.player_exit_btn).animate().alpha(0.3f).setDuration(500);
            // The quality button is deactivated only after its fade ends, so it keeps its
            // activated look while fading out.
            qualityButton.animate().alpha(0.3f).setDuration(500).withEndAction(() ->
                    qualityButton.setActivated(false));
            topBar.findViewById(R.id.player_title).setVisibility(View.INVISIBLE);
        }
    }

    public void onPlayerAreaClick(View v) {
        // A tap while the quality frame is open only closes the frame. The controls are hidden
        // only by a tap when no frame was open.
        if (hideQualityFrame()) return;
        if (controlsVisible) hideControls();
    }

    @Override
    public void onScrubStop(PreviewBar previewBar) {
        SimpleExoPlayer player = playbackController.player;
        if (player != null) {
            // Seeks within the current window to the bar's progress, cast to a long, then resumes
            // playback.
            player.seekTo(player.getCurrentWindowIndex(), (long) previewBar.getProgress());
            playbackController.player.setPlayWhenReady(true);
        }
    }

    @Override
    public void onScrubStart(PreviewBar previewBar) {
        // Hides any end or demo dialog as soon as the user starts dragging.
        dialogLayout.setVisibility(View.GONE);
    }

    @Override
    public void onScrubMove(PreviewBar previewBar, int position, boolean fromUser) {
    }

    @Override
    public boolean onRetryFromError(int action) {
        return false;
    }

    @Override
    public boolean onRequestDone(int action, boolean networkError) {
        return false;
    }

    @Override
    public void onResponse(int requestCode, JSONObject resultObject) {
    }

    @Override
    public void onAdEvent(AdEvent adEvent) {
        // Branches on the ordinal of the ad event type
        int ordinal = adEvent.getType().ordinal();
        // Branches on the event type ordinal. Ordinal 2, 3 or 14 sets adActive and shows the top
        // bar, ordinal 15 hides the top bar, and any other ordinal does nothing.
        if (ordinal != 2) {
            if (ordinal != 3 && ordinal != 14) {
                if (ordinal != 15) return;
                topBar.setVisibility(View.GONE);
                return;
            }
            topBar.setVisibility(View.VISIBLE);
        }
        adActive = true;
        topBar.setVisibility(View.VISIBLE);
    }

    // Activity lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setContentView must run before the findViewById calls below, or they would return null.
        super.onCreate(savedInstanceState);

        // Initialize player
        setContentView(R.layout.activity_player);
        controlsVisible = true;

        // Get components
        playerView = findViewById(R.id.player_view);
        previewTimeBar = playerView.findViewById(R.id.exo_progress);
        ImageView imageView = findViewById(R.id.imageView);
        // The controller is built before the views it serves are wired, because previewTimeBar
        // uses it as its preview loader further down.
        playbackController = new PlayerController(this, playerView, imageView, this, this);

        // Get views
        playerContainer = playerView;
        topBar = findViewById(R.id.player_title_layout);
        topBar.findViewById(R.id.player_title_logo).setVisibility(View.GONE);
        dialogLayout = findViewById(R.id.player_dialog_layout);
        qualityFrame = findViewById(R.id.player_quality_selector_frame);
        qualityButton = findViewById(R.id.player_quality_selector);
        playPauseView = findViewById(R.id.exo_play_pause);
        playPauseView.setOnClickListener(this);
        findViewById(R.id.exo_size_toggle).setOnClickListener(this);
        findViewById(R.id.exo_speed_toggle).setOnClickListener(this);
        findViewById(R.id.player_exit_btn).setOnClickListener(this);
        previewTimeBar.addOnScrubListener(this);
        previewTimeBar.setPreviewLoader(playbackController);
        // Scrub previews start disabled here.
        previewTimeBar.setPreviewEnabled(false);

        // Set listeners
        qualityButton.setOnClickListener(this);
        playerView.setControllerVisibilityListener(this);
        playerContainer.setOnClickListener(this::onPlayerAreaClick);

        // Get intent extras
        hasProduct = false;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            streamLink = extras.getString("streamLink");
            streamImage = extras.getString("streamImage");
            streamSubtitle = extras.getString("streamSubtitle");
            streamPreviewSprite = extras.getString("streamPreviewSprite");
            showAds = extras.getBoolean("streamShowAds");
            isDemo = extras.getBoolean("streamIsDemo");

            String caption = extras.getString("caption");
            if (caption != null) {
                AppHelper.setTextOrHide(findViewById(R.id.player_title), caption);
                setTitle(caption);
            }

            productStartTime = extras.getLong("productStartTime", 0);
            // A missing productID extra defaults to an empty string, which leaves hasProduct false
            // and skips the saved-position lookup and the API request.
            productCode = extras.getString("productID", "");

            // Check Product
            productId = productCode;
            if (productId.length() > 0) {
                hasProduct = true;
                if (productStartTime <= 0) {
                    // Falls back to the position onPause saved under this product's key when no
                    // start time was passed.
                    productStartTime = AppHelper.getLongPref(this, productId);
                }
                HashMap<String, String> map = new HashMap<>();
                map.put("product", productCode);
                ApiRequest request = new ApiRequest(this,
                        AccountUtils.getUserAndToken(this, map), 6, this, false);
                request.execute(BetterActivity.TAG, false, 0);
            }
        }
        // Runs after the extras block, so showAds ends up false whatever the intent carried.
        showAds = false;
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Hides the controls 100 ms after creation, once the layout is in place.
        scheduleHideControls(100);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume because onPause releases the player. Ads are requested only if no
        // ad has played yet and showAds is set.
        playbackController.preparePlayback(new PlaybackRequest(streamLink, streamImage,
                streamSubtitle, streamPreviewSprite, !adActive && showAds,
                hasProduct, true, productStartTime));
        scheduleHideControls(100);

        // Check VPN for speed
        if (AppHelper.isVpnActive(this)) {
            Snackbar snackbar = Snackbar.make(findViewById(R.id.player_view),
                    R.string.toast_turn_vpn_off_to_speedup, Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(R.string.dialog_ok, v -> {});
            snackbar.show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save product time then release controller
        SimpleExoPlayer player = playbackController.player;
        if (player != null) {
            // Saves the current position under productId, and onCreate reads it back the next time
            // this product opens without a start time.
            AppHelper.saveLongPref(this, productId, player.getCurrentPosition());
        }
        player = playbackController.player;
        if (player != null) {
            // Records the resume position before releasing. Setting player to null afterwards
            // makes the null checks in onDestroy and the click handlers skip the released player.
            playbackController.resumePosition = player.getCurrentPosition();
            playbackController.releaseResources();
            playbackController.player.release();
            playbackController.player = null;
        }
    }

    @Override
    public void onDestroy() {
        // Detaches this activity as the controller's host before releasing the player and the
        // controller's resources.
        playbackController.host = null;
        SimpleExoPlayer player = playbackController.player;
        if (player != null) {
            player.release();
            playbackController.player = null;
        }
        playbackController.releaseResources();
        cancelToast();
        super.onDestroy();
    }

    // Helpers
    public final void updateResizeMode(int videoWidth, int videoHeight, boolean autoUpdate) {
        // With autoUpdate set, the aspect ratio picks the mode. For example, 4:3 gives 1.33, which
        // is below 1.5, so zoom; 16:9 gives 1.78, so fit. The width is cast to float first, so a
        // height of 0 gives Infinity or NaN instead of an exception, and both lead to fit.
        if (autoUpdate) {
            // Pick the mode from the video aspect ratio
            if ((float) videoWidth / videoHeight < 1.5f) {
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
                resizeMode = VideoResizeMode.VIDEO_RESIZE_MODE_ZOOM;
            } else {
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                resizeMode = VideoResizeMode.VIDEO_RESIZE_MODE_FIT;
            }
        } else {
            // The manual path applies the stored mode and announces it in a right-aligned toast,
            // replacing any earlier toast.
            cancelToast();
            int resizeModeLabel;
            if (resizeMode == VideoResizeMode.VIDEO_RESIZE_MODE_FIT) {
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                resizeModeLabel = R.string.player_resize_mode_fit;
            } else {
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
                resizeModeLabel = R.string.player_resize_mode_zoom;
            }
            toast = BetterActivity.showToast(this, R.layout.toast_large, R.id.toast_text,
                    getText(resizeModeLabel), Toast.LENGTH_SHORT, BetterActivity.ToastType.TOAST_NONE, Gravity.RIGHT);
        }
    }

    public final void cancelToast() {
        if (toast != null) toast.cancel();
    }

    public final void hideControls() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.hide();
        controlsVisible = false;
        handler.removeCallbacks(showActionBarRunnable);
        // The action bar hides at once and the system bars follow 300 ms later. Any pending
        // showActionBarRunnable is removed first so it cannot bring the bar back.
        handler.postDelayed(hideSystemUiRunnable, 300);
    }

    /**
     * Called by the controller when the player's tracks change: the quality button is offered only
     * while there are video tracks to pick from, and an open track selector is rebuilt.
     */
    public void onTracksChanged() {
        MappingTrackSelector.MappedTrackInfo trackInfo = playbackController.trackSelector.getCurrentMappedTrackInfo();
        qualityButton.setVisibility(trackInfo != null && trackInfo.getTrackGroups(0).length > 0 ? View.VISIBLE : View.GONE);
        if (qualityFrame.getVisibility() == View.VISIBLE)
            ((TrackSelectorView) findViewById(R.id.player_quality_selector_view)).updateViews();
    }

    /**
     * Returns true only when the frame was open, so onPlayerAreaClick can tell that the tap was
     * used. The closing reveal shrinks from the diagonal to 0 around the top-left corner.
     */
    public final boolean hideQualityFrame() {
        if (qualityFrame.getVisibility() != View.VISIBLE) return false;
        float radius = (float) Math.sqrt(Math.pow(qualityFrame.getWidth(), 2)
                + Math.pow(qualityFrame.getHeight(), 2));
        CircularRevealCompat.createCircularReveal((CircularRevealWidget) qualityFrame, 0, 0, radius, 0).start();
        qualityFrame.setVisibility(View.GONE);
        return true;
    }

    public final void scheduleHideControls(int delay) {
        // Removing the pending copy first means only the latest delay counts, so repeated calls
        // from onPostCreate and onResume hide the controls once.
        handler.removeCallbacks(hideControlsRunnable);
        handler.postDelayed(hideControlsRunnable, delay);
    }

    /**
     * Exactly one of the dismiss and replay buttons is shown, chosen by showReplay. The action
     * button's label comes from the buttonText string resource.
     */
    public final void showDialog(String message, int buttonText, boolean showReplay) {
        AppHelper.setTextViewById(dialogLayout, R.id.player_dialog_message, message);
        AppHelper.setTextViewById(dialogLayout, R.id.player_dialog_action_btn, getString(buttonText));
        dialogLayout.findViewById(R.id.player_dialog_dismiss_btn).setVisibility(showReplay ? View.GONE : View.VISIBLE);
        dialogLayout.findViewById(R.id.player_dialog_replay_btn).setVisibility(showReplay ? View.VISIBLE : View.GONE);
        dialogLayout.setVisibility(View.VISIBLE);
    }
}
