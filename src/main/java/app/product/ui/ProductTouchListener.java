/*
 * Passes each touch event and its holder to ProductAdapter.onTouchAlpha, then returns false so the
 * view's own touch and click handling still runs.
 */
package app.product.ui;

import android.view.MotionEvent;
import android.view.View;

public final class ProductTouchListener implements View.OnTouchListener {
    public final ProductAdapter.ProductViewHolder target;
    public ProductTouchListener(ProductAdapter.ProductViewHolder target) {
        this.target = target;
    }
    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        ProductAdapter.onTouchAlpha(target, view, event);
        return false;
    }
}
