package com.melmevik.huddleupvt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.google.common.base.Charsets;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.google.common.util.concurrent.MoreExecutors;
import com.ixlazo.billing.Consts;
import com.ixlazo.fragment.DownloadFragment;
import com.ixlazo.fragment.OnCompleteCallback;
import com.ixlazo.javascript.ActivityIndicator;
import com.ixlazo.javascript.AndroidDevice;
import com.ixlazo.javascript.Appirater;
import com.ixlazo.javascript.Dialog;
import com.melmevik.huddleupvt.event.WebViewLoadEvent;
import com.melmevik.huddleupvt.update.UpdateManager;

import java.io.File;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class HomeActivityTest extends AppTestBase {

  @Rule public TemporaryFolder folder = new TemporaryFolder();

  @Test public void startLoadsTheBundledPageWithEveryInterface() throws Exception {
    start();

    // The first page is the bundled index URL, which the content resolver can open, as read below.
    assertEquals(HomeActivity.INDEX_URL, lastUrl());
    for (String name : INTERFACES) {
      assertNotNull(name, js(name));
    }
    // Robolectric's pipe is a file: let the provider's writer finish inside openFile, before the read.
    ShadowPausedAsyncTask.overrideExecutor(MoreExecutors.directExecutor());
    byte[] page = ByteStreams.toByteArray(activity.getContentResolver().openInputStream(Uri.parse(HomeActivity.INDEX_URL)));
    assertTrue(new String(page, Charsets.UTF_8).contains("device://ui/hideSplashScreen"));
  }

  @Test public void deviceAnswersThroughThePage() throws Exception {
    start();
    AndroidDevice device = (AndroidDevice) js("seDevice");

    device.getSysInfo("sysInfo");
    // The system info callback gets one JSON object, beginning with the locale.
    assertTrue(lastUrl(), lastUrl().startsWith("javascript:sysInfo({\"locale\":"));
    // The device id is the same on every call.
    assertEquals(device.getDeviceId(), device.getDeviceId());
    // networkId is read from the config the app was built with.
    assertEquals("1", new JSONObject(device.getConfig()).getString("networkId"));
    // With no downloaded bundle, the configuration is read from the assets.
    assertEquals(UpdateManager.ASSETS_CONFIGURATION_PATH, device.getConfigurationPath());
  }

  @Test public void answersBecomeJavaScriptLiterals() throws Exception {
    // Trace: the string is quoted with its inner quotes escaped, the JSONObject is written as the
    // object literal {"k":1}, the enum as its quoted name "PURCHASED", and null as the bare
    // literal null, all joined by commas inside fn(...).
    assertEquals("javascript:fn(\"say \\\"hi\\\"\",{\"k\":1},\"PURCHASED\",null)", WebViewLoadEvent.asJsFunction("fn",
        "say \"hi\"", new JSONObject().put("k", 1), Consts.PurchaseState.PURCHASED, null).getUrl());
  }

  @Test public void dialogButtonRunsItsCallback() {
    start();
    ((Dialog) js("seDialog")).show("Title", "<b>Sure?</b>", new String[] { "no", "yes" }, new String[] { "No", "Yes" });

    // The callback names and labels are matched by position, so the negative button runs the first
    // callback, no.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    idle();
    assertEquals("javascript:no()", lastUrl());
  }

  @Test public void activityIndicatorShowsOnlyWhileTheAppIsVisible() {
    start();
    ActivityIndicator indicator = (ActivityIndicator) js("seActivityIndicator");

    indicator.show();
    assertTrue(indicator.isShowing());
    indicator.hide();
    assertFalse(indicator.isShowing());
    // Once the activity is paused, show no longer brings the indicator up.
    controller.pause();
    indicator.show();
    assertFalse(indicator.isShowing());
  }

  @Test public void appiraterPromptsOnceTheThresholdsAreReached() {
    start();
    Appirater appirater = (Appirater) js("seAppirater");
    appirater.setMarketApplicationId("huddleupvt");
    appirater.setNumberOfStartsBeforePrompt(3);
    appirater.setNumberOfDaysBeforePrompt(0);

    // One pause and resume does not reach the prompt thresholds even with a significant event; the
    // next one below brings the prompt up.
    controller.pause().resume();
    appirater.significantEvent();
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    controller.pause().resume();
    AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(prompt.isShowing());
    prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    // The positive button opens the market listing for the app's package name.
    assertEquals("market://details?id=com.melmevik.huddleupvt",
        shadowOf(activity).getNextStartedActivity().getDataString());
  }

  @Test public void uiCommandsReachThePhone() throws Exception {
    start();

    assertTrue(click(link("device://ui/showToast", "{\"text\":\"Saved\"}")));
    assertEquals("Saved", ShadowToast.getTextOfLatestToast());

    click(link("device://ui/showShareMenu", "{\"text\":\"Look\",\"sharedUrl\":\"http://a.io\"}"));
    // A share request without a title starts no activity.
    assertNull(shadowOf(activity).getNextStartedActivity());
    click(link("device://ui/showShareMenu", "{\"title\":\"Share\",\"text\":\"Look\",\"sharedUrl\":\"http://a.io\"}"));
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // The chooser wraps a send intent whose text is the text and the shared URL joined by one
    // space.
    assertEquals("Look http://a.io",
        ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

    assertTrue(click("device://ui/hideKeyboard"));
    assertTrue(click("device://ui/hideSplashScreen"));
    // hideSplashScreen makes the splash view GONE.
    assertEquals(View.GONE, activity.findViewById(R.id.splash).getVisibility());
  }

  @Test public void loadLinkLoadsItsUrlAndOrdinaryLinksAreLeftToTheWebView() throws Exception {
    start();

    assertTrue(click(link("device://load/page", "{\"url\":\"http://a.io/news.html\"}")));
    assertEquals("http://a.io/news.html", lastUrl());
    // Ordinary http links return false and are left to the web view.
    assertFalse(click("http://a.io"));
  }

  @Test public void downloadFragmentFetchesAServedFile() throws Exception {
    Files.write("track".getBytes(Charsets.UTF_8), folder.newFile("track.mp3"));
    serve(folder.getRoot());
    start();
    // The activity adds DownloadFragment at start under its TAG.
    DownloadFragment downloads = (DownloadFragment) activity.getSupportFragmentManager().findFragmentByTag(DownloadFragment.TAG);
    // An array so the anonymous callback can hand the path back to the test.
    final String[] completed = new String[1];
    String url = served("track.mp3");
    File target = new File(activity.getFilesDir(), "track.mp3");

    OnCompleteCallback callback = new OnCompleteCallback() {
      @Override public void onComplete(String path) {
        completed[0] = path;
      }
    };
    // get() waits for the download task itself; idle() then runs the work it queued on the main
    // looper, after which the callback has run.
    downloads.startDownload(url, target.getPath(), callback).get();
    idle();
    assertEquals(target.getPath(), completed[0]);
    assertEquals(target.getPath(), downloads.getPath(url));
    // A finished download reports 100.
    assertEquals(100, downloads.getProgress(url));
    assertEquals("track", Files.asCharSource(target, Charsets.UTF_8).read());

    String missing = served("missing.mp3");
    downloads.startDownload(missing, new File(activity.getFilesDir(), "missing.mp3").getPath(), callback).get();
    idle();
    // A file the server does not have never runs the callback and leaves no status for its URL.
    assertNull(completed[0]);
    assertNull(downloads.getStatus(missing));
  }
}
