package app.util.ui.main.home;

import org.json.JSONArray;

/**
 * Receives the slides a main-screen fragment loaded (null for none) and their auto-scroll delay.
 */
public interface SlidesListener {
    void onSlidesLoaded(JSONArray slides, int autoScrollDelay);
}
