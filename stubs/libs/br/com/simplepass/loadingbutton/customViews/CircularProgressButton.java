// Stand-in for loading-button-android 2.x (not served by any registry): a button that shows a busy "..." state while a request runs.
package br.com.simplepass.loadingbutton.customViews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class CircularProgressButton extends AppCompatButton {

    private CharSequence idleText;

    public CircularProgressButton(Context context) {
        super(context);
    }

    public CircularProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the busy state and disables the button until revertAnimation. */
    public void startAnimation() {
        if (idleText == null)
            idleText = getText();
        setText("...");
        setEnabled(false);
    }

    /** Restores the text the button had before startAnimation and enables it. */
    public void revertAnimation() {
        if (idleText != null)
            setText(idleText);
        idleText = null;
        setEnabled(true);
    }
}
