package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

import standin.PlaceholderBanner;

/**
 * Stand-in for Google's DFP banner view (not served, ads are not rebuilt): loading shows a
 * placeholder banner, or fails without an ad unit id or size.
 */
public class PublisherAdView extends FrameLayout {

    private AdListener listener;
    private String adUnitId;
    private AdSize[] adSizes;

    public PublisherAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSizes(AdSize... adSizes) {
        this.adSizes = adSizes;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Calls the listener before returning, where the SDK loads over the network and reports later.
     * A missing unit id or size throws in the SDK.
     */
    public void loadAd(PublisherAdRequest request) {
        if (TextUtils.isEmpty(adUnitId) || adSizes == null || adSizes.length == 0) {
            removeAllViews();
            listener.onAdFailedToLoad(PublisherAdRequest.ERROR_CODE_INVALID_REQUEST);
        } else {
            PlaceholderBanner.showIn(this, "DFP ad " + adSizes[0].getWidth() + "x" + adSizes[0].getHeight(), 0xFF1565C0);
            listener.onAdLoaded();
        }
    }

    public void destroy() {
        removeAllViews();
        listener = new AdListener() {
        };
    }
}
