/*
 * Binds the Play Store's billing service and wraps its version-3 calls for one-time "inapp"
 * products: the setup check, inventory queries, the buy flow and consumption. startSetup has to
 * come first. The other calls use the service field, which is set only once the connection comes
 * up. Inventory queries and consumption are posted to a main-looper handler and answer their
 * listeners there. The buy flow starts synchronously and stores its listener and request code
 * until the activity passes the checkout's result to handleActivityResult. Every outcome arrives
 * as an IabResult holding either the service's response code or one of the helper's negative
 * codes. dispose unbinds the service and drops any pending purchase listener.
 */
package com.obbenex.library.inapppurchase.googleplay.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play Store's in-app billing service (version 3) for managed products. Asynchronous calls
 * run on the main thread's looper and answer their listeners there.
 */
public class IabHelper
{
    private static final String LOG_TAG = IabHelper.class.getSimpleName();

    /**
     * Package-visible so IabResult.isSuccess can compare against it.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * The helper's own failure codes are negative, so they stay apart from the service's codes.
     * IABHELPER_USER_CANCELLED is public so callers can compare a result's code against it.
     */
    private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    private static final int IABHELPER_BAD_RESPONSE = -1002;
    private static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    private static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    /**
     * Every service call passes version 3 and the inapp type, so subscriptions are never listed or
     * bought.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    public interface OnIabSetupFinishedListener
    {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener
    {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener
    {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener
    {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context context;
    /**
     * Work posted here, and the listener calls it makes, run on the main thread whatever thread
     * called in.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debugLogging = false;
    /**
     * Kept so dispose can unbind; null before startSetup and after dispose.
     */
    private ServiceConnection serviceConnection;
    /**
     * Set when the connection comes up and null after a disconnect or dispose. Every call apart
     * from startSetup and dispose reads it.
     */
    private IInAppBillingService service;
    /**
     * While purchaseListener is non-null, a purchase flow is waiting for its result under this
     * request code.
     */
    private int requestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context context)
    {
        // Only the application context is kept, so the helper holds no reference to an activity
        // passed in.
        this.context = context.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable)
    {
        debugLogging = enable;
    }

    private void logDebug(String message)
    {
        if (debugLogging) {
            Log.d(LOG_TAG, message);
        }
    }

    /**
     * Binds the billing service and checks that it supports in-app products.
     */
    public void startSetup(final OnIabSetupFinishedListener listener)
    {
        // The listener hears from onServiceConnected after a successful bind, or from the posted
        // failure below when bindService refuses.
        serviceConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder)
            {
                logDebug("Billing service connected.");
                service = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                try {
                    int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                    // Example: a service answering 3 for version 3 inapp gives response 3 with the
                    // not-supported message, so isFailure is true even though service is set.
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing v3 is not supported.");
                }
                catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception during setup.");
                }
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                // Later calls find a null service until the connection comes back.
                service = null;
            }
        };
        // The explicit package is required because Android refuses implicit intents for
        // bindService from API 21 on.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            // Posted rather than called directly, so on this path too the listener runs only after
            // startSetup has returned.
            handler.post(() -> listener.onIabSetupFinished(
                    new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.")));
        }
    }

    public void dispose()
    {
        // Guarded so that a second dispose, or one without startSetup, doesn't hand unbindService
        // a connection that isn't bound.
        if (serviceConnection != null) {
            Log.i(LOG_TAG, "Unbinding the billing service.");
            context.unbindService(serviceConnection);
            serviceConnection = null;
        }
        service = null;
        // Once the listener is dropped, a checkout result arriving after dispose makes
        // handleActivityResult return false.
        purchaseListener = null;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener)
    {
        queryInventoryAsync(false, null, listener);
    }

    /**
     * Finds the owned purchases and, when querySkuDetails is set, the details of the given products.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener)
    {
        // The whole query runs later on the main thread, so the listener is never called before
        // this method returns.
        handler.post(() -> {
            Inventory inventory = new Inventory();
            IabResult result;
            try {
                int response = queryPurchases(inventory);
                // Details are fetched only if listing the purchases succeeded; a failed listing
                // keeps its own code.
                if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                    response = querySkuDetails(inventory, moreSkus);
                }
                result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory.");
            }
            catch (RemoteException e) {
                result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
            }
            catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
            }
            // The listener gets the inventory on failure too, holding whatever was added before
            // the error.
            listener.onQueryInventoryFinished(result, inventory);
        });
    }

    private int queryPurchases(Inventory inventory) throws RemoteException, JSONException
    {
        String continuationToken = null;
        // Pages through the owned list: a null token asks for the first page and each returned
        // INAPP_CONTINUATION_TOKEN asks for the next. Example: two calls when the first bundle
        // carries a token and the second doesn't.
        do {
            Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
            int response = getResponseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                // Purchases from pages read before a failing one stay in the inventory.
                return response;
            }
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // Data and signatures are paired by index. A malformed entry throws JSONException,
            // which reaches queryInventoryAsync and leaves earlier entries in place.
            for (int i = 0; i < data.size(); ++i) {
                inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
            }
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (continuationToken != null);
        return BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(Inventory inventory, List<String> skus) throws RemoteException
    {
        Bundle query = new Bundle();
        // Copied because Bundle.putStringArrayList takes an ArrayList.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
        Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
        int response = getResponseCode(details);
        if (response == BILLING_RESPONSE_RESULT_OK) {
            for (String json : details.getStringArrayList("DETAILS_LIST")) {
                inventory.addSkuDetails(json);
            }
        }
        return response;
    }

    /**
     * Opens the store's checkout for the product; its result comes back through handleActivityResult.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
    {
        try {
            // Runs at once on the calling thread, unlike the queries. extraData goes to the store
            // as the developer payload.
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle);
            // A refused buy intent answers the listener at once and leaves any earlier pending
            // flow as it was. Examples are 4 for a product not on sale and 7 for one already
            // owned.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Stored before the checkout starts so handleActivityResult can match its result and
            // find the listener.
            this.requestCode = requestCode;
            this.purchaseListener = listener;
            // The calling activity's onActivityResult must pass this request's result on to
            // handleActivityResult.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        }
        catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow."), null);
        }
        catch (IntentSender.SendIntentException e) {
            // Undoes the pending state set above, since a checkout that never started sends no
            // result.
            purchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        }
    }

    /**
     * Hands the checkout's result to the purchase listener. False when it isn't the awaited result.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Any other request code, or no pending flow, returns false so the activity can handle the
        // result itself.
        if (requestCode != this.requestCode || purchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // Cleared before the listener runs, so a duplicate result is refused and the listener may
        // start a new flow from its callback.
        purchaseListener = null;

        // Checked first, and the data is ignored. The store's unpaid answer carries RESPONSE_CODE
        // 1 with RESULT_CANCELED, yet the listener gets -1005.
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        }
        else if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        else {
            // With RESULT_OK the store's own code decides: a non-zero code is passed on with no
            // purchase and the problem message.
            int response = getResponseCode(data.getExtras());
            try {
                Purchase purchase = response == BILLING_RESPONSE_RESULT_OK
                        ? new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE")) : null;
                listener.onIabPurchaseFinished(new IabResult(response, purchase != null ? "Success." : "Problem purchasing item."), purchase);
            }
            catch (JSONException e) {
                // Purchase data that doesn't parse, or lacks productId or purchaseToken, becomes
                // -1002 with no purchase.
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        }
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
    {
        // Posted like the queries; the purchase token, not the sku, names the copy to consume.
        handler.post(() -> {
            IabResult result;
            try {
                logDebug("Consuming " + purchase.getSku());
                int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
                result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Consumed " : "Error consuming ") + purchase.getSku());
            }
            catch (RemoteException e) {
                result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
            }
            // Unlike the other listeners, this one takes the purchase first and the result second.
            listener.onConsumeFinished(purchase, result);
        });
    }

    /**
     * The store may leave the code out when all went well, and may give it as a long.
     */
    private static int getResponseCode(Bundle bundle)
    {
        // Example: a Long 7 gives 7, and a bundle without the key gives 0.
        Object code = bundle.get("RESPONSE_CODE");
        return code == null ? BILLING_RESPONSE_RESULT_OK : ((Number) code).intValue();
    }
}
