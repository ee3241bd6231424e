// Stand-in for soulwolf materialradio (not served by any registry): a radio button; its checked state (isChecked/setChecked) is the platform one, so a RadioGroup keeps it exclusive.
package net.soulwolf.widget.materialradio;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

public class MaterialRadioButton extends AppCompatRadioButton {

    public MaterialRadioButton(Context context) {
        super(context);
    }

    public MaterialRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
