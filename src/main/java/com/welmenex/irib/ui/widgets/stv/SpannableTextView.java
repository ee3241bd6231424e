package com.welmenex.irib.ui.widgets.stv;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.List;

import app.util.ui.widgets.text.spans.TextSegment;

/**
 * A TextView whose text is built from styled segments (see AppHelper.setStyledText).
 */
public class SpannableTextView extends AppCompatTextView {
    public Context context;
    public List<TextSegment> segments = new ArrayList<TextSegment>() {
        @Override
        public boolean add(TextSegment segment) {
            // A segment with no size of its own is drawn at this view's text size.
            if (segment.textSize == 0) segment.textSize = Math.round(getTextSize());
            return super.add(segment);
        }
    };

    public SpannableTextView(Context context) {
        super(context);
        this.context = context;
    }

    public SpannableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public SpannableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }
}
