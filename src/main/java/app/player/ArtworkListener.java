package app.player;

import android.graphics.drawable.Drawable;

import k.c.a.n.a;
import k.c.a.n.v.r;
import k.c.a.r.e;
import k.c.a.r.i.h_2;

/**
 * Hands a successfully loaded image to the controller's player view as its default artwork.
 */
public class ArtworkListener implements e {
    public final PlayerController controller;

    public ArtworkListener(PlayerController controller) {
        this.controller = controller;
    }

    @Override
    public boolean m(r exception, Object model, h_2 target, boolean isFirstResource) {
        // A failed load changes nothing on the player view.
        return false;
    }

    @Override
    public boolean f(Object resource, Object model, h_2 target, a dataSource, boolean isFirstResource) {
        Drawable drawable = (Drawable) resource;
        controller.playerView.setDefaultArtwork(drawable);
        return true;
    }
}
