package com.facebook;

/**
 * Stand-in for the states of a Facebook session (sign-in is not rebuilt).
 */
public enum SessionState {
    CREATED,
    CREATED_TOKEN_LOADED,
    OPENED,
    OPENED_TOKEN_UPDATED,
    /**
     * No OPENING or CLOSED_LOGIN_FAILED, unlike the SDK.
     */
    CLOSED;

    public boolean isOpened() {
        return this == OPENED || this == OPENED_TOKEN_UPDATED;
    }

    public boolean isClosed() {
        return this == CLOSED;
    }
}
