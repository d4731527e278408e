/*
 * Bridges Facebook login to a WebView page: its JavascriptInterface methods let page script set
 * the app id, open the session with read or publish permissions, and fetch or close the active
 * session. Each answer goes back as a WebViewLoadEvent naming a page function, posted on the event
 * bus. The session itself is the SDK's static active session; this fragment creates or restores
 * it, forwards login activity results to it, saves it with the pending callback name across
 * recreation, and listens for its status changes between onStart and onStop.
 */
package com.ixlazo.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.facebook.Session;
import com.facebook.Session.NewPermissionsRequest;
import com.facebook.Session.OpenRequest;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.google.common.base.Joiner;
import com.squareup.otto.Bus;
import com.melmevik.huddleupvt.event.BusProvider;
import com.melmevik.huddleupvt.event.MainThreadBus;
import com.melmevik.huddleupvt.event.WebViewLoadEvent;

import java.util.Arrays;
import java.util.List;

/**
 * This fragment is a wrapper for Facebook session object.
 * It will manage started activities result itself.
 */
public class FacebookSessionFragment extends Fragment implements Session.StatusCallback {
	
	public static final String TAG = FacebookSessionFragment.class.getName();
	
	public static final String JS_INTERFACE_NAME = "seFacebookConnect";

	/* SAVED INSTANCE STATE KEYS */
	private static final String JS_CALLBACK = "jsCallback";

	/**
	 * Page function that receives the access token once the session opens; set by openForRead and
	 * openForPublish and kept across recreation under JS_CALLBACK.
	 */
	private String jsCallback;
	private final Bus bus = new MainThreadBus(BusProvider.getInstance());

	/**
	 * Makes the given session, or a new one for the activity when null, the active session; a
	 * session that already holds a cached token is opened for read at once without asking for
	 * permissions.
	 */
	private Session initSession(Session session) {

		if(session == null) {
			session = new Session(getActivity());
		}

		Session.setActiveSession(session);

		if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
			session.openForRead(new Session.OpenRequest(this).setCallback(this));
		}
		
