/*
 * updateDrawState sets the colours and then calls updateMeasureState, so measuring and drawing get
 * the same typeface change and the measured width matches the drawn text.
 */
package app.util.ui.widgets.text.spans;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Colours a segment's text and background and applies a Typeface style (the style parameter,
 * e.g. Typeface.BOLD) to it.
 */
public class CustomStyleSpan extends MetricAffectingSpan {
    public final int backgroundColor;
    public final int textColor;
    public final int style;

    public CustomStyleSpan(int backgroundColor, int textColor, int style) {
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.style = style;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // -1 leaves the paint's background untouched, matching TextSegment's "no background"
        // value.
        if (backgroundColor != -1) ds.bgColor = backgroundColor;
        ds.setColor(textColor);
        updateMeasureState(ds);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        Typeface old = paint.getTypeface();
        // OR-ing keeps the existing style and adds the new one: a BOLD span over italic text gives
        // BOLD_ITALIC (1 | 2 = 3). With no typeface set, the span's style is used alone.
        paint.setTypeface(Typeface.create(old, style | (old == null ? 0 : old.getStyle())));
    }
}
