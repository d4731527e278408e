package com.melmevik.huddleupvt;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixlazo.UrlHandler;
import com.ixlazo.fragment.DownloadFragment;
import com.ixlazo.fragment.FacebookSessionFragment;
import com.ixlazo.javascript.ActivityIndicator;
import com.ixlazo.javascript.Advertisement;
import com.ixlazo.javascript.AndroidDevice;
import com.ixlazo.javascript.Appirater;
import com.ixlazo.javascript.Dialog;
import com.ixlazo.javascript.JavascriptAudioPlayer;
import com.melmevik.huddleupvt.event.BusProvider;
import com.melmevik.huddleupvt.event.WebViewLoadEvent;
import com.melmevik.huddleupvt.update.UpdateManager;
import com.squareup.otto.Subscribe;

/**
 * Shows the bundled web app and lends it the phone through JavaScript interfaces and device://
 * links.
 */
public class HomeActivity extends FragmentActivity {

	public static final String INDEX_URL = "content://com.melmevik.huddleupvt.provider/assets/www/index.html";

	public static HomeActivity mApp;

	private final UrlHandler urlHandler = new UrlHandler();

	private WebView webView;
	private View splash;
	private Appirater appirater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replaced by each new instance; nothing in this class clears it.
		mApp = this;
		setContentView(R.layout.activity_home);
		splash = findViewById(R.id.splash);

		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the web view from loading the URL; UrlHandler decides
				// whether a link is taken.
				return urlHandler.handleUrl(url);
			}
		});

		// Kept in a field because onResume calls appLaunched on it.
		appirater = new Appirater(this);
		// Interfaces are added before loadUrl so the first page already sees them.
		webView.addJavascriptInterface(new AndroidDevice(this), AndroidDevice.JS_INTERFACE_NAME);
		webView.addJavascriptInterface(appirater, Appirater.JS_INTERFACE_NAME);
		webView.addJavascriptInterface(new Dialog(this), Dialog.JS_INTERFACE_NAME);
		webView.addJavascriptInterface(new ActivityIndicator(this), ActivityIndicator.JS_INTERFACE_NAME);
		webView.addJavascriptInterface(new Advertisement(this), Advertisement.JS_INTERFACE_NAME);

		FragmentManager fm = getSupportFragmentManager();
		// The object bound to JavaScript is whichever one findOrAdd returns, so after recreation
		// the surviving fragment serves the new page. The download fragment is only added and gets
		// no JavaScript name.
		webView.addJavascriptInterface(findOrAdd(fm, JavascriptAudioPlayer.TAG, new JavascriptAudioPlayer()),
				JavascriptAudioPlayer.JS_INTERFACE_NAME);
		webView.addJavascriptInterface(findOrAdd(fm, FacebookSessionFragment.TAG, new FacebookSessionFragment()),
				FacebookSessionFragment.JS_INTERFACE_NAME);
		findOrAdd(fm, DownloadFragment.TAG, new DownloadFragment());

		BusProvider.getInstance().register(this);
		webView.loadUrl(INDEX_URL);

		UpdateManager updateManager = new UpdateManager(new Handler(), this);
		// An update downloaded earlier is unpacked before the next check starts.
		if (updateManager.isUpdateDownloaded()) {
			updateManager.unpackUpdate(updateManager.getUpdate());
		}
		updateManager.checkForUpdate();
	}

	/**
	 * Retained fragments survive recreation, so the one already added under the tag is reused.
	 */
	private Fragment findOrAdd(FragmentManager fm, String tag, Fragment fresh) {
		Fragment fragment = fm.findFragmentByTag(tag);
		if (fragment == null) {
			fragment = fresh;
			// When a fragment already exists under the tag, the fresh instance passed in is left
			// unused. commit is asynchronous, so a newly added fragment is returned before it is
			// attached.
			fm.beginTransaction().add(fragment, tag).commit();
		}
		return fragment;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Marks the app visible for code that reads IxlazoApp.isActivityVisible.
		IxlazoApp.activityResumed();
		appirater.appLaunched();
	}

	@Override
	protected void onPause() {
		super.onPause();
		IxlazoApp.activityPaused();
	}

	@Override
	protected void onDestroy() {
		// Unregistered before teardown so no WebViewLoadEvent reaches this activity's web view
		// after destroy.
		BusProvider.getInstance().unregister(this);
		super.onDestroy();
	}

	@Subscribe
	public void onWebViewLoad(WebViewLoadEvent event) {
		// Runs on the main thread when the event came through MainThreadBus, as DeviceLoadHandler
		// posts it.
		webView.loadUrl(event.getUrl());
	}

	public void hideSplashScreen() {
		// Posted to the UI thread so JavaScript interface methods, which run on another thread,
		// can call it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				splash.setVisibility(View.GONE);
			}
		});
	}
}
