package app.util.ui.widgets.text.spans;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;

/**
 * One styled piece of a SpannableTextView's text. AppHelper.setStyledText turns each field into
 * spans over the segment's range.
 */
public class TextSegment {
    public String text;
    public boolean subscript;
    public boolean superscript;
    public boolean strikethrough;
    public boolean underline;
    public View.OnClickListener clickListener;
    public int imageResource;
    public boolean hasRoundedBackground;
    // -1 means "no background" to setStyledText.
    public int backgroundColor = -1;
    public int textColor;
    public float roundedBackgroundRadius;
    public boolean hasCustomStyle;
    public int customStyleParam;
    public int textStyle = Typeface.NORMAL;
    // Pixels. 0 is replaced by the view's text size when the segment is added to a SpannableTextView.
    public int textSize;
    public float relativeSize;

    public TextSegment(Builder builder) {
        text = builder.text;
        textColor = builder.textColor;
        relativeSize = builder.relativeSize;
        imageResource = Builder.imageResource;
    }

    public static class Builder {
        // Shared by all builders; setStyledText resets it once the image is placed.
        public static int imageResource;
        public String text;
        public int textColor = Color.BLACK;
        public float relativeSize = 1f;

        public Builder(String text) {
            this.text = text;
        }
    }
}
