/*
 * Builds banner-ad fragments by provider name and gives them a shared lifecycle. Factory.create
 * maps a provider name to a concrete fragment class and passes the unit id in the fragment
 * arguments. onCreate reads the id from those arguments on first creation, or from the bundle
 * written by onSaveInstanceState after recreation. Once the view exists, onViewCreated calls the
 * subclass's load, so subclasses can use views built in onCreateView. Subclasses set loaded from
 * their ad callbacks.
 */
package com.ixlazo.fragment.ads;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class AdvertisementFragment extends Fragment {

  // Fragment argument keys
  public static final String EXTRA_UNIT_ID = "unitId";

  /**
   * Null until onCreate runs; kept across recreation through the saved-state bundle.
   */
  protected String unitId;
  /**
   * Stays false until a subclass callback reports a delivered ad, and goes back to false on a
   * reported failure.
   */
  protected boolean loaded = false;

  public String getUnitId() {
    return unitId;
  }

  public boolean isLoaded() {
    return loaded;
  }

  /**
   * Called from onViewCreated and again by outside callers to reload, so it runs once per view
   * creation and then on every reload request.
   */
  public abstract void load();

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // A null bundle means first creation, so the id comes from the arguments set by
    // Factory.create; otherwise it comes from what onSaveInstanceState wrote.
    if (savedInstanceState == null) {
      Bundle args = getArguments();
      unitId = args.getString(EXTRA_UNIT_ID);
    } else {
      unitId = savedInstanceState.getString(EXTRA_UNIT_ID);
    }
  }

  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString(EXTRA_UNIT_ID, unitId);
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    load();
  }

  public static class Factory {
    // Providers
    public static final String PROVIDER_DFP = "DoubleClickForPublishers";
    public static final String PROVIDER_FLURRY = "Flurry";
    public static final String PROVIDER_MOPUB = "MoPub";

    // Logging tag
    private static final String TAG = Factory.class.getName();

    /**
     * Provider name to fragment class name; wrapped as unmodifiable, so it cannot change after
     * static initialisation.
     */
    private static final Map<String, String> PROVIDER_MAP;

    static {
      Map<String, String> map = new HashMap<String, String>() {{
        put(PROVIDER_MOPUB, MoPubAdsFragment.class.getName());
        put(PROVIDER_DFP, DfpAdsFragment.class.getName());
        put(PROVIDER_FLURRY, FlurryAdsFragment.class.getName());
      }};
      PROVIDER_MAP = Collections.unmodifiableMap(map);
    }

    /**
     * Returns null for an unknown provider, and the lookup is case-sensitive: "Flurry" yields a
     * FlurryAdsFragment with unitId in its arguments, while "flurry" logs and returns null.
     */
    public static Fragment create(Context context, String provider, String unitId) {
      Fragment fragment = null;

      String className = PROVIDER_MAP.get(provider);
      if (className == null) {
        Log.d(TAG, "Unknown advertisement provider: " + provider);
      } else {
        Bundle args = new Bundle();
        args.putString(EXTRA_UNIT_ID, unitId);
        fragment = Fragment.instantiate(context, className, args);
      }

      return fragment;
    }
  }
}
