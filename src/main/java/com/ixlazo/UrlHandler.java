/*
 * Routes a device URL to the UI, load or purchase handler by its prefix, checked in that order,
 * and returns false only when no prefix matches.
 */
package com.ixlazo;

import com.ixlazo.billing.DevicePurchasesHandler;

public class UrlHandler {

    /**
     * Each handler is created once per UrlHandler and reused for every URL, so any state it keeps
     * carries over between calls.
     */
    DeviceUiHandler uiHandler = new DeviceUiHandler();
    DeviceLoadHandler loadHandler = new DeviceLoadHandler();
    DevicePurchasesHandler purchaseHandler = new DevicePurchasesHandler();

    public boolean handleUrl(String urlString) {
        boolean handled = true;

        if (DeviceUiHandler.canHandle(urlString)) {
            uiHandler.handle(urlString);
        }
        else if (DeviceLoadHandler.canHandle(urlString)) {
            loadHandler.handle(new DeviceUrl(urlString));
        }
        else if (urlString.startsWith("device://purchase/")) {
            purchaseHandler.handle(new DeviceUrl(urlString));
        }
        else {
            handled = false;
        }

        return handled;
    }
}
