/*
 * Drives Google Play billing as a singleton through IabHelper, as a chain of asynchronous listener
 * callbacks, with the state field recording which step is awaited. init must run before the other
 * methods, because they all use the iabHelper it creates and start setup. purchase queries
 * inventory and consumes any copy of the product already owned. It then launches the purchase flow
 * and, once the new item is consumed, reports the result to NFInAppPurchaseManager. purchaseCheck
 * consumes a leftover owned copy, and productInfo returns SKU details as JSON. The host activity
 * must forward activity results through handleActivityResult, and failures are shown as alert
 * dialogs posted through a Handler.
 */
package com.obbenex.library.inapppurchase.googleplay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.obbenex.library.inapppurchase.NFAppStoreType;
import com.obbenex.library.inapppurchase.NFInAppPurchaseManager;
import com.obbenex.library.inapppurchase.googleplay.util.IabHelper;
import com.obbenex.library.inapppurchase.googleplay.util.IabResult;
import com.obbenex.library.inapppurchase.googleplay.util.Inventory;
import com.obbenex.library.inapppurchase.googleplay.util.Purchase;
import com.obbenex.library.utils.NFGlobalContextHolder;

import java.util.List;

public class GooglePlayIabManager
{
    private static final String LOG_TAG = GooglePlayIabManager.class.getSimpleName();

    /**
     * This request code is passed to launchPurchaseFlow each time the purchase screen is opened.
     */
    public static final int ACTIVITY_RESULT_CODE_GOOGLE_PLAY_IAB = 1100;

    private static GooglePlayIabManager instance = null;
    public static GooglePlayIabManager getInstance()
    {
        if (instance == null) {
            instance = new GooglePlayIabManager();
        }
        return instance;
    }

    private Context      context;
    private IabHelper    iabHelper;
    private GooglePlayIabProcessState state = GooglePlayIabProcessState.INIT;

    private Handler      handler;

    /**
     * These fields are written by purchase (productId also by purchaseCheck) and read later by the
     * asynchronous listeners. A new call therefore changes what an in-flight flow uses.
     */
    private int          temporaryTransactionId;
    private Activity     activity;
    private String       productId;

    private GooglePlayIabManager()
    {
    }

    public void init(Context aContext)
    {
        Log.i(LOG_TAG, "init()");

        // The application context is kept for the storage calls in the consume listener, while
        // IabHelper receives the context exactly as passed.
        this.context   = aContext.getApplicationContext();
        this.iabHelper = new IabHelper(aContext);
        // Handler() binds to the looper of the thread calling init, and alert posts its dialogs
        // there.
        this.handler   = new Handler();

        initIabHelper();
    }

