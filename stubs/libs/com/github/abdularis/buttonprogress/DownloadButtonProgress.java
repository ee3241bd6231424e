// Stand-in for AndroidButtonProgress (com.github.abdularis, not served by any registry): a plain round button that draws its download state.
package com.github.abdularis.buttonprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * States: idle (a download arrow), indeterminate (waiting), determinate (a progress ring with the percent) and
 * finished (a check mark). A click reports onIdleButtonClick, onCancelButtonClick (while in progress) or
 * onFinishButtonClick to the listeners, according to the state.
 */
public class DownloadButtonProgress extends View {
    public interface OnClickListener {
        void onIdleButtonClick(View view);

        void onCancelButtonClick(View view);

        void onFinishButtonClick(View view);
    }

    private static final int STATE_IDLE = 1, STATE_INDETERMINATE = 2, STATE_DETERMINATE = 3, STATE_FINISHED = 4;
    private static final int MAX_PROGRESS = 100;

    private final List<OnClickListener> clickListeners = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int currState = STATE_IDLE;
    private int currProgress;

    /**
     * This stub reads none of the library's own XML attributes, such as its colors. It draws with
     * fixed colors, unlike the library, where they can be set in the layout.
     */
    public DownloadButtonProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        setOnClickListener(v -> dispatchClick());
    }

    public void addOnClickListener(OnClickListener listener) {
        if (!clickListeners.contains(listener)) clickListeners.add(listener);
    }

    public void setIdle() {
        currState = STATE_IDLE;
        currProgress = 0;
        invalidate();
    }

    public void setIndeterminate() {
        currState = STATE_INDETERMINATE;
        currProgress = 0;
        invalidate();
    }

    public void setDeterminate() {
        currState = STATE_DETERMINATE;
        currProgress = 0;
        setVisibility(View.VISIBLE);
        invalidate();
    }

    public void setFinish() {
        currState = STATE_FINISHED;
        currProgress = 0;
        invalidate();
    }

    public void setCurrentProgress(int progress) {
        if (currState != STATE_DETERMINATE) return;
        currProgress = Math.max(0, Math.min(MAX_PROGRESS, progress));
        invalidate();
    }

    private void dispatchClick() {
        for (OnClickListener listener : new ArrayList<>(clickListeners)) {
            if (currState == STATE_IDLE) listener.onIdleButtonClick(this);
            else if (currState == STATE_FINISHED) listener.onFinishButtonClick(this);
            else listener.onCancelButtonClick(this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight()), stroke = size / 12f;
        bounds.set(stroke, stroke, size - stroke, size - stroke);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.LTGRAY);
        canvas.drawOval(bounds, paint);
        paint.setColor(currState == STATE_FINISHED ? 0xFF2E7D32 : 0xFF1565C0);
        if (currState == STATE_DETERMINATE)
            canvas.drawArc(bounds, -90, 360f * currProgress / MAX_PROGRESS, false, paint);
        else if (currState != STATE_IDLE)
            canvas.drawOval(bounds, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(size / (currState == STATE_DETERMINATE ? 3.5f : 2f));
        String label = currState == STATE_IDLE ? "\u2193" : currState == STATE_INDETERMINATE ? "\u2026"
                : currState == STATE_DETERMINATE ? currProgress + "%" : "\u2713";
        canvas.drawText(label, size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2f, paint);
    }
}
