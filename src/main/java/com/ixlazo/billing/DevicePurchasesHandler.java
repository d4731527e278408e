/*
 * Starts in-app billing purchases and restores requested by "request" and "restore" device URLs
 * and reports the results back to the page as WebViewLoadEvents on the shared bus. Each request
 * reads callback names and a public key from the URL's JSON, stores the key in private shared
 * preferences, builds a fresh BillingService and observer, and registers that observer with
 * ResponseHandler before starting the billing call. Billing responses then reach the inner
 * observer, which posts to whichever callback names the most recent request left in the outer
 * fields.
 */
package com.ixlazo.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.ixlazo.DeviceUrl;
import com.squareup.otto.Bus;
import com.melmevik.huddleupvt.HomeActivity;
import com.melmevik.huddleupvt.event.BusProvider;
import com.melmevik.huddleupvt.event.MainThreadBus;
import com.melmevik.huddleupvt.event.WebViewLoadEvent;

import org.json.JSONException;
import org.json.JSONObject;

public class DevicePurchasesHandler {

    private static final String TAG = "DevicePurchasesHandler";

    private final String mPrefix = "device://purchases/";

    public static final String PARAM_PUBLIC_KEY = "publicKey";
    public static final String APP_SHARED_PREFS = "com.ixlazo.shared.preferences";

    BillingService mBillingService;

    /**
     * Inner, not static, so its callbacks read the outer callback fields and mBillingService at
     * the moment a response arrives rather than when the request was made.
     */
    class IxlazoPurchaseObserver extends PurchaseObserver {

        public IxlazoPurchaseObserver(Handler handler) {
            super(HomeActivity.mApp, handler);
        }

        @Override
        public void onBillingSupported(boolean supported, String type) {
            Log.d(TAG, "onBillingSupported");
        }

        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String productId,
                                          int quantity, long purchaseTime, String developerPayload, String purchaseToken) {
            Log.d(TAG, "onPurchaseStateChange " + purchaseState);

            // Answers the success callback with token, state and product id, in that order, for
            // every state change, including ones produced by a restore.
            bus.post(WebViewLoadEvent.asJsFunction(callback, purchaseToken, purchaseState,
                    productId));
        }

        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
                Consts.ResponseCode responseCode) {
            Log.d(TAG, request.mProductId + ": " + responseCode);
            // RESULT_OK posts nothing here, since the outcome arrives later through
            // onPurchaseStateChange. A user cancel goes to cancelCallback, and any other failure
            // except developer error goes to errorCallback, both with the response code.
            if (responseCode != Consts.ResponseCode.RESULT_OK) {
                if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
                    bus.post(WebViewLoadEvent.asJsFunction(cancelCallback, responseCode));
                }
                else if (responseCode == Consts.ResponseCode.RESULT_DEVELOPER_ERROR) {
                    // A developer error starts a transaction restore instead of a reply, so the
                    // page hears of it only through state changes that the restore produces.
                    mBillingService.restoreTransactions();
                }
                else {
                    bus.post(WebViewLoadEvent.asJsFunction(errorCallback, responseCode));
                }
            }
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
                Consts.ResponseCode responseCode) {
            Log.d(TAG, "onRestoreTransactionsResponse");
        }
    }

    final Bus bus = new MainThreadBus(BusProvider.getInstance());

    /**
     * Set by each request and shared by every observer this instance created, so a newer request
     * redirects the replies of an older one that is still pending.
     */
    String callback;
    String errorCallback;
    String cancelCallback;

    private IxlazoPurchaseObserver mIxlazoPurchaseObserver;
    private Handler mHandler;

    /**
     * Expects JSON shaped
     * {"params":{"productId":...,"publicKey":...},"callback":...,"errorCallback":...,"cancelCallback":...};
     * a missing key throws JSONException, which is printed and ends the request, though callback
     * names read before it stay set.
     */
    private void purchaseRequest(JSONObject json) {
        try {
            String productId = json.getJSONObject("params").getString("productId");
            String publicKey = json.getJSONObject("params").getString(PARAM_PUBLIC_KEY);

            callback = json.getString("callback");
            errorCallback = json.getString("errorCallback");
            cancelCallback = json.getString("cancelCallback");

            // new Handler() binds to the calling thread, which needs a Looper; the observer
            // receives it together with HomeActivity.mApp.
            mHandler = new Handler();
            mIxlazoPurchaseObserver = new IxlazoPurchaseObserver(mHandler);
            mBillingService = new BillingService();

            // The key is written with commit, which finishes before the billing service is used.
            SharedPreferences preferences = HomeActivity.mApp.getSharedPreferences(APP_SHARED_PREFS,
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(PARAM_PUBLIC_KEY, publicKey);
            editor.commit();

            mBillingService.setContext(HomeActivity.mApp);

            // Replaces whatever observer was registered before, so only this request's observer
            // receives billing responses from now on.
            ResponseHandler.register(mIxlazoPurchaseObserver);

            Log.d(TAG, "Will request purchase for " + productId);

            // The product id prefix picks the call: "android.test.purchased" is bought as a
            // one-time "inapp" item, an id starting with "restore.transactions" restores instead
            // of buying, and any other id is requested as a "subs" subscription.
            if (productId.startsWith("android.test")) {
                mBillingService.requestPurchase(productId, "inapp", null);
            }
            else if (productId.startsWith("restore.transactions")) {
                mBillingService.restoreTransactions();
            }
            else {
                mBillingService.requestPurchase(productId, "subs", null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void restoreRequest(JSONObject json) {
        try {
            Log.d(TAG, "Restore subscriptions");

            String publicKey = json.getJSONObject("params").getString(PARAM_PUBLIC_KEY);

            // No cancelCallback is read here, so it keeps the value from an earlier purchase
            // request, or null if there was none.
            callback = json.getString("callback");
            errorCallback = json.getString("errorCallback");

            mHandler = new Handler();
            mIxlazoPurchaseObserver = new IxlazoPurchaseObserver(mHandler);
            mBillingService = new BillingService();

            SharedPreferences preferences = HomeActivity.mApp.getSharedPreferences(APP_SHARED_PREFS,
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(PARAM_PUBLIC_KEY, publicKey);
            editor.commit();

            mBillingService.setContext(HomeActivity.mApp);

            ResponseHandler.register(mIxlazoPurchaseObserver);

            mBillingService.restoreTransactions();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Action names match ignoring case, so "Request" works too; any other method does nothing.
     */
    public void handle(DeviceUrl url) {
        String action = url.getMethod();
        if ("request".equalsIgnoreCase(action)) {
            purchaseRequest(url.getParamsJson());
        }
        else if ("restore".equalsIgnoreCase(action)) {
            restoreRequest(url.getParamsJson());
        }
    }
}
