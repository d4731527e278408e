package com.google.android.gms.ads.doubleclick;

/**
 * Stand-in for Google's DFP ad request (not served).
 */
public final class PublisherAdRequest {

    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    private PublisherAdRequest() {
    }

    public static final class Builder {
        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
