/*
 * Builds a title-less dialog whose web view opens the sign-in page on the given host, with
 * CALLBACK_URL passed as the callback. The WebViewClient watches every navigation. A load of the
 * callback URL is caught, its oauth_token and oauth_verifier query values go to onComplete, and
 * the dialog closes. A load error closes it with onError, and backing out triggers onCancel. The
 * caller must show the returned dialog.
 */
package com.ixlazo.twitter;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Shows the network host's Twitter sign-in page and hands the OAuth token and verifier of its
 * redirect to the callback URL to the listener.
 */
public class TwitterDialog {

    public static final String CALLBACK_URL = "ixlazo-twitter://callback";

    public interface DialogListener {
        void onComplete(Bundle values);

        void onError();

        void onCancel();
    }

    private TwitterDialog() {
    }

    public static Dialog createForNetworkHost(String networkHost, Activity activity,
            final DialogListener listener) throws UnsupportedEncodingException {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the web view follow every other link itself, including the
                // sign-in page's own redirects.
                if (!url.startsWith(CALLBACK_URL)) {
                    return false;
                }
                Uri uri = Uri.parse(url);
                Bundle values = new Bundle();
                // A missing query value is stored as null.
                values.putString("oauth_token", uri.getQueryParameter("oauth_token"));
                values.putString("oauth_verifier", uri.getQueryParameter("oauth_verifier"));
                // dismiss, unlike cancel, does not fire the cancel listener, so onCancel is not
                // also called here or after an error.
                dialog.dismiss();
                listener.onComplete(values);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                dialog.dismiss();
                listener.onError();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                listener.onCancel();
            }
        });
        dialog.setContentView(webView);

        // The callback is URL-encoded, giving callback=ixlazo-twitter%3A%2F%2Fcallback. UTF-8 is a
        // required charset, so the declared exception does not arise from this call.
        webView.loadUrl("https://" + networkHost + "/twitter/sign-in?callback="
                + URLEncoder.encode(CALLBACK_URL, "UTF-8"));
        return dialog;
    }
}
