package com.flurry.android;

/**
 * Stand-in for Flurry's ad sizes (not served).
 */
public enum FlurryAdSize {
    BANNER_BOTTOM
}
