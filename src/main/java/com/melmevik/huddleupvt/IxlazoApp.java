/*
 * Loads assets/config.properties into the static config once, when the process starts, and holds a
 * visibility flag that HomeActivity sets on resume and clears on pause.
 */
package com.melmevik.huddleupvt;

import android.app.Application;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The application: loads assets/config.properties and tracks whether the activity is visible.
 */
public class IxlazoApp extends Application {

	public static final Properties config = new Properties();

	private static boolean activityVisible;

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			InputStream in = getAssets().open("config.properties");
			config.load(in);
			in.close();
		} catch (IOException e) {
			// A missing or unreadable file stops the app from starting rather than letting it run
			// with an empty config.
			throw new IllegalStateException("Cannot read config.properties", e);
		}
	}

	public static boolean isActivityVisible() {
		return activityVisible;
	}

	public static void activityResumed() {
		activityVisible = true;
	}

	public static void activityPaused() {
		activityVisible = false;
	}
}
