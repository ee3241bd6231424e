package app.util.ui.market.models;

import android.content.Context;
import android.text.format.Formatter;

import com.welmenex.filmaa.Firouzeh.R;

import org.json.JSONObject;

/** A playable source or a downloadable file of a product. quality indexes QUALITY_ICONS and QUALITY_TITLES. */
public class ProductFile {
    public static final int[] QUALITY_ICONS = {R.drawable.audio, R.drawable.quality_sd, R.drawable.quality_hd,
            R.drawable.quality_fhd};
    public static final int[] QUALITY_TITLES = {R.string.quality_audio, R.string.quality_sd, R.string.quality_hd,
            R.string.quality_fhd};

    public String url;
    public int quality;
    public String title;
    public CharSequence size;
    /** The product image, set by the product page before a download starts. */
    public String image;
    /** Where playback starts, in ms. */
    public long position;

    public void parse(Context context, JSONObject json) {
        url = json.optString("url");
        quality = Math.max(0, Math.min(QUALITY_ICONS.length - 1, json.optInt("quality")));
        title = json.optString("title");
        long bytes = json.optLong("size");
        size = bytes > 0 ? Formatter.formatShortFileSize(context, bytes) : "";
        position = json.optLong("position");
    }
}
