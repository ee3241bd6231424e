/*
 * Builds one spannable text: an optional title in titleColor, then each tag's name covered by a
 * RoundedBackgroundSpan in the tag's colour with white text, plus a ClickableSpan.
 * LinkMovementMethod turns touches on those spans into onClick calls, which forward the tag to
 * listener. The listener is read at tap time, so it can be set before or after setTags.
 */
package com.welmenex.irib.ui.widgets;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;

import app.util.ui.widgets.text.spans.RoundedBackgroundSpan;

/**
 * A line of tappable tags after a title: each tag is a rounded chip in its own colour, and a tap
 * on a chip goes to the listener.
 */
public class TagView extends AppCompatTextView {
    public OnTagClickListener listener;
    public ArrayList<Tag> tags = new ArrayList<>();

    public TagView(Context context) {
        super(context);
    }

    public TagView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TagView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Shows the title in titleColor, then the tags with the separator between them. The view is
     * hidden when there are no tags.
     */
    public void setTags(ArrayList<Tag> tags, String separator, String title, int titleColor) {
        this.tags = tags;
        // The corner radius scales with the font; 42px text gives 14px corners.
        float radius = getTextSize() / 3;
        SpannableStringBuilder text = new SpannableStringBuilder();
        if (title != null && title.length() > 0) {
            text.append(title);
            text.setSpan(new ForegroundColorSpan(titleColor), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The separator after the title keeps it apart from the first tag; with no tags the
            // whole view is hidden anyway.
            text.append(separator);
        }
        for (int i = 0; i < tags.size(); i++) {
            final Tag tag = tags.get(i);
            // Separators go only between tags, and each tag's spans start after the separator, so
            // separators get no chip and cannot be tapped.
            if (i > 0) text.append(separator);
            int start = text.length();
            text.append(tag.name);
            // EXCLUSIVE_EXCLUSIVE keeps each span from growing over the separator and tags
            // appended after it.
            text.setSpan(new RoundedBackgroundSpan(tag.color, Color.WHITE, radius), start, text.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // A tap with no listener set does nothing.
                    if (listener != null) listener.onTagClick(tag);
                }
            }, start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(text);
        // Without this movement method, taps on the ClickableSpans never reach onClick.
        setMovementMethod(LinkMovementMethod.getInstance());
        setVisibility(tags.isEmpty() ? GONE : VISIBLE);
    }

    public static class Tag {
        public String name;
        public String id;
        public int color;

        public Tag(String name, String id, int color) {
            this.name = name;
            this.id = id;
            this.color = color;
        }
    }

    public interface OnTagClickListener {
        void onTagClick(Tag tag);
    }
}
