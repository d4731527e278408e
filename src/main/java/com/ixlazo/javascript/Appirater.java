package com.ixlazo.javascript;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

/**
 * Appirater implementation Javascript access.
 */
public class Appirater {

  // Expose this class to JavaScript with this name
  public static final String JS_INTERFACE_NAME = "seAppirater";

  private boolean enabled = false;
  private final Context mContext;
  private final SharedPreferences prefs;

  public Appirater(Context context) {
    mContext = context;

    prefs = context.getSharedPreferences(mContext.getPackageName() + ".appirater",
        Context.MODE_PRIVATE);
  }

  /**
   * Does nothing until JavaScript has called setMarketApplicationId.
   */
  public void appLaunched() {
    if (enabled) {
      com.sbstrm.appirater.Appirater.appLaunched(mContext);
    }
  }

  /**
   * The identifier is ignored; the call only switches prompting on.
   */
  @JavascriptInterface public void setMarketApplicationId(String applicationIdentifier) {
    enabled = true;
  }

  /**
   * The number of days your users must use your app before they are prompted
   * to review it.
   */
  @JavascriptInterface public void setNumberOfDaysBeforePrompt(int days) {
    // Stored in the same preference file the constructor opened, under a key the prompting code
    // reads.
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt("days_until_prompt", days);
    editor.commit();
  }

  /**
   * The number of times a user must have your app launched before they are
   * prompted to review it.
   */
  @JavascriptInterface public void setNumberOfStartsBeforePrompt(int starts) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt("launches_until_prompt", starts);
    editor.commit();
  }

  @JavascriptInterface public void significantEvent() {
    com.sbstrm.appirater.Appirater.significantEvent(mContext);
  }

  /**
   * Nothing is recorded for this event.
   */
  @JavascriptInterface public void startEvent() {
  }
}
