package com.flurry.android;

import android.util.Log;

/**
 * Stand-in for Flurry's analytics (not served): counts and logs page views.
 */
public final class FlurryAgent {

    private static int pageViews;

    private FlurryAgent() {
    }

    public static synchronized void onPageView() {
        pageViews++;
        Log.d("FlurryAgent", "Page view " + pageViews);
    }
}
