package app.player.drawable;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Flips the drawable's icon state as its morph starts, so a state change that arrives while the
 * morph still runs is compared with the icon being shown and cancels it in favour of a new morph.
 */
public class PlayPauseAnimatorListener extends AnimatorListenerAdapter {
    public final PlayPauseDrawable drawable;

    public PlayPauseAnimatorListener(PlayPauseDrawable drawable) {
        this.drawable = drawable;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        drawable.isPlay = !drawable.isPlay;
    }
}
