/*
 * Robolectric tests of three player rules. The first is the labels TrackNameFormatter builds for
 * video, audio and text formats. The second is the retry delay and retry count RetryPolicy gives
 * for load errors of each type. The third is how PlayerController cuts one tile out of a preview
 * sprite for a scrub position. Formats are built with ExoPlayer's Format.Builder, and each case
 * compares the exact label, delay or tile.
 */
package app.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy.LoadErrorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Collections;

import app.player.track.RetryPolicy;
import app.player.track.TrackNameFormatter;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {
    static Format.Builder f() {
        return new Format.Builder();
    }

    /** Track labels: video = height + bitrate, audio = language + channels + bitrate, else language; empty = unknown. */
    @Test
    public void trackNames() {
        TrackNameFormatter n = new TrackNameFormatter(RuntimeEnvironment.getApplication().getResources());
        // A height of 720 gives 720p, and the 1500000 peak bitrate shows as 1.50 Mbps after a " ,
        // " separator.
        assertEquals("720p , 1.50 Mbps", n.getTrackName(f().setSampleMimeType("video/avc").setWidth(1280).setHeight(720).setPeakBitrate(1500000).build()));
        // With no bitrate the label keeps the space after the height; a codec string alone is
        // enough for the format to be labelled as video.
        assertEquals("360p ", n.getTrackName(f().setCodecs("avc1.42e01e").setWidth(640).setHeight(360).build()));
        // With no width the height part is left out. 1000000 bps shows as 1000 kbps, while 1500000
        // above showed in Mbps.
        assertEquals("1000 kbps", n.getTrackName(f().setSampleMimeType("video/avc").setHeight(720).setPeakBitrate(1000000).build()));
        // 128900 bps shows as 128 kbps, so the kbps value is cut down, not rounded.
        assertEquals("English, Stereo, 128 kbps", n.getTrackName(f().setSampleMimeType("audio/mpeg").setLanguage("en").setChannelCount(2).setPeakBitrate(128900).build()));
        // A sample rate without a mime type is still labelled as audio; with no bitrate the label
        // ends after the channels.
        assertEquals("Persian, Mono", n.getTrackName(f().setSampleRate(8000).setLanguage("fa").setChannelCount(1).build()));
        String[] channels = {"5.1 surround sound", "5.1 surround sound", "7.1 surround sound", "Surround sound"};
        // Six and seven channels both read as 5.1, eight as 7.1, and four as plain surround.
        int[] counts = {6, 7, 8, 4};
        for (int i = 0; i < 4; i++)
            assertEquals(channels[i], n.getTrackName(f().setSampleMimeType("audio/mp4a-latm").setChannelCount(counts[i]).build()));
        // A label takes the place of the language.
        assertEquals("Farsi", n.getTrackName(f().setSampleMimeType("application/x-subrip").setLabel("Farsi").setLanguage("en").build()));
        // The undetermined language code "und" gives Unknown.
        assertEquals("Unknown", n.getTrackName(f().setSampleMimeType("application/x-subrip").setLanguage("und").build()));
    }

    /** Loads retry without limit; only a failed HTTP load waits 5 s, any other error is not retried. */
    @Test
    public void retryDelayOnlyForHttpFailures() {
        RetryPolicy policy = new RetryPolicy();
        DataSpec spec = new DataSpec(android.net.Uri.parse("http://127.0.0.1/x"));
        // Two HTTP failures (a bad response code and a failed open) and two other errors.
        IOException[] errors = {new HttpDataSource.InvalidResponseCodeException(503, null, Collections.emptyMap(), spec),
                new HttpDataSource.HttpDataSourceException("refused", spec, HttpDataSource.HttpDataSourceException.TYPE_OPEN),
                new ParserException("bad"), new IOException("other")};
        // HTTP failures wait 5000 ms; C.TIME_UNSET means the load is not retried.
        long[] delays = {5000, 5000, C.TIME_UNSET, C.TIME_UNSET};
        for (int i = 0; i < errors.length; i++)
            assertEquals(delays[i], policy.getRetryDelayMsFor(new LoadErrorInfo(new LoadEventInfo(1, spec, 0),
                    new MediaLoadData(C.DATA_TYPE_MEDIA), errors[i], 3)));
        // Integer.MAX_VALUE as the minimum retry count leaves retries without a limit.
        assertEquals(Integer.MAX_VALUE, policy.getMinimumLoadableRetryCount(C.DATA_TYPE_MEDIA));
    }

    /** The scrub preview is the tile of a 5×5 sprite that matches position / duration (clamped to the last one). */
    @Test
    public void previewTileForPosition() {
        Context context = RuntimeEnvironment.getApplication();
        ImageView view = new ImageView(context);
        PlayerController controller = new PlayerController(context, null, view, null, null);
        controller.loadPreview(500, 1000);
        // With no sprite set yet, loadPreview leaves the view without a drawable.
        assertNull(view.getDrawable());
        Bitmap sprite = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 320; x++)
            for (int y = 0; y < 180; y++) sprite.setPixel(x, y, 0xFF000000 | (x / 64 + y / 36 * 5));
        controller.previewBitmap = sprite;
        // Each case is position, duration and expected tile. 3000 of 6000 is half of 25 tiles,
        // 12.5, so tile 12. 5999 gives 24.99, so tile 24. 9000 lies past the end and is held at
        // the last tile, 24.
        long[][] cases = {{0, 6000, 0}, {3000, 6000, 12}, {5999, 6000, 24}, {9000, 6000, 24}};
        for (long[] c : cases) {
            controller.loadPreview(c[0], c[1]);
            Bitmap tile = ((BitmapDrawable) view.getDrawable()).getBitmap();
            assertEquals(64, tile.getWidth());
            // Masking off the alpha of a pixel inside the tile gives back that tile's number.
            assertEquals(c[2], tile.getPixel(10, 10) & 0xFFFFFF);
        }
    }
}
