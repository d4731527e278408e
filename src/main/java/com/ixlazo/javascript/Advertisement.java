/*
 * Lets JavaScript show, hide and reload ad fragments inside R.id.container. Fragments are keyed by
 * using the provider name as their tag. show creates a fragment through
 * AdvertisementFragment.Factory, or reuses the tagged one when its unit id matches. hide and
 * reload act on the tagged fragment, and they do nothing when no fragment has that tag.
 */
package com.ixlazo.javascript;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.ixlazo.fragment.ads.AdvertisementFragment;
import com.melmevik.huddleupvt.R;

public class Advertisement {

  public static final String JS_INTERFACE_NAME = "seAdvertisement";

  private final FragmentActivity activity;
  private final FragmentManager fragmentManager;

  public Advertisement(FragmentActivity context) {
    activity = context;
    fragmentManager = activity.getSupportFragmentManager();
  }

  @JavascriptInterface public void hide(String provider) {
    Log.d(JS_INTERFACE_NAME, "hide(provider=" + provider + ")");
    FragmentTransaction ft = fragmentManager.beginTransaction();
    AdvertisementFragment f = (AdvertisementFragment) fragmentManager.findFragmentByTag(provider);

    // A transaction is only committed when there is a visible fragment to hide; otherwise it is
    // dropped, so hiding twice changes nothing.
    if (f != null && f.isVisible()) {
      ft.hide(f);
      ft.commit();
    }
  }

  @JavascriptInterface public void reload(String provider) {
    Log.d(JS_INTERFACE_NAME, "reload(provider=" + provider + ")");
    AdvertisementFragment f = (AdvertisementFragment) fragmentManager.findFragmentByTag(provider);

    // load in the fragments posts its work to the UI thread, so calling it from the JavaScript
    // thread is allowed.
    if (f != null) {
      f.load();
    }
  }

  @JavascriptInterface public void show(String provider, String unitId) {
    Log.d(JS_INTERFACE_NAME, "show(" +
        "provider=" + provider + ", " +
        "unitId=" + unitId + ")");
    FragmentTransaction ft = fragmentManager.beginTransaction();
    AdvertisementFragment f = (AdvertisementFragment) fragmentManager.findFragmentByTag(provider);

    // Reuse existing fragment if possible
    if (f == null || !unitId.equals(f.getUnitId())) {
      AdvertisementFragment old = f;
      f = (AdvertisementFragment) AdvertisementFragment.Factory.create(activity, provider, unitId);

      // Factory returns null for an unknown provider; then nothing is committed and any existing
      // fragment stays in place.
      if (f != null) {
        // The provider name is the fragment tag, so hide, reload and show find the same fragment
        // by it; a fragment for another unit id leaves first.
        if (old != null) {
          ft.remove(old);
        }
        ft.add(R.id.container, f, provider);
        ft.commit();
      }
    } else {
      // Same unit id: the ad is reloaded in place, and the fragment is unhidden only if it was
      // hidden.
      f.load();

      if (f.isHidden()) {
        ft.show(f);
        ft.commit();
      }
    }
  }
}
