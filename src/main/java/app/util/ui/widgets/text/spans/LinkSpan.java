package app.util.ui.widgets.text.spans;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.welmenex.irib.ui.widgets.stv.SpannableTextView;

/**
 * Makes a segment clickable: a tap goes to the segment's click listener, drawn in its own colour.
 */
public class LinkSpan extends ClickableSpan {
    public final SpannableTextView textView;
    public final TextSegment segment;

    public LinkSpan(SpannableTextView textView, TextSegment segment) {
        this.textView = textView;
        this.segment = segment;
    }

    @Override
    public void onClick(View widget) {
        if (segment.clickListener != null)
            segment.clickListener.onClick(textView);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(segment.textColor);
        ds.setUnderlineText(segment.underline);
    }
}
