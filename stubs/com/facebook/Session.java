/*
 * Keeps state only in memory and in the bundle given to saveSession. Unlike the SDK, it caches no
 * token between runs, shows no login activity and makes no network call.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for Facebook's SDK 3 session (sign-in is not rebuilt): one active session, which
 * opens at once with the permissions asked and a token that it makes, and tells its callbacks
 * each new state.
 */
public class Session implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final String SAVED_SESSION = "com.facebook.Session";

    private static Session activeSession;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private transient List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private final List<String> permissions = new ArrayList<String>();
    private SessionState state = SessionState.CREATED;
    private String accessToken;

    /**
     * The context is ignored, so no application id is read or checked here.
     */
    public Session(Context context) {
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    /**
     * The fragment and allowLoginUI are ignored, so the session always opens and becomes active.
     * The SDK instead returns null when no cached token exists and login UI is not allowed.
     */
    public static Session openActiveSession(Activity activity, Fragment fragment, boolean allowLoginUI,
            List<String> permissions, StatusCallback callback) {
        Session session = new Session(activity);
        setActiveSession(session);
        session.openForRead(new OpenRequest(fragment).setCallback(callback).setPermissions(permissions));
        return session;
    }

    public static void saveSession(Session session, Bundle bundle) {
        bundle.putSerializable(SAVED_SESSION, session);
    }

    public static Session restoreSession(Context context, Object tokenCachingStrategy, StatusCallback callback,
            Bundle bundle) {
        Session session = (Session) bundle.getSerializable(SAVED_SESSION);
        if (session != null) {
            session.callbacks = new ArrayList<StatusCallback>();
            session.addCallback(callback);
        }
        return session;
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state.isClosed();
    }

    public String getAccessToken() {
        return accessToken;
    }

    public List<String> getPermissions() {
        return new ArrayList<String>(permissions);
    }

    public boolean isPermissionGranted(String permission) {
        return permissions.contains(permission);
    }

    public void addCallback(StatusCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    public void openForRead(OpenRequest request) {
        open(request);
    }

    public void openForPublish(OpenRequest request) {
        open(request);
    }

    /**
     * Grants every permission asked at once, with no dialog and in any current state, then reports
     * OPENED_TOKEN_UPDATED.
     */
    public void requestNewReadPermissions(NewPermissionsRequest request) {
        grant(request, SessionState.OPENED_TOKEN_UPDATED);
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        grant(request, SessionState.OPENED_TOKEN_UPDATED);
    }

    public void closeAndClearTokenInformation() {
        accessToken = null;
        permissions.clear();
        changeState(SessionState.CLOSED, null);
    }

    /**
     * The stand-in starts no login activity, so no result is its own.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    private void open(AuthorizationRequest request) {
        if (isClosed()) {
            throw new UnsupportedOperationException("Cannot open a closed session");
        }
        accessToken = UUID.randomUUID().toString().replace("-", "");
        grant(request, SessionState.OPENED);
    }

    private void grant(AuthorizationRequest request, SessionState newState) {
        for (String permission : request.permissions) {
            if (!permissions.contains(permission)) {
                permissions.add(permission);
            }
        }
        changeState(newState, request.callback);
    }

    private void changeState(SessionState newState, StatusCallback requestCallback) {
        state = newState;
        List<StatusCallback> told = new ArrayList<StatusCallback>(callbacks);
        if (requestCallback != null && !told.contains(requestCallback)) {
            told.add(requestCallback);
        }
        for (StatusCallback callback : told) {
            callback.call(this, newState, null);
        }
    }

    static class AuthorizationRequest {
        StatusCallback callback;
        List<String> permissions = new ArrayList<String>();
    }

    public static final class OpenRequest extends AuthorizationRequest {
        public OpenRequest(Fragment fragment) {
        }

        public OpenRequest setCallback(StatusCallback statusCallback) {
            callback = statusCallback;
            return this;
        }

        public OpenRequest setPermissions(List<String> asked) {
            permissions = new ArrayList<String>(asked);
            return this;
        }
    }

    public static final class NewPermissionsRequest extends AuthorizationRequest {
        public NewPermissionsRequest(Fragment fragment, List<String> asked) {
            permissions = new ArrayList<String>(asked);
        }

        public NewPermissionsRequest setCallback(StatusCallback statusCallback) {
            callback = statusCallback;
            return this;
        }
    }
}
