// Stand-in for Google Mobile Ads' AdLoader: with no ad network here, loadAds hands the native
// listener as many placeholder ads as it is asked for, and is no longer loading at the last one.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

public class AdLoader {

    private final UnifiedNativeAd.OnUnifiedNativeAdLoadedListener nativeListener;
    private boolean loading;

    private AdLoader(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener nativeListener) {
        this.nativeListener = nativeListener;
    }

    public boolean isLoading() {
        return loading;
    }

    public void loadAds(AdRequest adRequest, int count) {
        for (int i = 1; i <= count; i++) {
            loading = i < count;
            nativeListener.onUnifiedNativeAdLoaded(new UnifiedNativeAd("Ad " + i));
        }
    }

    public static class Builder {

        private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener nativeListener;

        public Builder(Context context, String adUnitId) {
        }

        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
            this.nativeListener = listener;
            return this;
        }

        /**
         * The listener is dropped here, so onAdFailedToLoad is never called, whereas the library's
         * AdLoader reports load failures to it.
         */
        public Builder withAdListener(AdListener adListener) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(nativeListener);
        }
    }
}
