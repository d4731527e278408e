package com.janrain.android.engage;

import android.content.Context;
import android.text.TextUtils;

import com.janrain.android.engage.types.JRDictionary;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Janrain Engage (sign-in is not rebuilt): the authentication dialog signs in at
 * once with the provider asked, or the first that it offers, and hands the delegate a token that
 * it made.
 */
public class JREngage {

    private static final String[] PROVIDERS = { "facebook", "google", "twitter", "yahoo" };

    private final String appId;
    private final JREngageDelegate delegate;
    private final Map<String, String> tokens = new HashMap<String, String>();
    private boolean alwaysForceReauthentication;

    private JREngage(String appId, JREngageDelegate delegate) {
        this.appId = appId;
        this.delegate = delegate;
    }

    public static JREngage initInstance(Context context, String appId, String tokenUrl, JREngageDelegate delegate) {
        return new JREngage(appId, delegate);
    }

    public void setAlwaysForceReauthentication(boolean force) {
        alwaysForceReauthentication = force;
    }

    public void showAuthenticationDialog() {
        // Picks facebook; Engage lets the user choose a provider.
        showAuthenticationDialog(PROVIDERS[0]);
    }

    /**
     * Without forced reauthentication a provider signed in before gives its token again.
     */
    public void showAuthenticationDialog(String provider) {
        if (TextUtils.isEmpty(appId)) {
            delegate.jrEngageDialogDidFailToShowWithError(new JREngageError("No application id"));
            return;
        }
        String token = tokens.get(provider);
        if (token == null || alwaysForceReauthentication) {
            token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(provider, token);
        }
        JRDictionary authInfo = new JRDictionary();
        authInfo.put("token", token);
        authInfo.put("provider", provider);
        // No token URL call follows, unlike Engage.
        delegate.jrAuthenticationDidSucceedForUser(authInfo, provider);
    }
}
