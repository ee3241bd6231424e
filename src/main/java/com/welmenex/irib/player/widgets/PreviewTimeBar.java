/*
 * Wraps ExoPlayer's DefaultTimeBar so that the previewseekbar PreviewDelegate can drive a preview
 * frame. The bar listens to its own scrub events, records the scrub position in position, and
 * forwards start, move and stop to the delegate. getProgress and getMax expose position and
 * duration as ints for the delegate. While a scrub is in progress, setPosition calls from the
 * player no longer update position. The remaining PreviewBar methods pass straight to the
 * delegate, except the thumb tint, which recolours the scrubber and the played part.
 */
package com.welmenex.irib.player.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.github.rubensousa.previewseekbar.PreviewBar;
import com.github.rubensousa.previewseekbar.PreviewDelegate;
import com.github.rubensousa.previewseekbar.PreviewLoader;
import com.github.rubensousa.previewseekbar.animator.PreviewAnimator;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.TimeBar;
import com.welmenex.filmaa.Firouzeh.R;

/**
 * The player's time bar with scrub previews: ExoPlayer's DefaultTimeBar as a previewseekbar
 * {@link PreviewBar}. Scrubbing fires onScrubStart/onScrubMove/onScrubStop on the listeners, and
 * while the preview frame (app:previewFrameLayout, a sibling FrameLayout) shows, the loader gets
 * loadPreview(position, duration).
 */
public class PreviewTimeBar extends DefaultTimeBar implements PreviewBar, TimeBar.OnScrubListener {
    /**
     * The delegate is handed this bar so it can read its state through the PreviewBar methods
     * below.
     */
    private final PreviewDelegate delegate = new PreviewDelegate(this);
    private final int previewFrameId;
    /**
     * DefaultTimeBar exposes no getter for this colour, so it is mirrored here for
     * getScrubberColor, starting at the bar's default.
     */
    private int scrubberColor = DefaultTimeBar.DEFAULT_SCRUBBER_COLOR;
    private long position, duration;
    private boolean scrubbing;

    public PreviewTimeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PreviewSeekBar);
        // When the attribute is absent this is View.NO_ID.
        previewFrameId = a.getResourceId(R.styleable.PreviewSeekBar_previewFrameLayout, View.NO_ID);
        delegate.setPreviewEnabled(a.getBoolean(R.styleable.PreviewSeekBar_previewEnabled, true));
        delegate.setAnimationEnabled(a.getBoolean(R.styleable.PreviewSeekBar_previewAnimationEnabled, true));
        delegate.setAutoHidePreview(a.getBoolean(R.styleable.PreviewSeekBar_previewAutoHide, true));
        // The TypedArray is recycled only after every attribute has been read, because it must not
        // be used afterwards.
        a.recycle();
        // Registering itself routes the bar's own scrub events into the onScrub methods below.
        addListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only the direct parent is searched, so the preview frame has to be a sibling; the guard
        // stops a reattached view from attaching the frame twice.
        if (!delegate.isPreviewViewAttached() && getParent() instanceof ViewGroup) {
            FrameLayout frame = PreviewDelegate.findPreviewView((ViewGroup) getParent(), previewFrameId);
            if (frame != null) delegate.attachPreviewView(frame);
        }
    }

    @Override
    public void setPosition(long position) {
        super.setPosition(position);
        // While the user drags, the bar's progress is the scrub position, not the player's.
        if (!scrubbing) this.position = position;
    }

    @Override
    public void setDuration(long duration) {
        super.setDuration(duration);
        this.duration = duration;
    }

    @Override
    public void setScrubberColor(int scrubberColor) {
        super.setScrubberColor(scrubberColor);
        this.scrubberColor = scrubberColor;
    }

    @Override
    public void onScrubStart(TimeBar timeBar, long position) {
        // scrubbing is set before the delegate is told, so player position updates are ignored
        // from here on.
        scrubbing = true;
        this.position = position;
        delegate.onScrubStart();
    }

    @Override
    public void onScrubMove(TimeBar timeBar, long position) {
        this.position = position;
        delegate.onScrubMove((int) position, true);
    }

    @Override
    public void onScrubStop(TimeBar timeBar, long position, boolean canceled) {
        this.position = position;
        // The flag is cleared after the final scrub position is stored, so later player updates
        // take over again from that point.
        scrubbing = false;
        delegate.onScrubStop();
    }

    @Override
    public int getProgress() {
        // During a drag this is the scrub position; otherwise it is the last position the player
        // set.
        return (int) position;
    }

    @Override
    public int getMax() {
        // A negative duration, such as ExoPlayer's C.TIME_UNSET before the media length is known,
        // is reported as 0.
        return (int) Math.max(0, duration);
    }

    @Override
    public int getThumbOffset() {
        // The offset is a fixed dimension resource, not a value measured from the drawn scrubber.
        return getResources().getDimensionPixelOffset(R.dimen.previewseekbar_thumb_offset);
    }

    @Override
    public int getScrubberColor() {
        return scrubberColor;
    }

    @Override
    public boolean isShowingPreview() {
        return delegate.isShowingPreview();
    }

    @Override
    public boolean isPreviewEnabled() {
        return delegate.isPreviewEnabled();
    }

    @Override
    public void setPreviewEnabled(boolean enabled) {
        delegate.setPreviewEnabled(enabled);
    }

    @Override
    public void showPreview() {
        delegate.show();
    }

    @Override
    public void hidePreview() {
        delegate.hide();
    }

    @Override
    public void setAutoHidePreview(boolean autoHide) {
        delegate.setAutoHidePreview(autoHide);
    }

    @Override
    public void setPreviewAnimator(PreviewAnimator animator) {
        delegate.setAnimator(animator);
    }

    @Override
    public void setPreviewAnimationEnabled(boolean enabled) {
        delegate.setAnimationEnabled(enabled);
    }

    @Override
    public void setPreviewLoader(PreviewLoader previewLoader) {
        delegate.setPreviewLoader(previewLoader);
    }

    @Override
    public void setPreviewThumbTint(int color) {
        // This goes through the override above, so scrubberColor stays in step with the colour
        // actually drawn.
        setScrubberColor(color);
        setPlayedColor(color);
    }

    @Override
    public void setPreviewThumbTintResource(int colorResource) {
        setPreviewThumbTint(ContextCompat.getColor(getContext(), colorResource));
    }

    @Override
    public void attachPreviewView(FrameLayout previewView) {
        delegate.attachPreviewView(previewView);
    }

    @Override
    public void addOnScrubListener(PreviewBar.OnScrubListener listener) {
        delegate.addOnScrubListener(listener);
    }

    @Override
    public void removeOnScrubListener(PreviewBar.OnScrubListener listener) {
        delegate.removeOnScrubListener(listener);
    }

    @Override
    public void addOnPreviewVisibilityListener(PreviewBar.OnPreviewVisibilityListener listener) {
        delegate.addOnPreviewVisibilityListener(listener);
    }

    @Override
    public void removeOnPreviewVisibilityListener(PreviewBar.OnPreviewVisibilityListener listener) {
        delegate.removeOnPreviewVisibilityListener(listener);
    }
}
