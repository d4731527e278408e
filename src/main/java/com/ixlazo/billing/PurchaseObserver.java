/*
 * Base class for the app's receiver of billing results. Subclasses implement the four callbacks.
 * The package-private helpers let ResponseHandler start the market's buy page from the observer's
 * activity and deliver purchase state changes on the observer's Handler. The Activity and Handler
 * given at construction are kept for the observer's whole life.
 */
package com.ixlazo.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.util.Log;

/**
 * Receives the answers of billing requests; ResponseHandler hands them on to the registered one.
 */
public abstract class PurchaseObserver {

    private static final String TAG = "PurchaseObserver";

    private final Activity mActivity;
    private final Handler mHandler;

    public PurchaseObserver(Activity activity, Handler handler) {
        mActivity = activity;
        mHandler = handler;
    }

    public abstract void onBillingSupported(boolean supported, String type);

    public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String productId,
            int quantity, long purchaseTime, String developerPayload, String purchaseToken);

    public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
            Consts.ResponseCode responseCode);

    public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
            Consts.ResponseCode responseCode);

    /**
     * Starts the market's buy page from the activity.
     */
    void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
        try {
            // Runs the market's PendingIntent from this activity, filling it in from the given
            // intent, with no flag mask, no flag values and no extra flags.
            mActivity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // A failure is only logged; the caller is not told that the buy page did not open.
            Log.e(TAG, "Cannot start the buy page", e);
        }
    }

    /**
     * Delivers onPurchaseStateChange on the observer's Handler.
     */
    void postPurchaseStateChange(final Consts.PurchaseState purchaseState, final String productId,
            final int quantity, final long purchaseTime, final String developerPayload,
            final String purchaseToken) {
        // Posting moves the callback onto the Handler's thread; the arguments are captured as
        // finals for the Runnable.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onPurchaseStateChange(purchaseState, productId, quantity, purchaseTime,
                        developerPayload, purchaseToken);
            }
        });
    }
}
