package com.flurry.android;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import standin.PlaceholderBanner;

/**
 * Stand-in for Flurry's ads (not served, ads are not rebuilt): an ad space is received unless
 * its name is empty, and displaying it shows a placeholder banner.
 */
public final class FlurryAds {

    private static FlurryAdListener listener;

    private FlurryAds() {
    }

    public static void setAdListener(FlurryAdListener adListener) {
        listener = adListener;
    }

    public static void fetchAd(Context context, String adSpace, ViewGroup container, FlurryAdSize size) {
        // Answers within the call; Flurry answers after a network fetch.
        if (TextUtils.isEmpty(adSpace) || !listener.shouldDisplayAd(adSpace, FlurryAdType.WEB_BANNER)) {
            listener.spaceDidFailToReceiveAd(adSpace);
        } else {
            listener.spaceDidReceiveAd(adSpace);
        }
    }

    public static void displayAd(Context context, String adSpace, ViewGroup container) {
        PlaceholderBanner.showIn(container, "Flurry ad", 0xFF6A1B9A);
        listener.onRendered(adSpace);
    }
}
