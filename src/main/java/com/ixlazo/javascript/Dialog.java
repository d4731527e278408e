package com.ixlazo.javascript;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import com.squareup.otto.Bus;
import com.melmevik.huddleupvt.event.BusProvider;
import com.melmevik.huddleupvt.event.MainThreadBus;
import com.melmevik.huddleupvt.event.WebViewLoadEvent;

/*
 * Shows a popup window from JavaScript and returns immediately. Each button
 * triggers its matching JavaScript callback.
 */
public class Dialog {

  // Expose this class to JavaScript with this name
  public static final String JS_INTERFACE_NAME = "seDialog";

  private final Context mContext;

  final Bus bus = new MainThreadBus(BusProvider.getInstance());

  /**
   * Create Dialog object
   *
   * @param context
   *          WebView context
   */
  public Dialog(Context context) {
    mContext = context;
  }

  /**
   * Takes one or two buttons; the last is positive and the first negative, with callbacks matched
   * by index, so callbacks needs at least as many entries as buttons.
   */
  @JavascriptInterface public void show(String title, String message, final String[] callbacks, String[] buttons) {
    // An empty buttons array makes positiveBtnIndex -1 and fails when the positive button is set.
    int length = buttons.length;
    final int positiveBtnIndex = length - 1;

    if (length <= 2) {
      AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

      if (!TextUtils.isEmpty(title)) {
        builder.setTitle(title);
      }

      if (!TextUtils.isEmpty(message)) {
        // The message is read as HTML, and links in it become clickable below.
        builder.setMessage(Html.fromHtml(message));
      }

      builder.setPositiveButton(buttons[positiveBtnIndex], new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          bus.post(WebViewLoadEvent.asJsFunction(callbacks[positiveBtnIndex]));
        }
      });

      if (length > 1) {
        builder.setNegativeButton(buttons[0], new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            bus.post(WebViewLoadEvent.asJsFunction(callbacks[0]));
          }
        });
      }

      // The message view exists only once the dialog is shown, so link handling must follow show.
      android.app.Dialog androidDialog = builder.show();

      /* Make links clickable */
      TextView textView = (TextView) androidDialog.findViewById(android.R.id.message);

      if (textView != null) {
        textView.setMovementMethod(LinkMovementMethod.getInstance());
      }
    } else {
      /*
       * TODO: maybe we should implement custom dialog with unlimited (within
       * B/L) number of custom buttons
       */
      Log.e(JS_INTERFACE_NAME, "Unsupported number of buttons");
    }

  }
}
