package app.player;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.util.Util;

/**
 * What the player is asked to play: the stream and its artwork, subtitle and preview sprite, and how to start it.
 */
public final class PlaybackRequest {
    public final String url, artworkUrl, subtitleUrl;
    private final String previewUrl;
    public final boolean adsEnabled, resumeEnabled, playWhenReady;
    public final long startPosition;

    public PlaybackRequest(String url, String artworkUrl, String subtitleUrl, String previewUrl, boolean adsEnabled,
                           boolean resumeEnabled, boolean playWhenReady, long startPosition) {
        this.url = url;
        this.artworkUrl = artworkUrl;
        this.subtitleUrl = subtitleUrl;
        this.previewUrl = previewUrl;
        this.adsEnabled = adsEnabled;
        this.resumeEnabled = resumeEnabled;
        this.playWhenReady = playWhenReady;
        this.startPosition = startPosition;
    }

    /** An HLS stream is told by its URL (an .m3u8 playlist). */
    public boolean isHls() {
        return Util.inferContentType(Uri.parse(url)) == C.TYPE_HLS;
    }

    public String previewUrl() {
        return previewUrl;
    }
}