    public void destroy()
    {
        Log.i(LOG_TAG, "destroy()");

        if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
        }
    }

    private void initIabHelper()
    {
        iabHelper.enableDebugLogging(false);
        Log.d(LOG_TAG, "Starting setup.");
        // Completion arrives in setupAsyncListener, which moves the state to READY on success or
        // back to INIT on failure.
        iabHelper.startSetup(setupAsyncListener);
        state = GooglePlayIabProcessState.WAITING_SETUP_RESULT;
    }

    public void purchase(Activity aActivity, int aTemporaryTransactionId, String aProductId)
    {
        this.activity = aActivity;
        this.temporaryTransactionId = aTemporaryTransactionId;
        this.productId = aProductId;

        // A purchase starts with an inventory query so an already owned copy can be consumed
        // first; queryInventoryAsyncListener continues the flow.
        iabHelper.queryInventoryAsync(queryInventoryAsyncListener);
        state = GooglePlayIabProcessState.WAITING_QUERYING_INVENTORY_RESULT;
    }

	public void purchaseCheck(Activity aActivity, String aProductId)
    {
        this.productId = aProductId;

        // The state is left unchanged here; the check listener sets WAITING_PURCHASE_CHECK only if
        // an owned copy is found.
        iabHelper.queryInventoryAsync(queryInventoryAsyncListenerForCheck);
    }

	public void productInfo(Activity aActivity , List<String> aProductId)
	{
		// Asks for SKU details of the given product IDs; inventoryListener forwards them as JSON.
		iabHelper.queryInventoryAsync(true,aProductId,inventoryListener);
	}

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returns whether IabHelper consumed this result; false means the request belonged to some
        // other caller.
        if (iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            return true;
        }
        else {
            return false;
        }
    }

    IabHelper.OnIabSetupFinishedListener setupAsyncListener = new IabHelper.OnIabSetupFinishedListener()
    {
        @Override
        public void onIabSetupFinished(IabResult result)
        {
            Log.d(LOG_TAG, "onIabSetupFinished() Setup finished. result=" + result);

            if (!result.isSuccess()) {
                // There is no retry here; the state returns to INIT and later calls still use the
                // same helper.
                alert("Failed to initialize Play Store billing service!");
                state = GooglePlayIabProcessState.INIT;
            }
            else {
                state = GooglePlayIabProcessState.READY;
            }
        }
    };


    IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener()
	{
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
		{
			Log.i(LOG_TAG, "inventory Load Result : "+result.isFailure());

            // On failure nothing is sent back, so the caller receives no inventory data at all.
            if (!result.isFailure()) {
				Log.i(LOG_TAG, "Return Data");
				NFInAppPurchaseManager.ReturnInventoryData(inventory.skuToJson());
			}
        }
    };


	IabHelper.QueryInventoryFinishedListener queryInventoryAsyncListenerForCheck = new IabHelper.QueryInventoryFinishedListener()
	{
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory)
		{
			Log.d(LOG_TAG, "Query inventory finished(Check).");

			if (result.isFailure())
			{
				alert("Failed to get product information from Play Store!\n" + result);
			}
			else
			{
				Log.d(LOG_TAG, "Query inventory was successful.(Check)");

				Purchase ownershipCheck = inventory.getPurchase(GooglePlayIabManager.this.productId);
				if (ownershipCheck != null) {	// 이미 구매된 상품이라면..
                    // The consume listener records the transaction, but in WAITING_PURCHASE_CHECK
                    // neither of its branches runs. No purchase is launched and no purchase result
                    // is reported.
                    iabHelper.consumeAsync(ownershipCheck, consumeFinishedListener);
                    state = GooglePlayIabProcessState.WAITING_PURCHASE_CHECK;
				}
			}
		}
	};


    IabHelper.QueryInventoryFinishedListener queryInventoryAsyncListener = new IabHelper.QueryInventoryFinishedListener()
    {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            Log.d(LOG_TAG, "Query inventory finished.");

            if (result.isFailure()) {
                alert("Failed to get product information from Play Store!\n" + result);
                // An inventory failure is reported as a purchase failure, and the flow ends at
                // READY.
                NFInAppPurchaseManager.onPurchaseFinishedWithFailure(result.getResponse(), "");
    			state = GooglePlayIabProcessState.READY;
            }
            else {
    			Log.d(LOG_TAG, "Query inventory was successful.");

    			Purchase ownershipCheck = inventory.getPurchase(GooglePlayIabManager.this.productId);
    			if (ownershipCheck == null) {
    				// The temporary ID travels as the purchase payload string, for example 42
    				// becomes "42".
    				String temporaryTransactionIdString = "" + GooglePlayIabManager.this.temporaryTransactionId;
                    iabHelper.launchPurchaseFlow(GooglePlayIabManager.this.activity, GooglePlayIabManager.this.productId, ACTIVITY_RESULT_CODE_GOOGLE_PLAY_IAB, purchaseFinishedListener, temporaryTransactionIdString);
    	            state = GooglePlayIabProcessState.WAITING_PURCHASE_RESULT;
    			}
    			else {	// 이미 구매된 상품이라면..
                    // The consume listener sees WAITING_CONSUME_RESULT_AFTER_QUERYING_INVENTORY
                    // and then launches the purchase flow itself.
                    iabHelper.consumeAsync(ownershipCheck, consumeFinishedListener);
                    state = GooglePlayIabProcessState.WAITING_CONSUME_RESULT_AFTER_QUERYING_INVENTORY;
    			}
            }
        }
    };

    IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            Log.d(LOG_TAG, "onIabPurchaseFinished() result=" + result + ", purchase=" + purchase);

            if (result.isFailure()) {
				// A user cancel skips the dialog but is still reported as a failure with its
				// response code.
				if (result.getResponse() != IabHelper.IABHELPER_USER_CANCELLED) {
	                alert("Failed by unknown reason!\n" + result);
				}
                NFInAppPurchaseManager.onPurchaseFinishedWithFailure(result.getResponse(), "");
            }
            else {
    			Log.d(LOG_TAG, "Purchase successful.");
                // Each purchased item is consumed right away, so the same product can be bought
                // again; the consume listener completes the flow.
                iabHelper.consumeAsync(purchase, consumeFinishedListener);
                state = GooglePlayIabProcessState.WAITING_CONSUME_RESULT;
            }
        }
    };


    IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
    {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result)
        {
            Log.d(LOG_TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result + ", state: " + state);

			// Every consume result, failed or not and in every state, is forwarded here before the
			// state is examined.
			NFInAppPurchaseManager.InsertTransactionForConsume(context,
                                                                result.getResponse(),
                                                                "",
                                                                NFAppStoreType.GOOGLE_PLAY.getValue(),
                                                                purchase.getSku(),
                                                               purchase.getOrderId(),
                                                                purchase.getOriginalJson(),
                                                                purchase.getSignature());

	        if (state == GooglePlayIabProcessState.WAITING_CONSUME_RESULT_AFTER_QUERYING_INVENTORY) {
	            String temporaryTransactionIdString = "" + temporaryTransactionId;
                // The purchase flow is launched whether or not consuming the old copy succeeded.
                iabHelper.launchPurchaseFlow(GooglePlayIabManager.this.activity, productId, ACTIVITY_RESULT_CODE_GOOGLE_PLAY_IAB, purchaseFinishedListener, temporaryTransactionIdString);
	            state = GooglePlayIabProcessState.WAITING_PURCHASE_RESULT;
	        }
	        else if (state == GooglePlayIabProcessState.WAITING_CONSUME_RESULT) {
	            if (result.isSuccess()) {
	    			Log.d(LOG_TAG, "Consumption successful. Provisioning.");
	    			NFInAppPurchaseManager.onPurchaseFinished(context,
                                                                result.getResponse(),
                                                                "",
                                                                NFAppStoreType.GOOGLE_PLAY.getValue(),
                                                                purchase.getSku(),
                                                                purchase.getOrderId(),
                                                                purchase.getOriginalJson(),
                                                                purchase.getSignature());
	            }
	            else {
	                alert("Failed during billing process!\n" + result);
	                NFInAppPurchaseManager.onPurchaseFinishedWithFailure(result.getResponse(), "");
	            }
	            state = GooglePlayIabProcessState.READY;
	            Log.d(LOG_TAG, "End consumption flow.");
	        }
        }
    };

    /**
     * Holds the latest message; if a second alert is requested before the first runnable runs,
     * both dialogs show the newer text.
     */
    String alertMessage;
    private void alert(String message) {
        alertMessage = message;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The dialog is built on the main activity rather than the stored application
                // context, because a dialog needs an activity window.
                AlertDialog.Builder bld = new AlertDialog.Builder(NFGlobalContextHolder.getMainActivity());
                bld.setMessage(alertMessage);
                bld.setNeutralButton("OK", null);
                Log.d(LOG_TAG, "Showing alert dialog: " + alertMessage);
                bld.create().show();
            }
        });
    }
}
