/*
 * Runs in-app billing requests against the market's bound billing service and routes its answers.
 * Each request is a BillingRequest subclass: runRequest either sends it at once or queues it in
 * mPendingRequests and binds, and onServiceConnected drains the queue. A sent request waits in the
 * static sSentRequests under the market's request id until a RESPONSE_CODE broadcast, arriving
 * through BillingReceiver and handleCommand, removes it and passes the code on. An IN_APP_NOTIFY
 * broadcast triggers a GET_PURCHASE_INFORMATION request with a fresh nonce. The
 * PURCHASE_STATE_CHANGED answer is checked against the stored public key and that nonce, handed
 * order by order to ResponseHandler, and its notification ids are confirmed.
 */
package com.ixlazo.billing;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;
import com.ixlazo.billing.Consts.PurchaseState;
import com.ixlazo.billing.Consts.ResponseCode;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Speaks to the market's billing service as in-app billing version 2 does: binds to it, sends
 * request bundles and takes its broadcasts through BillingReceiver. Every answer goes through
 * ResponseHandler.
 */
public class BillingService implements ServiceConnection {

    private static final String TAG = "BillingService";

    /**
     * Shared by every instance; the longs it draws are the nonces that purchaseStateChanged later
     * matches against sKnownNonces.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Requests sent to the market, by the id that it gave them, till their response code comes. */
    private static final Map<Long, BillingRequest> sSentRequests = new HashMap<Long, BillingRequest>();

    /** Nonces of the requests whose purchase data has not come yet. */
    private static final Set<Long> sKnownNonces = new HashSet<Long>();

    /**
     * Per instance, unlike the two static collections: requests made before the service binds wait
     * here in order and are sent by onServiceConnected.
     */
    private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();

    /**
     * Null until onServiceConnected, and null again after a disconnect or a RemoteException, which
     * makes runRequest queue the request and bind again.
     */
    private IMarketBillingService mService;
    private Context mContext;

    /**
     * Must be called before any request runs, because bundles take the package name from it and
     * binding goes through it.
     */
    public void setContext(Context context) {
        mContext = context;
    }

    public boolean requestPurchase(String productId, String itemType, String developerPayload) {
        return new RequestPurchase(productId, itemType, developerPayload).runRequest();
    }

    public boolean restoreTransactions() {
        return new RestoreTransactions().runRequest();
    }

    /**
     * Base of every request: subclasses build and send their bundle in run and may override
     * responseCodeReceived to forward the market's answer.
     */
    abstract class BillingRequest {

        /**
         * Runs at once when the market is bound, else once it is.
         */
        boolean runRequest() {
            if (mService != null) {
                return runIfConnected();
            }
            mPendingRequests.add(this);
            // Only the first queued request binds. Later ones find the queue longer than one and
            // return true, because the bind already under way will send them. For example, with
            // two requests queued, the second returns true without binding. If the bind fails, the
            // request stays queued and false is returned.
            return mPendingRequests.size() > 1 || bindToMarketBillingService();
        }

        boolean runIfConnected() {
            try {
                long requestId = run();
                // Requests that got no id, such as a purchase the market refused at once, are not
                // recorded, so no broadcast can be matched to them.
                if (requestId != Consts.BILLING_RESPONSE_INVALID_REQUEST_ID) {
                    // Locked because the map is static and is also read by handleCommand, which
                    // may run in another BillingService instance.
                    synchronized (sSentRequests) {
                        sSentRequests.put(requestId, this);
                    }
                }
                // True means the request was sent, not that it succeeded; the outcome comes later
                // as a response code.
                return true;
            } catch (RemoteException e) {
                Log.w(TAG, "Market billing service lost", e);
                // Clearing the binder makes the next runRequest queue the request and bind again.
                mService = null;
                return false;
            }
        }

        protected Bundle makeRequestBundle(String method) {
            Bundle request = new Bundle();
            request.putString(Consts.BILLING_REQUEST_METHOD, method);
            // Every request declares billing API version 2 and this app's package name.
            request.putInt(Consts.BILLING_REQUEST_API_VERSION, 2);
            request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, mContext.getPackageName());
            return request;
        }

        /**
         * Records the nonce before the request is sent, so the purchase data answering it is
         * accepted by purchaseStateChanged. That method removes the nonce, so each one is accepted
         * only once.
         */
        protected long newNonce() {
            long nonce = RANDOM.nextLong();
            synchronized (sKnownNonces) {
                sKnownNonces.add(nonce);
            }
            return nonce;
        }

        /** Sends the request; returns the market's request id. */
        protected abstract long run() throws RemoteException;

