package app.player.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Property;

/**
 * The play/pause icon. Progress 0 draws the two pause bars and 1 the play triangle; values in
 * between morph each bar into one half of the triangle. isPlay tells which icon is shown (or being morphed to).
 */
public class PlayPauseDrawable extends Drawable {
    public static final Property<PlayPauseDrawable, Float> PROGRESS =
            new Property<PlayPauseDrawable, Float>(Float.class, "progress") {
                @Override
                public Float get(PlayPauseDrawable drawable) {
                    return drawable.progress;
                }

                @Override
                public void set(PlayPauseDrawable drawable, Float value) {
                    drawable.progress = value;
                    drawable.invalidateSelf();
                }
            };

    public boolean isPlay;
    public float progress;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public PlayPauseDrawable(int color) {
        paint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float w = b.width(), top = b.height() * 0.25f, bottom = b.height() * 0.75f, mid = b.height() * 0.5f;
        // The triangle runs from x = a to its tip at x = c and is split at x = m.
        float a = w * 0.32f, m = w * 0.57f, c = w * 0.82f;
        float mTop = top + (mid - top) * (m - a) / (c - a), mBottom = bottom - (bottom - mid) * (m - a) / (c - a);
        path.reset();
        addQuad(b, new float[]{w * 0.3f, top, w * 0.45f, top, w * 0.45f, bottom, w * 0.3f, bottom},
                new float[]{a, top, m, mTop, m, mBottom, a, bottom});
        addQuad(b, new float[]{w * 0.55f, top, w * 0.7f, top, w * 0.7f, bottom, w * 0.55f, bottom},
                new float[]{m, mTop, c, mid, c, mid, m, mBottom});
        canvas.drawPath(path, paint);
    }

    private void addQuad(Rect b, float[] pause, float[] play) {
        for (int i = 0; i < 8; i += 2) {
            float x = b.left + pause[i] + (play[i] - pause[i]) * progress;
            float y = b.top + pause[i + 1] + (play[i + 1] - pause[i + 1]) * progress;
            if (i == 0) path.moveTo(x, y);
            else path.lineTo(x, y);
        }
        path.close();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
