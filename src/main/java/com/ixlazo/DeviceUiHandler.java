package com.ixlazo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.janrain.android.engage.JREngage;
import com.janrain.android.engage.JREngageDelegate;
import com.janrain.android.engage.JREngageError;
import com.janrain.android.engage.net.async.HttpResponseHeaders;
import com.janrain.android.engage.types.JRActivityObject;
import com.janrain.android.engage.types.JRDictionary;
import com.ixlazo.twitter.TwitterDialog;
import com.squareup.otto.Bus;
import com.melmevik.huddleupvt.HomeActivity;
import com.melmevik.huddleupvt.R;
import com.melmevik.huddleupvt.event.BusProvider;
import com.melmevik.huddleupvt.event.MainThreadBus;
import com.melmevik.huddleupvt.event.WebViewLoadEvent;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceUiHandler {

    static final String TAG = DeviceUiHandler.class.getName();

    public static final String URL_PREFIX = "device://ui/";

    private static final String METHOD_SHOW_TOAST = "showToast";
    private static final String METHOD_SHOW_SHARE_MENU = "showShareMenu";
    private static final String METHOD_HIDE_SPLASH_SCREEN = "hideSplashScreen";
    private static final String METHOD_HIDE_KEYBOARD = "hideKeyboard";
    private static final String METHOD_SHOW_JAN_RAIN_DIALOG = "showJanRainDialog";
    private static final String METHOD_SHOW_TWITTER_DIALOG = "showTwitterDialog";

    private static final String PARAM_CALLBACK = "callback";
    private static final String PARAM_TITLE = "title";

    /**
     * Wraps the shared bus from BusProvider; every reply to the page leaves through this field as
     * a WebViewLoadEvent.
     */
    final Bus bus = new MainThreadBus(BusProvider.getInstance());

    /**
     * Static so callers can route a URL before any instance exists; url must not be null, since
     * startsWith is called on it.
     */
    public static boolean canHandle(String url) {
        return url.startsWith(URL_PREFIX);
    }

    //=============================================================================================
    //
    // Handling
    //
    //=============================================================================================

    public void handle(String url) {
        // The constructor splits the URL at once, so a URL with no method segment throws an array
        // index exception here, outside the try below.
        DeviceUrl deviceUrl = new DeviceUrl(url);

        // Only JSONException is caught, which covers a required parameter missing from the JSON;
        // the chosen handler then stops before showing anything. Method names are matched
        // case-sensitively.
        try {
            String method = deviceUrl.getMethod();
            if (METHOD_SHOW_TOAST.equals(method)) {
                handleShowToast(deviceUrl);
            } else if (METHOD_SHOW_SHARE_MENU.equals(method)) {
                handleShowShareMenu(deviceUrl);
            } else if (METHOD_HIDE_SPLASH_SCREEN.equals(method)) {
                handleHideSplashScreen();
            } else if (METHOD_HIDE_KEYBOARD.equals(method)) {
                handleHideKeyboard();
            } else if (METHOD_SHOW_JAN_RAIN_DIALOG.equals(method)) {
                handleShowJanRainDialog(deviceUrl);
            } else if (METHOD_SHOW_TWITTER_DIALOG.equals(method)) {
                handleShowTwitterDialog(deviceUrl);
            }
            else {
                Log.d(TAG, "Don't know how to handle: " + method);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    //=============================================================================================
    //
    // Hide splash screen / keyboard
    //
    //=============================================================================================

    private void handleHideSplashScreen() {
        HomeActivity.mApp.hideSplashScreen();
    }

    private void handleHideKeyboard() {
        InputMethodManager imm = (InputMethodManager) HomeActivity.mApp.getSystemService(Activity.INPUT_METHOD_SERVICE);

        // Hides the keyboard for the window that holds the view R.id.webview; flags 0 sets no
        // extra hide conditions.
        imm.hideSoftInputFromWindow(HomeActivity.mApp.findViewById(R.id.webview).getApplicationWindowToken(), 0);
    }

    //=============================================================================================
    //
    // Twitter
    //
    //=============================================================================================

    private void handleShowTwitterDialog(DeviceUrl deviceUrl) throws JSONException {
        // Expects JSON with "networkHost" and "callback"; getString throws JSONException if either
        // is missing, and handle catches it.
        JSONObject params = deviceUrl.getParamsJson();

        final String networkHost = params.getString("networkHost");
        final String callback = params.getString(PARAM_CALLBACK);

        // callback is captured as a final local so the listener can still use it after this method
        // has returned.
        TwitterDialog.DialogListener dialogListener = new TwitterDialog.DialogListener() {
            @Override
            public void onComplete(Bundle values) {
                String token = values.getString("oauth_token");
                String verifier = values.getString("oauth_verifier");

                // The page is answered only when both OAuth values are present, with the callback
                // name, token and verifier in that order; onError, onCancel or a missing value
                // leave the page without a reply.
                if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(verifier)) {
                    bus.post(WebViewLoadEvent.asJsFunction(callback, token, verifier));
                }
            }

            @Override
            public void onError() {
                Log.e(TAG, "Twitter error!");
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "Twitter cancel");
            }
        };

        try {
            // The dialog is built for the given host and shown at once; if building it throws
            // UnsupportedEncodingException, the message is logged and no dialog appears.
            TwitterDialog.createForNetworkHost(networkHost, HomeActivity.mApp, dialogListener).show();
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    //=============================================================================================
    //
    // Jan rain
    //
    //=============================================================================================

    private void handleShowJanRainDialog(DeviceUrl deviceUrl) throws JSONException {

        // callback, appId and providers are all read with getString, so a missing one aborts
        // before any dialog is shown.
        JSONObject params = deviceUrl.getParamsJson();
        final String callback = params.getString(PARAM_CALLBACK);
        String appId = params.getString("appId");
        final String providers = params.getString("providers");

        // delegate
        JREngageDelegate delegate = new JREngageDelegate() {
            @Override
            public void jrEngageDialogDidFailToShowWithError(JREngageError jrEngageError) {
                Log.e(TAG, "engage fail");
            }

            @Override
            public void jrAuthenticationCallToTokenUrlDidFail(String tokenUrl, JREngageError error,
                                                              String provider) {
                Log.e(TAG, "engage fail");
            }

            @Override
            public void jrAuthenticationDidNotComplete() {
                Log.e(TAG, "engage fail");
            }

            @Override
            public void jrAuthenticationDidReachTokenUrl(String tokenUrl, HttpResponseHeaders response, String tokenUrlPayload, String provider) {
                Log.d(TAG, "JR did publish");
            }

            @Override
            public void jrAuthenticationDidFailWithError(JREngageError jrEngageError, String provider) {
                Log.e(TAG, "engage fail");
            }

            // Only a successful login answers the page, posting the "token" entry of auth_info
            // with the callback name; every other delegate method here just logs.
            @Override
            public void jrAuthenticationDidSucceedForUser(
                    JRDictionary auth_info, String provider) {

                String token = auth_info.getAsString("token");
                bus.post(WebViewLoadEvent.asJsFunction(callback, token));
            }

            @Override
            public void jrSocialDidNotCompletePublishing() {
                Log.e(TAG, "JR fail");
            }

            @Override
            public void jrSocialDidCompletePublishing() {
                Log.d(TAG, "JR did publish");
            }

            @Override
            public void jrSocialDidPublishJRActivity(JRActivityObject jrActivityObject, String provider) {
                Log.d(TAG, "JR did publish");
            }

            @Override
            public void jrSocialPublishJRActivityDidFail(JRActivityObject jrActivityObject,
                                                         JREngageError error, String provider) {
                Log.e(TAG, "JR fail");
            }

        };

        // Initialises the engage instance for appId with the delegate above, which from then on
        // receives the dialog's outcome.
        JREngage engage = JREngage.initInstance(HomeActivity.mApp, appId, null, delegate);

        // Forces reauthentication for all future authentications.
        engage.setAlwaysForceReauthentication(true);

        // A non-empty providers string is lowercased and passed as the provider, e.g. "Twitter"
        // becomes "twitter"; an empty string uses the no-argument form instead.
        if (providers != null && !providers.equals(""))
            engage.showAuthenticationDialog(providers.toLowerCase());
        else
            engage.showAuthenticationDialog();

    }

    //=============================================================================================
    //
    // Toast
    //
    //=============================================================================================

    private void handleShowToast(DeviceUrl deviceUrl) throws JSONException {
        // Requires a "text" key; without it getString throws JSONException before any toast is
        // made.
        String message = deviceUrl.getParamsJson().getString("text");

        // Uses the application context and the short duration; setGravity then places the toast at
        // bottom centre with no offset.
        final Toast toast = Toast.makeText(HomeActivity.mApp.getApplicationContext(), message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

        toast.show();
    }

    //=============================================================================================
    //
    // Share menu
    //
    //=============================================================================================

    private void handleShowShareMenu(DeviceUrl deviceUrl) {
        JSONObject params = deviceUrl.getParamsJson();
        // optString returns an empty string for missing keys, so all three values are optional
        // here, unlike in the other handlers.
        String title = params.optString(PARAM_TITLE);
        String url = params.optString("sharedUrl");
        String text = params.optString("text");

        // Appends the URL to the text, adding a space only when both exist: text "Hi" and
        // sharedUrl "U" give "Hi U", while an empty text gives just "U".
        if (!TextUtils.isEmpty(url)) {
            if (!TextUtils.isEmpty(text)) {
                text += " ";
            }

            text += url;
        }

        // A title is required: with an empty title no chooser opens and nothing happens. Otherwise
        // the chooser shows that title over plain-text share targets.
        if (!TextUtils.isEmpty(title)) {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, text);

            HomeActivity.mApp.startActivity(Intent.createChooser(sharingIntent, title));
        }
    }
}
