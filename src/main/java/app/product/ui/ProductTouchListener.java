package app.product.ui;

import android.view.MotionEvent;
import android.view.View;

public final class ProductTouchListener implements View.OnTouchListener {
    public final TouchHandler.TouchTarget target;
    public ProductTouchListener(TouchHandler.TouchTarget target) {
        this.target = target;
    }
    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        TouchHandler.onTouchAlpha(target, view, event);
        return false;
    }
}
