/*
 * Drives the seAdvertisement JavaScript interface of a started HomeActivity and checks the banner
 * fragments it manages, each found in the activity's fragment manager under its provider name as
 * tag. Each test calls show or hide, then idles the main looper so the queued fragment
 * transactions have run before the banner is looked up.
 */
package com.melmevik.huddleupvt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.ixlazo.fragment.ads.AdvertisementFragment;
import com.ixlazo.javascript.Advertisement;

import org.junit.Before;
import org.junit.Test;

public class AdvertisementTest extends AppTestBase {

  private Advertisement ads;

  @Before public void startApp() {
    start();
    ads = (Advertisement) js("seAdvertisement");
  }

  /**
   * Idles first, since show and hide only queue fragment work; returns null when no fragment
   * carries the tag.
   */
  private AdvertisementFragment banner(String provider) {
    idle();
    return (AdvertisementFragment) activity.getSupportFragmentManager().findFragmentByTag(provider);
  }

  @Test public void moPubBannerIsShownHiddenReusedAndReplaced() {
    ads.show("MoPub", "unit-1");
    AdvertisementFragment first = banner("MoPub");
    assertTrue(first.isLoaded());
    assertEquals(R.id.container, ((View) first.getView().getParent()).getId());

    ads.hide("MoPub");
    assertTrue(banner("MoPub").isHidden());
    ads.show("MoPub", "unit-1");
    assertSame(first, banner("MoPub"));
    assertFalse(first.isHidden());

    // A new unit id for the same provider replaces the banner: the new fragment has unit-2 and the
    // first is no longer added.
    ads.show("MoPub", "unit-2");
    assertEquals("unit-2", banner("MoPub").getUnitId());
    assertFalse(first.isAdded());
    // A provider name with no banner type adds nothing under that tag.
    ads.show("Unknown", "unit-1");
    assertNull(banner("Unknown"));
  }

  @Test public void flurryAndDfpBannersLoad() {
    ads.show("Flurry", "space-1");
    ads.show("DoubleClickForPublishers", "/1234/banner");
    assertTrue(banner("Flurry").isLoaded());
    assertTrue(banner("DoubleClickForPublishers").isLoaded());
  }

  @Test public void emptyUnitIdLeavesTheBannerNotLoaded() {
    ads.show("MoPub", "");
    // An empty unit id still adds the fragment, but it never loads.
    assertFalse(banner("MoPub").isLoaded());
  }
}
