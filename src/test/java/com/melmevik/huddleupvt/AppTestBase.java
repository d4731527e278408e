package com.melmevik.huddleupvt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.android.vending.billing.MarketBillingService;
import com.ixlazo.api.ApiServer;
import com.ixlazo.billing.Consts;
import com.melmevik.huddleupvt.event.BusProvider;
import com.melmevik.huddleupvt.event.WebViewLoadEvent;
import com.melmevik.huddleupvt.update.UpdateService;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts HomeActivity under Robolectric, as the app starts, and records what the page is sent. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

  protected static final String[] INTERFACES = { "seDevice", "seAppirater", "seDialog", "seActivityIndicator",
      "seAdvertisement", "seAudioPlayer", "seFacebookConnect" };

  /** Every URL posted on the bus for the web view, in order. */
  protected final List<String> loaded = new CopyOnWriteArrayList<String>();
  /**
   * One recorder per test, so finish can unregister exactly what start registered.
   */
  private final Recorder recorder = new Recorder(loaded);
  protected ActivityController<HomeActivity> controller;
  protected HomeActivity activity;
  protected WebView webView;
  protected ApiServer server;

  protected HomeActivity start() {
    // The recorder is registered only on the first start. A later start destroys the previous
    // activity first, so only one HomeActivity is live.
    if (controller == null) {
      BusProvider.getInstance().register(recorder);
    } else {
      controller.pause().stop().destroy();
    }
    // setup() drives the activity through create, start, resume and visible, as a launch does.
    controller = Robolectric.buildActivity(HomeActivity.class).setup();
    activity = controller.get();
    webView = (WebView) activity.findViewById(R.id.webview);
    idle();
    return activity;
  }

  /**
   * Unregistering keeps this test's recorder off the shared bus in later tests. The server is
   * stopped because every test serves on the same configured port.
   */
  @After public void finish() {
    if (controller != null) {
      controller.pause().stop().destroy();
      BusProvider.getInstance().unregister(recorder);
    }
    if (server != null) {
      server.stop();
    }
  }

  /** Otto finds only the methods that a class declares, so the subscriber is a class of its own. */
  public static final class Recorder {
    private final List<String> urls;

    Recorder(List<String> urls) {
      this.urls = urls;
    }

    @Subscribe public void onLoad(WebViewLoadEvent event) {
      urls.add(event.getUrl());
    }
  }

  protected static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  protected static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper until the page has been sent the URL, for work done on other threads. */
  protected void awaitLoaded(String url) throws InterruptedException {
    // Up to 500 rounds of 10 ms, about 5 seconds. Each round idles the main looper so posts from
    // other threads get delivered.
    for (int i = 0; i < 500 && !loaded.contains(url); i++) {
      Thread.sleep(10);
      idle();
    }
    assertTrue(url + " not in " + loaded, loaded.contains(url));
  }

  protected Object js(String name) {
    return shadowOf(webView).getJavascriptInterface(name);
  }

  protected String lastUrl() {
    return shadowOf(webView).getLastLoadedUrl();
  }

  /** Hands a link to the web view's client as the page's navigation does. */
  protected boolean click(String url) {
    boolean handled = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    idle();
    return handled;
  }

  protected static String link(String prefix, String json) throws Exception {
    return prefix + "/" + URLEncoder.encode(json, "UTF-8");
  }

  private static int apiPort() {
    // The port of the ixlazoApi address in config.properties, so the app's requests reach the
    // server started here.
    return URI.create(IxlazoApp.config.getProperty("ixlazoApi")).getPort();
  }

  /** The API server stand-in at the address that config.properties names. */
  protected ApiServer serve(File folder) throws Exception {
    server = new ApiServer(folder, apiPort());
    return server;
  }

  protected String served(String name) {
    return "http://localhost:" + apiPort() + "/bundles/" + name;
  }

  /** Binding to the market is the host's part: the market stand-in answers its bind intent. */
  protected static MarketBillingService registerMarket() {
    MarketBillingService market = new MarketBillingService(app());
    // From here on, a bind with the market action and package connects to the given service.
    shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
        new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE),
        new ComponentName(Consts.MARKET_PACKAGE, MarketBillingService.class.getName()), market);
    return market;
  }

  /** Runs the UpdateService intents that were started, as Android would, with their answers. */
  protected static void runStartedServices() throws Exception {
    // onHandleIntent is protected, so it is called by reflection. Each started intent runs on a
    // fresh UpdateService, and the loop goes on while handling starts further intents.
    Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
    handle.setAccessible(true);
    Intent intent;
    while ((intent = shadowOf(app()).getNextStartedService()) != null) {
      handle.invoke(Robolectric.buildService(UpdateService.class, intent).create().get(), intent);
      idle();
    }
  }
}