		return session;
	}
	
	/**
	 * Runs on each status change while attached: once the session is open and a callback name is
	 * stored, the page gets the access token, while closed or failed states post nothing.
	 */
	@Override
	public void call(Session session, SessionState state, Exception exception) {

		if(session.isOpened() && !TextUtils.isEmpty(jsCallback)) {
			bus.post(WebViewLoadEvent.asJsFunction(jsCallback, session.getAccessToken()));
		}
	}
	
	/**
	 * Returns true for an empty list; one missing permission is enough to request new ones.
	 */
	private boolean areAllPermissionsGranted(Session session, List<String> permissions) {
		
		for (String p : permissions) {
			if(!session.isPermissionGranted(p))
				return false;
		}
		
		return true;
	}
	
	@JavascriptInterface
	public void close(String jsCallback) {

		Session session = Session.getActiveSession();
		
		if(session != null && !session.isClosed()) {
			session.closeAndClearTokenInformation();
		}
		// The page callback runs with no arguments whether or not a session was open.
		bus.post(WebViewLoadEvent.asJsFunction(jsCallback));
	}

	@JavascriptInterface
	public void getActiveSession(String jsCallback) {

		Session session = Session.getActiveSession();
		
		// A missing or unopened session answers with no arguments; an open one passes the token
		// and the granted permissions joined by commas, so permissions a and b give "a,b".
		if(session == null || !session.isOpened()) {
			bus.post(WebViewLoadEvent.asJsFunction(jsCallback));
		} else {
			String accessToken = session.getAccessToken();
			String grantedPermissions = Joiner.on(",").skipNulls().join(session.getPermissions());

			bus.post(WebViewLoadEvent.asJsFunction(jsCallback, accessToken, grantedPermissions));
		}
	}
	
	@JavascriptInterface
	public void init(String appId) {

		// An empty app id is ignored, which leaves no session, so openForRead and openForPublish
		// return early until init succeeds.
		if(!TextUtils.isEmpty(appId)) {
			Settings.setApplicationId(appId);
			initSession(Session.getActiveSession());
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Login activity results go to the active session so it can finish opening and report back
		// through call.
		Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Session session = Session.getActiveSession();
        // A session is restored or created only when none is active and an app id is already set,
        // for example after init ran before the activity was recreated.
        if (session == null && !TextUtils.isEmpty(Settings.getApplicationId())) {
	        if(savedInstanceState != null) {
	             session = Session.restoreSession(this.getActivity(), null, this, savedInstanceState);
	        }
	        
	        // Activate the restored session or a new one
	        initSession(session);
	    }

		if(savedInstanceState != null) {
			// Set the instance fields to their previous state before
			// the configuration changed or the fragment activity was destroyed
			jsCallback = savedInstanceState.getString(JS_CALLBACK);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		Session session = Session.getActiveSession();
		// Stores the session in the bundle so onCreate can hand it to restoreSession.
		Session.saveSession(session, outState);

		// Store the instance fields' current state
		// before the configuration changes or fragment activity is destroyed
		outState.putString(JS_CALLBACK, jsCallback);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
        // The status callback is attached only while started, so call does not fire while stopped.
        if(!TextUtils.isEmpty(Settings.getApplicationId())) {
			Session activeSession = Session.getActiveSession();
			activeSession.addCallback(this);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		if(!TextUtils.isEmpty(Settings.getApplicationId())) {
			Session activeSession = Session.getActiveSession();    
			activeSession.removeCallback(this);
		}
	}
	
	@JavascriptInterface
	public void openForPublish(String permissionStrings, String jsCallback) {

		// Stored before the null check, so the name is already set if a session opens later.
		this.jsCallback = jsCallback;
		
		// Permissions arrive as one comma-separated string, so "a,b" gives [a, b].
		List<String> permissions = Arrays.asList(permissionStrings.split(","));
		Session session = Session.getActiveSession();
		// Before init with an app id there is no session to open
		if(session == null) {
			return;
		}
		
		// A session not yet opened is opened with these permissions; an open one answers at once
		// or asks only for the new permissions; a closed one is replaced through openActiveSession
		// with the login UI allowed.
		if(!session.isOpened() && !session.isClosed()) {
			
			OpenRequest request = new Session.OpenRequest(this).setCallback(this);
			request.setPermissions(permissions);
			session.openForPublish(request);
		} else if(session.isOpened()) {
			
			if(areAllPermissionsGranted(session, permissions)) {
				bus.post(WebViewLoadEvent.asJsFunction(this.jsCallback, session.getAccessToken()));
			} else {
				NewPermissionsRequest request = new Session.NewPermissionsRequest(this, permissions).setCallback(this);
				session.requestNewPublishPermissions(request);
			}
		} else {
			Session.openActiveSession(getActivity(), this, true, permissions, this);
		}
	}
	
	@JavascriptInterface
	public void openForRead(String permissionStrings, String jsCallback) {

		this.jsCallback = jsCallback;
		
		List<String> permissions = Arrays.asList(permissionStrings.split(","));
		Session session = Session.getActiveSession();
		// Before init with an app id there is no session to open
		if(session == null) {
			return;
		}
		
		// Same three cases as openForPublish, but with read permissions.
		if(!session.isOpened() && !session.isClosed()) {
			OpenRequest request = new Session.OpenRequest(this).setCallback(this);
			request.setPermissions(permissions);
			session.openForRead(request);
		} else if(session.isOpened()) {
			
			if(areAllPermissionsGranted(session, permissions)) {
				bus.post(WebViewLoadEvent.asJsFunction(this.jsCallback, session.getAccessToken()));
			} else {
				NewPermissionsRequest request = new Session.NewPermissionsRequest(this, permissions).setCallback(this);
				session.requestNewReadPermissions(request);
			}
		} else {
			Session.openActiveSession(getActivity(), this, true, permissions, this);
		}
	}
}
