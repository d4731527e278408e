package com.ixlazo.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Forwards billing responses from {@link BillingService} to the
 * currently registered {@link PurchaseObserver}, if any.
 */
public class ResponseHandler {
    private static final String TAG = "ResponseHandler";
    /**
     * Only one observer is held at a time. register and unregister take the class lock.
     */
    static PurchaseObserver sPurchaseObserver;

    /**
     * Registers the observer that receives billing responses, replacing
     * any previously registered one.
     *
     * @param observer the observer
     */
    public synchronized static void register(PurchaseObserver observer) {
        sPurchaseObserver = observer;
    }

    /**
     * Clears the registered observer.
     *
     * @see #register(PurchaseObserver)
     * @param observer ignored; the current observer is always cleared
     */
    public synchronized static void unregister(PurchaseObserver observer) {
        sPurchaseObserver = null;
    }

    /**
     * Notifies the observer whether billing is supported.
     * @param supported true if billing is supported
     * @param type the item type the check was made for
     */
    public static void checkBillingSupportedResponse(boolean supported, String type) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.onBillingSupported(supported, type);
        }
    }

    /**
     * Notifies the observer of a purchase state change on a background thread.
     * @param context unused
     * @param purchaseState the purchase state of a purchased item
     * @param productId the id of a purchased product
     * @param orderId unused
     * @param purchaseTime the time of the purchase
     * @param developerPayload the developer payload
     * @param purchaseToken the purchase token
     */
    public static void purchaseResponse(final Context context,
        final Consts.PurchaseState purchaseState, final String productId,
        String orderId, final long purchaseTime, final String developerPayload,
        final String purchaseToken) {

        // Delivers on a new thread. It holds the class lock, so the observer cannot be swapped or
        // cleared mid-delivery.
        Thread t = new Thread(new Runnable()
        {
            public void run()
            {
                synchronized (ResponseHandler.class) {
                    if (sPurchaseObserver != null) {
                        // The quantity is not supplied, so observers always receive -1.
                        sPurchaseObserver.postPurchaseStateChange(purchaseState, productId, -1,
                                purchaseTime, developerPayload, purchaseToken);
                    }
                }
            }
        });
        t.start();
    }

    /**
     * Passes the response code of a purchase request to
     * {@link PurchaseObserver#onRequestPurchaseResponse(BillingService.RequestPurchase, Consts.ResponseCode)}.
     * @param context unused
     * @param request the purchase request object
     * @param responseCode the response code
     */
    public static void responseCodeReceived(Context context,
            BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.onRequestPurchaseResponse(request, responseCode);
        }
    }

    /**
     * Passes the response code of a restore transactions request to
     * {@link PurchaseObserver#onRestoreTransactionsResponse(BillingService.RestoreTransactions, Consts.ResponseCode)}.
     * @param context unused
     * @param request the restore transactions request object
     * @param responseCode the response code
     */
    public static void responseCodeReceived(Context context,
            BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.onRestoreTransactionsResponse(request, responseCode);
        }
    }

    /**
     * Asks the observer to start the purchase page activity.
     */
    public static void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.startBuyPageActivity(pendingIntent, intent);
        }
    }
}
