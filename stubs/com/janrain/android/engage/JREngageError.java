package com.janrain.android.engage;

/**
 * Stand-in for Janrain Engage's error (sign-in is not rebuilt).
 */
public class JREngageError extends Exception {

    private static final long serialVersionUID = 1L;

    public JREngageError(String message) {
        super(message);
    }
}
