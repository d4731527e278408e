/*
 * Exposes the audio player fragment's playback to JavaScript. Each call answers by posting onto
 * the bus a WebViewLoadEvent that names a JavaScript callback. JavaScript can also register
 * callback names for state and stream-title changes. Those are pushed from the @Subscribe
 * handlers, which only get events while the fragment is resumed, because it registers with the bus
 * in onResume and unregisters in onPause. Numeric states are turned into names through a fixed
 * table, falling back to STATE_UNKNOWN.
 */
package com.ixlazo.javascript;

import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.webkit.JavascriptInterface;

import com.ixlazo.fragment.AudioPlayerFragment;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.melmevik.huddleupvt.event.AudioMetadataChangedEvent;
import com.melmevik.huddleupvt.event.AudioStateChangedEvent;
import com.melmevik.huddleupvt.event.BusProvider;
import com.melmevik.huddleupvt.event.MainThreadBus;
import com.melmevik.huddleupvt.event.WebViewLoadEvent;

import org.json.JSONException;
import org.json.JSONObject;

public class JavascriptAudioPlayer extends AudioPlayerFragment {

  public static final String JS_INTERFACE_NAME = "seAudioPlayer";

  public static final String STATE_UNKNOWN = "STATE_UNKNOWN";

  /**
   * Codes 2 and 3 both map to STATE_IDLE; any code not in the table is read with STATE_UNKNOWN as
   * the default.
   */
  private static final SparseArray<String> stateNames = new SparseArray<String>();

  static {
    stateNames.put(3, "STATE_IDLE");
    stateNames.put(2, "STATE_IDLE");
    stateNames.put(1, "STATE_PLAYING");
    stateNames.put(0, "STATE_STOPPED");
    stateNames.put(4, "STATE_ERROR");
  }

  /**
   * Holds the last received stream title; push updates write it and getStreamMetadata returns it.
   */
  private final JSONObject metadata = new JSONObject();

  /**
   * Null or empty means no push delivery for that kind of change.
   */
  private String metadataCallback;
  private String stateCallback;

  private final Bus bus = new MainThreadBus(BusProvider.getInstance());

  @JavascriptInterface public void getStreamMetadata(String fn, String url) {
    /* Valid StreamTitle metadata is related only to requested stream */
    if (isActive(url)) {
      bus.post(WebViewLoadEvent.asJsFunction(fn, metadata));
    }
  }

  @JavascriptInterface public void getStreamState(String fn, String url) {
    final int state = getStreamState(url);
    // For example, state 1 gives "STATE_PLAYING" and state 7 gives "STATE_UNKNOWN".
    final String stateName = stateNames.get(state, STATE_UNKNOWN);
    bus.post(WebViewLoadEvent.asJsFunction(fn, stateName));
  }

  @Subscribe
  public void onMetadataChange(AudioMetadataChangedEvent event) {
    // Both a registered callback and non-null metadata are required; an empty or missing title is
    // skipped, so the previous title is kept.
    if (!TextUtils.isEmpty(metadataCallback) && event.getMetadata() != null) {
      final String metaTitle = event.getMetadata().getString("StreamTitle");

      if (!TextUtils.isEmpty(metaTitle)) {
        try {
          metadata.put("StreamTitle", metaTitle);
          bus.post(WebViewLoadEvent.asJsFunction(metadataCallback, metadata));
        } catch (JSONException e) {
          Log.e(TAG, e.getMessage(), e);
        }
      }
    }
  }

  @Override public void onPause() {
    super.onPause();
    // Paired with register in onResume; events that arrive while the fragment is paused are not
    // delivered here.
    bus.unregister(this);
  }

  @Override public void onResume() {
    super.onResume();
    bus.register(this);
  }

  @Subscribe
  public void onStateChange(AudioStateChangedEvent event) {
    if (!TextUtils.isEmpty(stateCallback)) {
      final String stateName = stateNames.get(event.getState(), STATE_UNKNOWN);
      bus.post(WebViewLoadEvent.asJsFunction(stateCallback, stateName));
    }
  }

  @JavascriptInterface public void play(String successCallback, String errorCallback) {
    boolean isPlaying = startPlayback();
    // The result of startPlayback decides which callback name is posted.
    String callback = (isPlaying) ? successCallback : errorCallback;
    bus.post(WebViewLoadEvent.asJsFunction(callback));
  }

  @JavascriptInterface public void registerStreamMetadataCallback(String metaDataCallback) {
    metadataCallback = metaDataCallback;
  }

  @JavascriptInterface public void registerStreamStateCallback(String callback) {
    stateCallback = callback;
  }

  @JavascriptInterface public void setStreamUrl(String url, String success, String error) {
    setStreamUrl(url);
    // Success is posted right after the URL is set, without checking any result.
    bus.post(WebViewLoadEvent.asJsFunction(success));
  }

  @JavascriptInterface public void stop(String success, String error) {
    stopPlayback();
    // Success is posted right after stopPlayback returns, without checking any result.
    bus.post(WebViewLoadEvent.asJsFunction(success));
  }

  @JavascriptInterface public void unregisterStreamStateCallback() {
    // Clearing the name stops state pushes; the metadata callback is left as it is.
    stateCallback = null;
  }
}
