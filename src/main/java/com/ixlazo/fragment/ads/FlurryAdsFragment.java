/*
 * Shows a Flurry banner inside a plain FrameLayout. onCreate registers this fragment as the Flurry
 * ad listener, and onCreateView builds the container. load, which runs once the view exists, asks
 * Flurry on the UI thread to fetch an ad for the unit id into that container. When Flurry reports
 * the ad space as received, the ad is displayed in the same container and loaded is set; a failed
 * fetch or render clears it.
 */
package com.ixlazo.fragment.ads;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAdType;
import com.flurry.android.FlurryAds;

public class FlurryAdsFragment extends AdvertisementFragment implements FlurryAdListener {

  // Logging tag
  public static final String TAG = FlurryAdsFragment.class.getName();

  /**
   * Container for the banner; null until onCreateView, which the base class guarantees has run
   * before load.
   */
  FrameLayout mBanner;

  @Override public void load() {
    getActivity().runOnUiThread(new Runnable() {
      @Override public void run() {
        FlurryAds.fetchAd(getActivity(), getUnitId(), mBanner, FlurryAdSize.BANNER_BOTTOM);
      }
    });
  }

  @Override public void onAdClicked(String adSpace) {}

  @Override public void onAdClosed(String adSpace) {}

  @Override public void onAdOpened(String adSpace) {}

  @Override public void onApplicationExit(String adSpace) {}

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    FlurryAds.setAdListener(this);
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mBanner = new FrameLayout(getActivity());
    return mBanner;
  }

  @Override public void onRenderFailed(String adSpace) {
    Log.w(TAG, "Ad render failed: " + adSpace);
    loaded = false;
  }

  @Override public void onRendered(String adSpace) {}

  @Override public void onVideoCompleted(String adSpace) {}

  /**
   * Accepts every ad type for every space.
   */
  @Override public boolean shouldDisplayAd(String adSpace, FlurryAdType adtype) { return true; }

  @Override public void spaceDidFailToReceiveAd(String adSpace) {
    Log.w(TAG, "Ad failed to load: " + adSpace);
    loaded = false;
  }

  @Override public void spaceDidReceiveAd(String adSpace) {
    Log.d(TAG, "Ad received: " + adSpace);
    // Display goes into the same container the fetch targeted, and loaded becomes true only after
    // display is requested.
    FlurryAds.displayAd(getActivity(), adSpace, mBanner);
    loaded = true;
  }
}
