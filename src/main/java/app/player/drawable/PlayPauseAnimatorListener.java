package app.player.drawable;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Flips the drawable's resting icon when its morph runs to the end. A morph cancelled by a newer
 * one leaves the icon as it was, so the newer morph starts from the same resting icon.
 */
public class PlayPauseAnimatorListener extends AnimatorListenerAdapter {
    public final PlayPauseDrawable drawable;
    private boolean cancelled;

    public PlayPauseAnimatorListener(PlayPauseDrawable drawable) {
        this.drawable = drawable;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        cancelled = true;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (!cancelled) drawable.isPlay = !drawable.isPlay;
    }
}
