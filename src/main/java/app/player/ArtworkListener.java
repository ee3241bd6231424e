/*
 * Glide listener that, once a drawable loads, sets it as the default artwork of the controller's
 * PlayerView. A failed load returns false, so Glide's own failure handling runs.
 */
package app.player;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public class ArtworkListener implements RequestListener<Drawable> {
    public final PlayerController controller;

    public ArtworkListener(PlayerController controller) {
        this.controller = controller;
    }

    @Override
    public boolean onLoadFailed(GlideException exception, Object model, Target<Drawable> target, boolean isFirstResource) {
        return false;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        controller.playerView.setDefaultArtwork(resource);
        // Returning true tells Glide the drawable was consumed here, so the request's target is
        // not given it too.
        return true;
    }
}