        /**
         * The default only logs, and NotificationsRequest keeps it; purchase and restore requests
         * forward the code to ResponseHandler.
         */
        protected void responseCodeReceived(ResponseCode responseCode) {
            Log.d(TAG, getClass().getSimpleName() + ": " + responseCode);
        }
    }

    public class RequestPurchase extends BillingRequest {
        public final String mProductId;
        public final String mItemType;
        public final String mDeveloperPayload;

        public RequestPurchase(String productId, String itemType, String developerPayload) {
            mProductId = productId;
            mItemType = itemType;
            mDeveloperPayload = developerPayload;
        }

        @Override
        protected long run() throws RemoteException {
            Bundle request = makeRequestBundle(Consts.METHOD_REQUEST_PURCHASE);
            request.putString(Consts.BILLING_REQUEST_ITEM_ID, mProductId);
            request.putString(Consts.BILLING_REQUEST_ITEM_TYPE, mItemType);
            // The payload key is left out rather than sent as null.
            if (mDeveloperPayload != null) {
                request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
            }
            Bundle response = mService.sendBillingRequest(request);
            PendingIntent pendingIntent = response.getParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT);
            // No buy-page intent means the market refused the request at once. Its code is
            // reported right away, and a missing or out-of-range code is read as RESULT_ERROR by
            // ResponseCode.valueOf.
            if (pendingIntent == null) {
                responseCodeReceived(ResponseCode.valueOf(response.getInt(
                        Consts.BILLING_RESPONSE_RESPONSE_CODE, ResponseCode.RESULT_ERROR.ordinal())));
                return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
            }
            // The buy page is started through ResponseHandler. The request id returned next ties
            // the later RESPONSE_CODE broadcast to this request.
            ResponseHandler.buyPageIntentResponse(pendingIntent, new Intent());
            return response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID,
                    Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
        }

        @Override
        protected void responseCodeReceived(ResponseCode responseCode) {
            ResponseHandler.responseCodeReceived(mContext, this, responseCode);
        }
    }

    public class RestoreTransactions extends BillingRequest {

        @Override
        protected long run() throws RemoteException {
            Bundle request = makeRequestBundle(Consts.METHOD_RESTORE_TRANSACTIONS);
            // The nonce lets purchaseStateChanged accept the restored purchase data that this
            // request asks for.
            request.putLong(Consts.BILLING_REQUEST_NONCE, newNonce());
            Bundle response = mService.sendBillingRequest(request);
            return response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID,
                    Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
        }

        @Override
        protected void responseCodeReceived(ResponseCode responseCode) {
            ResponseHandler.responseCodeReceived(mContext, this, responseCode);
        }
    }

    /**
     * Asks for the purchase data of notifications (GET_PURCHASE_INFORMATION) or confirms that
     * they were handled (CONFIRM_NOTIFICATIONS).
     */
    class NotificationsRequest extends BillingRequest {
        final String mMethod;
        final String[] mNotifyIds;

        NotificationsRequest(String method, String[] notifyIds) {
            mMethod = method;
            mNotifyIds = notifyIds;
        }

        @Override
        protected long run() throws RemoteException {
            Bundle request = makeRequestBundle(mMethod);
            request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
            // Only GET_PURCHASE_INFORMATION carries a nonce; CONFIRM_NOTIFICATIONS sends just the
            // ids.
            if (Consts.METHOD_GET_PURCHASE_INFORMATION.equals(mMethod)) {
                request.putLong(Consts.BILLING_REQUEST_NONCE, newNonce());
            }
            Bundle response = mService.sendBillingRequest(request);
            return response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID,
                    Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
        }
    }

    private boolean bindToMarketBillingService() {
        // setPackage limits the bind to the market app's own service.
        Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE);
        // BIND_AUTO_CREATE starts the market's service if needed. The result only says that the
        // bind began; the binder arrives later in onServiceConnected.
        boolean bound = mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
        if (!bound) {
            Log.e(TAG, "Could not bind to the market's billing service");
        }
        return bound;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // Queued requests are sent in the order they were added.
        mService = IMarketBillingService.Stub.asInterface(binder);
        BillingRequest request;
        while ((request = mPendingRequests.poll()) != null) {
            request.runIfConnected();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Later requests then queue and bind again instead of calling a dead binder.
        mService = null;
    }

    /**
     * Handles a broadcast of the market.
     */
    void handleCommand(Intent intent) {
        String action = intent.getAction();
        if (Consts.ACTION_RESPONSE_CODE.equals(action)) {
            BillingRequest request;
            synchronized (sSentRequests) {
                // The entry is removed, so a second broadcast with the same id finds nothing. A
                // missing id reads as the invalid id, which runIfConnected never stores.
                request = sSentRequests.remove(intent.getLongExtra(Consts.INAPP_REQUEST_ID,
                        Consts.BILLING_RESPONSE_INVALID_REQUEST_ID));
            }
            if (request != null) {
                // A code outside the enum's range becomes RESULT_ERROR.
                request.responseCodeReceived(ResponseCode.valueOf(intent.getIntExtra(
                        Consts.INAPP_RESPONSE_CODE, ResponseCode.RESULT_ERROR.ordinal())));
            }
        } else if (Consts.ACTION_NOTIFY.equals(action)) {
            // Each notification is fetched with its own request, and the answer comes back as
            // PURCHASE_STATE_CHANGED.
            new NotificationsRequest(Consts.METHOD_GET_PURCHASE_INFORMATION,
                    new String[] { intent.getStringExtra(Consts.NOTIFICATION_ID) }).runRequest();
        } else if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
            purchaseStateChanged(intent.getStringExtra(Consts.INAPP_SIGNED_DATA),
                    intent.getStringExtra(Consts.INAPP_SIGNATURE));
        }
    }

    /**
     * Hands each order of verified purchase data to ResponseHandler; data that does not verify,
     * or that answers no request of ours, is dropped.
     */
    private void purchaseStateChanged(String signedData, String signature) {
        // The key comes from shared prefs under DevicePurchasesHandler.PARAM_PUBLIC_KEY. With none
        // stored, verify returns false and every purchase broadcast is dropped.
        String publicKey = mContext.getSharedPreferences(DevicePurchasesHandler.APP_SHARED_PREFS,
                Context.MODE_PRIVATE).getString(DevicePurchasesHandler.PARAM_PUBLIC_KEY, null);
        if (!verify(publicKey, signedData, signature)) {
            Log.w(TAG, "Purchase data does not verify: dropped");
            return;
        }
        try {
            JSONObject data = new JSONObject(signedData);
            synchronized (sKnownNonces) {
                // Removing the nonce both checks it and spends it, so the same signed data
                // delivered twice is handled only once.
                if (!sKnownNonces.remove(data.optLong("nonce"))) {
                    Log.w(TAG, "Purchase data with an unknown nonce: dropped");
                    return;
                }
            }
            JSONArray orders = data.optJSONArray("orders");
            List<String> notifyIds = new ArrayList<String>();
            // A missing orders array counts as zero orders: nothing is handed on or confirmed.
            for (int i = 0; orders != null && i < orders.length(); i++) {
                JSONObject order = orders.getJSONObject(i);
                // Orders without a notification id are still reported but are not confirmed.
                String notifyId = order.optString("notificationId", null);
                if (notifyId != null) {
                    notifyIds.add(notifyId);
                }
                // A purchaseState out of range becomes CANCELED. A missing productId or
                // purchaseTime throws JSONException, which ends the loop with earlier orders
                // already reported and none confirmed.
                ResponseHandler.purchaseResponse(mContext,
                        PurchaseState.valueOf(order.getInt("purchaseState")),
                        order.getString("productId"), order.optString("orderId"),
                        order.getLong("purchaseTime"), order.optString("developerPayload", null),
                        order.optString("purchaseToken", null));
            }
            // One request confirms all notification ids gathered from this data.
            if (!notifyIds.isEmpty()) {
                new NotificationsRequest(Consts.METHOD_CONFIRM_NOTIFICATIONS,
                        notifyIds.toArray(new String[notifyIds.size()])).runRequest();
            }
        } catch (JSONException e) {
            Log.e(TAG, "Bad purchase data", e);
        }
    }

    /**
     * Checks the data's SHA1withRSA signature against the base64 X.509 public key.
     */
    static boolean verify(String publicKey, String signedData, String signature) {
        // Any missing input fails the check rather than throwing.
        if (TextUtils.isEmpty(publicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // The key text is base64 of the X.509 encoding that X509EncodedKeySpec expects.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature covers the exact UTF-8 bytes of the JSON text, so the raw string is
            // checked rather than the parsed object.
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Cannot verify purchase data", e);
            return false;
        }
    }

    /**
     * Takes the market's broadcasts, declared in the manifest.
     */
    public static class BillingReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast gets a fresh BillingService with the application context. Only the
            // static collections carry state from the request that was sent to the broadcast that
            // answers it.
            BillingService service = new BillingService();
            service.setContext(context.getApplicationContext());
            service.handleCommand(intent);
        }
    }
}
