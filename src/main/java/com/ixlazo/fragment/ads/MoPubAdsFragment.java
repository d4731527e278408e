/*
 * Shows a MoPub banner. onCreateView builds the MoPubView, attaches this fragment as its listener,
 * sets the unit id and turns on auto-refresh. load then asks the view for an ad on the UI thread.
 * The listener callbacks set or clear loaded, and onDestroy releases the view before the fragment
 * is torn down.
 */
package com.ixlazo.fragment.ads;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

public class MoPubAdsFragment extends AdvertisementFragment implements MoPubView.BannerAdListener {

  // Logging tag
  public static final String TAG = MoPubAdsFragment.class.getName();

  MoPubView moPubView;

  /**
   * Relies on moPubView from onCreateView; the base class calls load from onViewCreated, after
   * that view exists.
   */
  @Override public void load() {
    getActivity().runOnUiThread(new Runnable() {
      @Override public void run() {
        moPubView.loadAd();
      }
    });
  }

  @Override public void onBannerClicked(MoPubView banner) {}

  @Override public void onBannerCollapsed(MoPubView banner) {}

  @Override public void onBannerExpanded(MoPubView banner) {}

  @Override public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
    Log.w(TAG, "Ad failed to load: " + errorCode);
    loaded = false;
  }

  @Override public void onBannerLoaded(MoPubView banner) {
    Log.d(TAG, "Ad loaded");
    loaded = true;
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    moPubView = new MoPubView(getActivity());
    moPubView.setBannerAdListener(this);
    moPubView.setAdUnitId(getUnitId());
    moPubView.setAutorefreshEnabled(true);
    return moPubView;
  }

  @Override public void onDestroy() {
    // The view is null if onCreateView never ran.
    if (moPubView != null) {
      moPubView.destroy();
    }

    super.onDestroy();
  }
}
