/*
 * Gives JavaScript device details: a stable device id, a JSON config snapshot, the configuration
 * path, locale-based system info, and page-view reporting to Flurry. The config is copied from
 * IxlazoApp.config once, in the constructor. The device id comes from the system ANDROID_ID unless
 * that is null or equals one fixed value. In that case an id is generated once and kept in a file
 * in the app's files directory. The result is cached in a static field shared by all instances.
 * getSysInfo answers by posting a WebViewLoadEvent that names the JavaScript callback onto the
 * bus.
 */
package com.ixlazo.javascript;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.flurry.android.FlurryAgent;
import com.google.gson.JsonObject;
import com.squareup.otto.Bus;
import com.melmevik.huddleupvt.IxlazoApp;
import com.melmevik.huddleupvt.event.BusProvider;
import com.melmevik.huddleupvt.event.MainThreadBus;
import com.melmevik.huddleupvt.event.WebViewLoadEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device implementation Javascript access.
 */
public class AndroidDevice {

  // Logging tag
  private static final String TAG = AndroidDevice.class.getName();

  // Expose this class to JavaScript with this name
  public static final String JS_INTERFACE_NAME = "seDevice";

  /**
   * File name, under the app's files directory, that holds a generated id.
   */
  private static final String DEVICE_ID = "DEVICEID";

  /**
   * Static, so once any instance has computed the id, later calls in the same process reuse it
   * without reading settings or the file again.
   */
  private static String sID = null;

  private final Bus bus = new MainThreadBus(BusProvider.getInstance());
  private final Context context;
  private final JsonObject config;

  public AndroidDevice(Context context) {
    this.context = context;
    config = new JsonObject();
    config.addProperty("ixlazoApi", IxlazoApp.config.getProperty("ixlazoApi"));
    config.addProperty("networkId", IxlazoApp.config.getProperty("networkId"));
    // Boolean.valueOf is true only for "true" in any case, so a missing property becomes false.
    config.addProperty("debug", Boolean.valueOf(IxlazoApp.config.getProperty("debug")));
    config.addProperty("loadLocalResources", Boolean.valueOf(IxlazoApp.config.getProperty("loadLocalResources")));
    config.addProperty("loadLocalStylesheet", Boolean.valueOf(IxlazoApp.config.getProperty("loadLocalStylesheet")));
    config.addProperty("designMode", Boolean.valueOf(IxlazoApp.config.getProperty("designMode")));
  }

  /**
   * Retrieves device's id
   */
  private String getAndroidDeviceId() {
    Log.d(TAG, "getAndroidDeviceId");
    String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

    try {

      // Falls back to a file-based id when the system id is null or the fixed value; any other
      // system id is returned as is.
      if (androidId == null || "9774d56d682e549c".equals(androidId)) {
        File installation = new File(context.getFilesDir(), DEVICE_ID);

        // The id is generated only when no file exists, so it stays the same across launches until
        // the file is deleted.
        if (!installation.exists()) {
          String id = UUID.randomUUID().toString();
          // nextInt(9) gives a digit from 0 to 8, and that one digit replaces every hyphen of the
          // UUID.
          char c = String.valueOf(new SecureRandom().nextInt(9)).charAt(0);
          // The first 16 characters are 8 hex digits, the digit, 4 hex digits, the digit, and 2
          // hex digits; for example, "123e4567-e89b-12d3-…" with digit 5 becomes
          // "123e45675e89b512".
          androidId = id.replace('-', c).substring(0, 16);
          writeDeviceIdFile(installation, androidId);
        } else {
          androidId = readDeviceIdFile(installation);
        }

      }

      return androidId;

    } catch (Exception e) {
      // Any read or write failure reaches getDeviceId, and so its JavaScript caller, as an
      // unchecked RuntimeException.
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns SimpleDateFormat's pattern (if applicable)
   */
  private String getDateFormatPattern(DateFormat dateFormat) {
    String pattern = null;

    // Only SimpleDateFormat exposes a pattern; for any other format this returns null and
    // getSysInfo leaves out that key.
    if (dateFormat instanceof SimpleDateFormat) {
      pattern = ((SimpleDateFormat) dateFormat).toPattern();
    }

    return pattern;
  }

  /*
   * Returns measurement system based on locale.
   */
  private String getMeasurementSystem(Locale locale) {
    // Country "US" or "us" gives "U.S."; any other country, including an empty one, gives
    // "Metric".
    return "US".equalsIgnoreCase(locale.getCountry()) ? "U.S." : "Metric";
  }

  /**
   * Read contents of device id file
   *
   * @param installation
   * @return String file contents
   * @throws IOException
   */
  private static String readDeviceIdFile(File installation) throws IOException {
    RandomAccessFile f = new RandomAccessFile(installation, "r");
    // Reads the whole file; the bytes are decoded with the platform default charset, the same one
    // getBytes uses when writing.
    byte[] bytes = new byte[(int) f.length()];
    f.readFully(bytes);
    f.close();
    return new String(bytes);
  }

  /**
   * Write the device id to a file
   *
   * @param installation
   * @param id
   * @throws IOException
   */
  private static void writeDeviceIdFile(File installation, String id) throws IOException {
    FileOutputStream out = new FileOutputStream(installation);
    out.write(id.getBytes());
    out.close();
  }

  @JavascriptInterface public String getConfig() {
    return config.toString();
  }

  @JavascriptInterface public String getConfigurationPath() {
    // A stored "configuration_path" preference overrides the built-in content URI default.
    return context.getSharedPreferences("config.properties", Context.MODE_PRIVATE)
        .getString("configuration_path",
            "content://com.melmevik.huddleupvt.provider/assets/www/resources/configuration.json");
  }

  /**
   * Return current device id. This id doesn't change
   */
  @JavascriptInterface public String getDeviceId() {
    // Only the first call does the lookup, and possibly file I/O.
    if (sID == null) {
      sID = getAndroidDeviceId();
    }

    return sID;
  }

  /**
   * Return system details
   */
  @JavascriptInterface public void getSysInfo(String fn) {
    Locale locale = Locale.getDefault();
    String measurementSystem = getMeasurementSystem(locale);
    JSONObject sysInfo = new JSONObject();

    try {
      sysInfo.put("locale", locale.toString());
      sysInfo.put("measurementSystem", measurementSystem);

      String datePattern = getDateFormatPattern(android.text.format.DateFormat.getDateFormat(context));
      if (datePattern != null) {
        sysInfo.put("dateFormat", datePattern);
      }

      String timePattern = getDateFormatPattern(android.text.format.DateFormat.getTimeFormat(context));
      if (timePattern != null) {
        sysInfo.put("timeFormat", timePattern);
      }

      sysInfo.put("isPositionFixedSupported", true);

      // The event carries fn together with the JSON, for example
      // {"locale":"en_US","measurementSystem":"U.S.",…,"isPositionFixedSupported":true}.
      bus.post(WebViewLoadEvent.asJsFunction(fn, sysInfo));
    } catch (JSONException e) {
      // On a JSON error the callback is never posted, so JavaScript gets no answer.
      Log.e(TAG, e.getMessage(), e);
    }
  }

  @JavascriptInterface public void onPageChange() {
    FlurryAgent.onPageView();
  }
}
