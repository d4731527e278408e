package com.facebook;

/**
 * Stand-in for Facebook's settings (sign-in is not rebuilt): the application id.
 */
public final class Settings {

    private static volatile String applicationId;

    private Settings() {
    }

    public static String getApplicationId() {
        return applicationId;
    }

    public static void setApplicationId(String id) {
        applicationId = id;
    }
}
