package com.melmevik.huddleupvt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.Session;
import com.facebook.Settings;
import com.ixlazo.fragment.FacebookSessionFragment;
import com.ixlazo.twitter.TwitterDialog;

import java.net.URLEncoder;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SignInTest extends AppTestBase {

  @Test public void twitterRedirectHandsTokenAndVerifierToThePage() throws Exception {
    start();
    click(link("device://ui/showTwitterDialog", "{\"networkHost\":\"net.example.com\",\"callback\":\"onTwitter\"}"));
    Dialog dialog = ShadowDialog.getLatestDialog();
    // The dialog's content view holds its web view as the first child.
    WebView page = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    // The authorization page is on the networkHost from the link and ends with the URL-encoded
    // TwitterDialog.CALLBACK_URL.
    assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("https://net.example.com/"));
    assertTrue(shadowOf(page).getLastLoadedUrl().endsWith(URLEncoder.encode(TwitterDialog.CALLBACK_URL, "UTF-8")));
    WebViewClient client = shadowOf(page).getWebViewClient();

    // Links on the network host stay inside the dialog's web view.
    assertFalse(client.shouldOverrideUrlLoading(page, "https://net.example.com/twitter/authorize"));
    // The callback URL is caught even without a verifier: the dialog closes, but the page gets no
    // call.
    assertTrue(client.shouldOverrideUrlLoading(page, TwitterDialog.CALLBACK_URL + "?oauth_token=t1"));
    idle();
    assertTrue(loaded.isEmpty());
    assertFalse(dialog.isShowing());
    // With both parameters the page gets the token and then the verifier.
    client.shouldOverrideUrlLoading(page, TwitterDialog.CALLBACK_URL + "?oauth_token=t1&oauth_verifier=v1");
    idle();
    assertEquals("javascript:onTwitter(\"t1\",\"v1\")", lastUrl());
  }

  @Test public void janrainSignInHandsTheTokenToThePage() throws Exception {
    start();
    click(link("device://ui/showJanRainDialog", "{\"appId\":\"app\",\"providers\":\"Google\",\"callback\":\"onJanrain\"}"));
    // The page gets a token of 32 lowercase hex digits.
    assertTrue(lastUrl(), lastUrl().matches("javascript:onJanrain\\(\"[0-9a-f]{32}\"\\)"));
  }

  @Test public void facebookSessionOpensForReadAndCloses() {
    Session.setActiveSession(null);
    start();
    FacebookSessionFragment facebook = (FacebookSessionFragment) js("seFacebookConnect");

    facebook.init("1234");
    facebook.getActiveSession("onSession");
    // With no open session the callback runs with no arguments.
    assertEquals("javascript:onSession()", lastUrl());
    facebook.openForRead("email,user_likes", "onOpen");
    String token = Session.getActiveSession().getAccessToken();
    // openForRead answers with the access token of the session it opened.
    assertEquals("javascript:onOpen(\"" + token + "\")", lastUrl());
    facebook.getActiveSession("onSession");
    // Once a session is open, getActiveSession answers with its token and the permissions as
    // passed to openForRead.
    assertEquals("javascript:onSession(\"" + token + "\",\"email,user_likes\")", lastUrl());

    facebook.close("onClose");
    assertTrue(Session.getActiveSession().isClosed());
  }

  @Test public void facebookCallsBeforeInitFindNoSession() {
    // Clears the application id so the fragment runs as before any init.
    Settings.setApplicationId(null);
    Session.setActiveSession(null);
    start();
    FacebookSessionFragment facebook = (FacebookSessionFragment) js("seFacebookConnect");

    facebook.getActiveSession("onSession");
    assertEquals("javascript:onSession()", lastUrl());
    facebook.openForRead("email", "onOpen");
    facebook.close("onClose");
    // Without init, openForRead opens no session and close leaves none.
    assertNull(Session.getActiveSession());
  }
}
