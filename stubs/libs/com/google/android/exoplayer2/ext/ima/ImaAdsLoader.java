// Stand-in for ExoPlayer's IMA extension (not served by any registry): an ads loader that loads no ads, so AdsMediaSource plays the content alone.
package com.google.android.exoplayer2.ext.ima;

import android.content.Context;
import android.net.Uri;

import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ads.AdPlaybackState;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.ui.AdViewProvider;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.util.Assertions;

import java.io.IOException;

public final class ImaAdsLoader implements AdsLoader {

    public static final class Builder {
        private final Context context;
        private ImaSdkSettings imaSdkSettings;
        private int vastLoadTimeoutMs = -1;
        private AdEvent.AdEventListener adEventListener;

        public Builder(Context context) {
            this.context = Assertions.checkNotNull(context).getApplicationContext();
        }

        public Builder setImaSdkSettings(ImaSdkSettings imaSdkSettings) {
            this.imaSdkSettings = Assertions.checkNotNull(imaSdkSettings);
            return this;
        }

        public Builder setVastLoadTimeoutMs(int vastLoadTimeoutMs) {
            Assertions.checkArgument(vastLoadTimeoutMs > 0);
            this.vastLoadTimeoutMs = vastLoadTimeoutMs;
            return this;
        }

        public Builder setAdEventListener(AdEvent.AdEventListener adEventListener) {
            this.adEventListener = Assertions.checkNotNull(adEventListener);
            return this;
        }

        public ImaAdsLoader buildForAdTag(Uri adTagUri) {
            return new ImaAdsLoader(context, Assertions.checkNotNull(adTagUri), imaSdkSettings, vastLoadTimeoutMs, adEventListener);
        }
    }

    private final Context context;
    private final Uri adTagUri;
    private final ImaSdkSettings imaSdkSettings;
    private final int vastLoadTimeoutMs;
    private final AdEvent.AdEventListener adEventListener;
    private Player player;
    private EventListener eventListener;

    private ImaAdsLoader(Context context, Uri adTagUri, ImaSdkSettings imaSdkSettings, int vastLoadTimeoutMs,
                         AdEvent.AdEventListener adEventListener) {
        this.context = context;
        this.adTagUri = adTagUri;
        this.imaSdkSettings = imaSdkSettings;
        this.vastLoadTimeoutMs = vastLoadTimeoutMs;
        this.adEventListener = adEventListener;
    }

    @Override
    public void setPlayer(Player player) {
        this.player = player;
    }

    @Override
    public void release() {
        player = null;
        eventListener = null;
    }

    @Override
    public void setSupportedContentTypes(int... contentTypes) {
        // No ad media is ever loaded, so there is no content type to filter.
    }

    @Override
    public void start(AdsMediaSource adsMediaSource, DataSpec adTagDataSpec, Object adsId,
                      AdViewProvider adViewProvider, EventListener eventListener) {
        // An ad playback state with no ad groups: the ads source publishes the content timeline as is.
        this.eventListener = eventListener;
        eventListener.onAdPlaybackState(new AdPlaybackState(adsId));
    }

    @Override
    public void stop(AdsMediaSource adsMediaSource, EventListener eventListener) {
        if (this.eventListener == eventListener) this.eventListener = null;
    }

    @Override
    public void handlePrepareComplete(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup) {
        // Never reached: the ad playback state holds no ads to prepare.
    }

    @Override
    public void handlePrepareError(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup,
                                   IOException exception) {
        // Never reached: the ad playback state holds no ads to prepare.
    }
}
