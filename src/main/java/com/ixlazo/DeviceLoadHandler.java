package com.ixlazo;

import android.text.TextUtils;

import com.melmevik.huddleupvt.event.BusProvider;
import com.melmevik.huddleupvt.event.MainThreadBus;
import com.melmevik.huddleupvt.event.WebViewLoadEvent;
import com.squareup.otto.Bus;

import org.json.JSONObject;

/**
 * Handles device://load/ links: the web view loads the URL in the link's "url" param.
 */
public class DeviceLoadHandler {

    public static final String URL_PREFIX = "device://load/";

    /**
     * Wrapped so the event reaches subscribers on the main thread even when handle runs on another
     * thread.
     */
    final Bus bus = new MainThreadBus(BusProvider.getInstance());

    public static boolean canHandle(String url) {
        return url.startsWith(URL_PREFIX);
    }

    public void handle(DeviceUrl url) {
        JSONObject params = url.getParamsJson();
        // Missing params or a missing key give an empty string, and then nothing is posted.
        String target = params == null ? null : params.optString("url");

        if (!TextUtils.isEmpty(target)) {
            bus.post(new WebViewLoadEvent(target));
        }
    }
}
