/*
 * Draws a filled disc in paint's colour, centred and sized to the smaller side, then draws a
 * PlayPauseDrawable on top, stretched to the view's bounds. COLOR lets property animators change
 * the disc colour: its setter updates the paint and invalidates the view. The view is registered
 * as the drawable's callback and accepted in verifyDrawable, so the drawable's own invalidations
 * repaint this view.
 */
package com.welmenex.irib.player.widgets;

import android.animation.AnimatorSet;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Property;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.welmenex.filmaa.Firouzeh.R;

import app.player.drawable.PlayPauseDrawable;

/**
 * The round play/pause button of the player controls: a coloured disc with a morphing
 * {@link PlayPauseDrawable} on it. The activity animates both (see PlayerActivity.updatePlayPauseIcon).
 */
public class PlayPauseView extends View {
    /**
     * get reads the paint, so an animation started without a start value begins from the colour
     * currently shown.
     */
    public static final Property<PlayPauseView, Integer> COLOR =
            new Property<PlayPauseView, Integer>(Integer.class, "color") {
                @Override
                public Integer get(PlayPauseView view) {
                    return view.paint.getColor();
                }

                @Override
                public void set(PlayPauseView view, Integer value) {
                    view.paint.setColor(value);
                    view.invalidate();
                }
            };

    public PlayPauseDrawable drawable;
    public AnimatorSet animatorSet;
    public int playColor, pauseColor;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PlayPauseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        playColor = ContextCompat.getColor(context, R.color.player_play_bg);
        pauseColor = ContextCompat.getColor(context, R.color.player_pause_bg);
        // At rest the drawable shows the pause bars (playing), on the playing colour.
        paint.setColor(playColor);
        drawable = new PlayPauseDrawable(ContextCompat.getColor(context, R.color.player_icon));
        // This callback, together with verifyDrawable, lets invalidations raised by the drawable's
        // animation reach this view and redraw it.
        drawable.setCallback(this);
        setClickable(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The drawable's bounds follow every size change so that it always covers the whole view.
        drawable.setBounds(0, 0, w, h);
    }

    @Override
    protected boolean verifyDrawable(android.graphics.drawable.Drawable who) {
        return who == drawable || super.verifyDrawable(who);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The radius is half the smaller side, so a 120x100 view gets a disc of radius 50 centred
        // at (60, 50) that never exceeds the height.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, paint);
        drawable.draw(canvas);
    }
}
