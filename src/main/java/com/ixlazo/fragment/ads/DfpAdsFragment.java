/*
 * Shows a banner from an ad manager unit and reloads it on demand. onCreateView builds the
 * PublisherAdView with the unit id from getUnitId and a listener that keeps the inherited loaded
 * flag in step with the result of the last load. load requests a fresh ad on the UI thread, and
 * onDestroy releases the view.
 */
package com.ixlazo.fragment.ads;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

public class DfpAdsFragment extends AdvertisementFragment {

  // Logging tag
  public static final String TAG = DfpAdsFragment.class.getName();

  PublisherAdView adView;

  /**
   * Posts to the UI thread because reload can come from a JavaScript thread; adView must exist,
   * so call only after onCreateView.
   */
  @Override public void load() {
    getActivity().runOnUiThread(new Runnable() {
      @Override public void run() {
        adView.loadAd(new PublisherAdRequest.Builder().build());
      }
    });
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    adView = new PublisherAdView(getActivity());
    adView.setAdUnitId(getUnitId());
    adView.setAdSizes(AdSize.BANNER);
    adView.setAdListener(new AdListener() {
      @Override public void onAdLoaded() {
        Log.d(TAG, "Ad loaded");
        loaded = true;
      }

      @Override public void onAdFailedToLoad(int errorCode) {
        Log.w(TAG, "Ad failed to load: " + errorCode);
        loaded = false;
      }
    });
    return adView;
  }

  @Override public void onDestroy() {
    // Null when the view was never created, for example when the fragment is destroyed before
    // onCreateView. The ad view is destroyed before super runs.
    if (adView != null) {
      adView.destroy();
    }

    super.onDestroy();
  }
}
