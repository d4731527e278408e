/*
 * A non-cancelable, untitled dialog with its own layout and background that JavaScript can show
 * and hide as a busy indicator. show does nothing unless IxlazoApp reports the activity visible,
 * so show calls made while that check is false are dropped.
 */
package com.ixlazo.javascript;

import android.app.Activity;
import android.view.Window;
import android.webkit.JavascriptInterface;

import com.melmevik.huddleupvt.IxlazoApp;
import com.melmevik.huddleupvt.R;

public class ActivityIndicator extends android.app.Dialog {

  public static final String JS_INTERFACE_NAME = "seActivityIndicator";

  public ActivityIndicator(Activity context) {
    super(context);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setBackgroundDrawableResource(R.drawable.activity_indicator_background);
    setContentView(R.layout.activity_indicator);
    setCancelable(false);
  }

  @Override @JavascriptInterface public void hide() {
    super.hide();
  }

  @Override @JavascriptInterface public void show() {
    if (IxlazoApp.isActivityVisible()) {
      super.show();
    }
  }
}
