/*
 * Builds display names for ExoPlayer tracks from their Format. getTrackName settles the track
 * type, then joins resolution and bitrate labels for video, or language, channel and bitrate
 * labels for audio, and uses just the language for anything else. Empty labels are dropped while
 * joining, and a name that ends up empty becomes the unknown-track string. The strings come from
 * the Resources given at construction.
 */
package app.player.track;

import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.exoplayer2.Format;
import com.welmenex.filmaa.Firouzeh.R;

import java.util.Locale;

import com.google.android.exoplayer2.ui.TrackNameProvider;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;

/**
 * A {@link TrackNameProvider} that builds display names for tracks.
 */
public class TrackNameFormatter implements TrackNameProvider {
    /**
     * Creates instance of {@link TrackNameFormatter} with track names obtained from given resources
     *
     * @param resources {@link Resources} instance to obtain strings from
     */
    public TrackNameFormatter(Resources resources) {
        // Resources is required; the channel, bitrate, joined and unknown-track strings all come
        // from it.
        if (resources == null)
            throw new NullPointerException();
        this.resources = resources;
    }

    /**
     * The type comes from MimeTypes.getTrackType first; the fallbacks run only when it yields -1.
     */
    @Override
    public String getTrackName(Format format) {
        String trackName;
        int trackType = MimeTypes.getTrackType(format.sampleMimeType);
        // Guess the type from format.codecs, then from resolution fields (width, height), then from
        // the channel count.
        if (trackType == -1) {
            // Types follow ExoPlayer's numbering: 2 is video, 1 is audio, -1 is unknown.
            if (MimeTypes.getVideoMediaMimeType(format.codecs) != null) {
                trackType = 2;
            } else if (MimeTypes.getAudioMediaMimeType(format.codecs) != null) {
                trackType = 1;
            } else if (format.width != Format.NO_VALUE || format.height != Format.NO_VALUE) {
                // A width or height alone is enough to treat the track as video.
                trackType = 2;
            } else if (format.channelCount != Format.NO_VALUE || format.sampleRate != Format.NO_VALUE) {
                trackType = 1;
            } else {
                trackType = -1;
            }
        }
        if (trackType == 2) {
            trackName = this.joinLabels(this.buildResolutionLabel(format), this.buildBitrateLabel(format));
        } else if (trackType == 1) {
            trackName = this.joinLabels(this.buildLanguageLabel(format), this.buildAudioChannelLabel(format), this.buildBitrateLabel(format));
        } else {
            // Text and unknown tracks get only the language, which may be empty.
            trackName = this.buildLanguageLabel(format);
        }

        // If every label was empty, the unknown-track string is returned instead of an empty name.
        return trackName.length() == 0 ? this.resources.getString(R.string.exo_track_unknown) : trackName;
    }

    private String buildResolutionLabel(Format format) {
        // Needs both width and height set; only height is shown, e.g. height=720 gives "720p " with a trailing space.
        return (format.width == Format.NO_VALUE || format.height == Format.NO_VALUE) ? "" : format.height + "p ";
    }

    public final String buildLanguageLabel(Format format) {
        // An explicit label wins over the language code.
        if (!TextUtils.isEmpty(format.label)) {
            return format.label;
        } else {
            String language = format.language;

            // "und" is the undetermined language code, so it yields no label.
            if (TextUtils.isEmpty(language) || "und".equals(language)) {
                return "";
            } else {
                // Locale.forLanguageTag parses full BCP 47 tags such as "pt-BR"; older platforms
                // use the plain Locale constructor.
                Locale languageLocale = Util.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? Locale.forLanguageTag(language) : new Locale(language);

                return languageLocale.getDisplayLanguage();
            }
        }
    }

    public final String buildBitrateLabel(Format format) {
        String bitrateText;
        int bitrate = format.bitrate;

        if (bitrate == -1) {
            bitrateText = "";
        } else if (bitrate > 1000000) {
            float megaBits = bitrate / (1000 * 1000f);
            bitrateText = resources.getString(R.string.player_track_selector_bitrate_mb, megaBits);
        } else {
            // Integer division drops the remainder: 128,500 gives 128.
            int kiloBits = bitrate / 1000;
            bitrateText = this.resources.getString(R.string.player_track_selector_bitrate_kb, kiloBits);
        }

        return bitrateText;
    }

    private String buildAudioChannelLabel(Format format) {
        int channelCount = format.channelCount;

        // Missing or non-positive counts produce no label.
        if (channelCount == -1 || channelCount < 1) {
            return "";
        } else {
            switch (channelCount) {
                case 1:
                    return resources.getString(R.string.exo_track_mono);
                case 2:
                    return resources.getString(R.string.exo_track_stereo);
                // Six or seven channels both read as 5.1; 3 to 5 and more than 8 fall to the
                // generic surround string.
                case 6:
                case 7:
                    return resources.getString(R.string.exo_track_surround_5_point_1);
                case 8:
                    return resources.getString(R.string.exo_track_surround_7_point_1);
                default:
                    return resources.getString(R.string.exo_track_surround);
            }
        }
    }

    public final String joinLabels(String...labels) {
        String label = "";

        for (String l : labels) {
            // Empty labels are skipped, so ("English", "", "128") joins only English and 128, with
            // each earlier result passed as the first argument of the list format.
            if (l.length() > 0) {
                if (TextUtils.isEmpty(label)) {
                    label = l;
                } else {
                    label = resources.getString(R.string.exo_item_list, label, l);
                }
            }
        }

        return label;
    }

    public final Resources resources;
}
