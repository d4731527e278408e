package com.mopub.mobileads;

import android.content.Context;
import android.text.TextUtils;
import android.widget.FrameLayout;

import standin.PlaceholderBanner;

/**
 * Stand-in for MoPub's banner view (not served, ads are not rebuilt): loading shows a
 * placeholder banner, or fails without an ad unit id.
 */
public class MoPubView extends FrameLayout {

    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);

        void onBannerExpanded(MoPubView banner);

        void onBannerCollapsed(MoPubView banner);
    }

    private BannerAdListener listener;
    private String adUnitId;
    private boolean autorefreshEnabled;

    public MoPubView(Context context) {
        super(context);
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Only changes the placeholder's label. The SDK reloads the ad on a timer while autorefresh is
     * on, which never happens here.
     */
    public void setAutorefreshEnabled(boolean enabled) {
        autorefreshEnabled = enabled;
    }

    public void loadAd() {
        if (TextUtils.isEmpty(adUnitId)) {
            removeAllViews();
            listener.onBannerFailed(this, MoPubErrorCode.MISSING_AD_UNIT_ID);
        } else {
            PlaceholderBanner.showIn(this, autorefreshEnabled ? "MoPub ad (refreshing)" : "MoPub ad", 0xFF2E7D32);
            listener.onBannerLoaded(this);
        }
    }

    public void destroy() {
        removeAllViews();
        listener = null;
    }
}
