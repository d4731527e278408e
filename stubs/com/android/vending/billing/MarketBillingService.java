package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import com.ixlazo.billing.Consts;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the market's billing service (billing is not rebuilt here). It answers unpaid: a
 * purchase ends with the user cancelled and a restore finds nothing owned. Only own(), which a
 * test calls, makes it own an item. Like the market, it signs all of the app's data with one key:
 * the one last given to own(). A restore answers with one report holding every owned order.
 * The host binds it for the market's bind intent.
 */
public class MarketBillingService extends IMarketBillingService.Stub {

    private static final AtomicLong requestIds = new AtomicLong();

    private final Context context;
    private final Map<String, String> tokens = new LinkedHashMap<String, String>();
    private PrivateKey signingKey;

    public MarketBillingService(Context context) {
        this.context = context;
    }

    /**
     * Makes the market own the product and sign the app's data with signingKey from now on;
     * returns the product's purchase token.
     */
    public String own(String productId, PrivateKey signingKey) {
        String token = UUID.randomUUID().toString();
        tokens.put(productId, token);
        this.signingKey = signingKey;
        return token;
    }

    @Override
    public Bundle sendBillingRequest(Bundle request) {
        String method = request.getString(Consts.BILLING_REQUEST_METHOD);
        String packageName = request.getString(Consts.BILLING_REQUEST_PACKAGE_NAME);
        String productId = request.getString(Consts.BILLING_REQUEST_ITEM_ID);
        long requestId = requestIds.incrementAndGet();
        boolean unpaid = Consts.METHOD_REQUEST_PURCHASE.equals(method) && !tokens.containsKey(productId);

        Bundle response = new Bundle();
        response.putInt(Consts.BILLING_RESPONSE_RESPONSE_CODE, 0);
        response.putLong(Consts.BILLING_RESPONSE_REQUEST_ID, requestId);
        broadcast(packageName, new Intent(Consts.ACTION_RESPONSE_CODE)
                .putExtra(Consts.INAPP_REQUEST_ID, requestId)
                .putExtra(Consts.INAPP_RESPONSE_CODE, unpaid ? 1 : 0));

        if (Consts.METHOD_REQUEST_PURCHASE.equals(method)) {
            // The purchase intent opens the product's details page, not the market's checkout.
            Intent buyPage = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + productId));
            response.putParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT,
                    PendingIntent.getActivity(context, 0, buyPage, PendingIntent.FLAG_IMMUTABLE));
            if (!unpaid) {
                // The notification id is the product id here, while the market sends ids of its
                // own.
                broadcast(packageName, new Intent(Consts.ACTION_NOTIFY).putExtra(Consts.NOTIFICATION_ID, productId));
            }
        } else if (Consts.METHOD_GET_PURCHASE_INFORMATION.equals(method)) {
            for (String notifyId : request.getStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS)) {
                report(packageName, request.getLong(Consts.BILLING_REQUEST_NONCE),
                        Collections.singleton(notifyId), true);
            }
        } else if (Consts.METHOD_RESTORE_TRANSACTIONS.equals(method)) {
            report(packageName, request.getLong(Consts.BILLING_REQUEST_NONCE), tokens.keySet(), false);
        }
        return response;
    }

    /**
     * Broadcasts the signed purchase data of the owned products among productIds, in one report.
     */
    private void report(String packageName, long nonce, Iterable<String> productIds, boolean notified) {
        try {
            JSONArray orders = new JSONArray();
            for (String productId : productIds) {
                String token = tokens.get(productId);
                if (token == null) {
                    continue;
                }
                // The purchase time is when the report is made, not when the item was bought.
                JSONObject order = new JSONObject()
                        .put("orderId", token.substring(0, 8))
                        .put("packageName", packageName)
                        .put("productId", productId)
                        .put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseState", 0)
                        .put("purchaseToken", token);
                if (notified) {
                    order.put("notificationId", productId);
                }
                orders.put(order);
            }
            if (orders.length() == 0) {
                return;
            }
            String data = new JSONObject().put("nonce", nonce).put("orders", orders).toString();
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(signingKey);
            signer.update(data.getBytes("UTF-8"));
            broadcast(packageName, new Intent(Consts.ACTION_PURCHASE_STATE_CHANGED)
                    .putExtra(Consts.INAPP_SIGNED_DATA, data)
                    .putExtra(Consts.INAPP_SIGNATURE, Base64.encodeToString(signer.sign(), Base64.NO_WRAP)));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot sign purchase data", e);
        }
    }

    private void broadcast(String packageName, Intent intent) {
        context.sendBroadcast(intent.setPackage(packageName));
    }
}
