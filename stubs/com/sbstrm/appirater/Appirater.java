package com.sbstrm.appirater;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Replacement for the Appirater library (not served as a jar). It counts launches and
 * significant events, and the days since the first launch, in the prefs file
 * "package.appirater", and shows the rate prompt once the uses reach launches_until_prompt and
 * the days reach days_until_prompt. Rate opens the package's market page.
 */
public final class Appirater {

    private static final int DEFAULT_LAUNCHES_UNTIL_PROMPT = 5;
    private static final int DEFAULT_DAYS_UNTIL_PROMPT = 3;
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private static final String LAUNCH_COUNT = "launch_count";
    private static final String EVENT_COUNT = "event_count";
    private static final String DATE_FIRST_LAUNCH = "date_firstlaunch";
    private static final String DONT_SHOW_AGAIN = "dontshowagain";

    private Appirater() {
    }

    public static void appLaunched(Context context) {
        countUse(context, LAUNCH_COUNT);
    }

    public static void significantEvent(Context context) {
        countUse(context, EVENT_COUNT);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(context.getPackageName() + ".appirater", Context.MODE_PRIVATE);
    }

    private static void countUse(Context context, String counter) {
        SharedPreferences prefs = prefs(context);
        if (prefs.getBoolean(DONT_SHOW_AGAIN, false)) {
            return;
        }
        long now = System.currentTimeMillis();
        long firstLaunch = prefs.getLong(DATE_FIRST_LAUNCH, now);
        prefs.edit().putInt(counter, prefs.getInt(counter, 0) + 1).putLong(DATE_FIRST_LAUNCH, firstLaunch).commit();

        int uses = prefs.getInt(LAUNCH_COUNT, 0) + prefs.getInt(EVENT_COUNT, 0);
        long days = (now - firstLaunch) / DAY_MILLIS;
        // The thresholds are read from this prefs file, defaulting to 5 uses and 3 days. The
        // library reads them from integer resources instead.
        if (uses >= prefs.getInt("launches_until_prompt", DEFAULT_LAUNCHES_UNTIL_PROMPT)
                && days >= prefs.getInt("days_until_prompt", DEFAULT_DAYS_UNTIL_PROMPT)) {
            showRateDialog(context, prefs);
        }
    }

    /**
     * Rate and No, thanks end the prompting; Later starts counting again.
     */
    private static void showRateDialog(final Context context, final SharedPreferences prefs) {
        // The title, message and button labels are fixed English text here, where the library
        // takes them from string resources.
        CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());
        new AlertDialog.Builder(context)
                .setTitle("Rate " + appName)
                .setMessage("If you enjoy using " + appName + ", would you mind taking a moment to rate it?")
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + context.getPackageName())));
                        prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).commit();
                    }
                })
                .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().remove(LAUNCH_COUNT).remove(EVENT_COUNT).remove(DATE_FIRST_LAUNCH).commit();
                    }
                })
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).commit();
                    }
                })
                .show();
    }
}
