/*
 * getSize and draw both take the measured text width plus twice the radius, so the width the
 * layout reserves is exactly the box that gets drawn.
 */
package app.util.ui.widgets.text.spans;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

/**
 * Draws its text in the foreground colour on a rounded rectangle of the background colour, padded
 * by the corner radius on both sides.
 */
public class RoundedBackgroundSpan extends ReplacementSpan {
    public final int backgroundColor;
    public final int textColor;
    public final float radius;

    public RoundedBackgroundSpan(int backgroundColor, int textColor, float radius) {
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.radius = radius;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // Copying the paint's own font metrics into fm keeps the line height unchanged by the
        // span.
        if (fm != null) paint.getFontMetricsInt(fm);
        // Text measuring 40 px with a radius of 6 reserves 40 + 2 * 6 = 52 px.
        return Math.round(paint.measureText(text, start, end) + 2 * radius);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                     int bottom, Paint paint) {
        int color = paint.getColor();
        // The box fills the line from top to bottom, starting at the span's x.
        RectF rect = new RectF(x, top, x + paint.measureText(text, start, end) + 2 * radius, bottom);
        paint.setColor(backgroundColor);
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setColor(textColor);
        // The text starts one radius in from the box's left edge and sits on the line's baseline
        // y.
        canvas.drawText(text, start, end, x + radius, y, paint);
        // The paint is shared with the rest of the line, so its original colour is put back.
        paint.setColor(color);
    }
}
