/*
 * Starts Google Play purchases and routes their results onward, keeping one temporary transaction
 * id in shared preferences between the request and the result. A purchase request stores the id
 * before it calls the store. A result reads the id back, Base64-encodes the receipt and signature,
 * and passes everything to the registered delegate, or to a native method when no delegate is set.
 * InsertTransactionForConsume builds a Transaction from the same data and stores it in the
 * transaction holder. Product lookup parses a JSON array of ids for GooglePlayIabManager, and the
 * inventory it returns goes to Unity as a message.
 */
package com.obbenex.library.inapppurchase;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.obbenex.library.inapppurchase.googleplay.GooglePlayIabManager;
import com.obbenex.library.inapppurchase.googleplay.util.Base64;
import com.obbenex.library.utils.NFGlobalContextHolder;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class NFInAppPurchaseManager {

	private static final String LOG_TAG = NFInAppPurchaseManager.class.getSimpleName();
	
	/**
	 * One string serves both as the preferences file name and as the key inside that file.
	 */
	private static final String TEMPORARY_TRANSACTION_ID_PREFERENCE_NAME = "TEMPORARY_TRANSACTION_ID";
	
	/**
	 * Static and shared by all callers; while it is null, results go to the native method and the
	 * temporary id is not passed on.
	 */
	private static NFInAppPurchaseDelegate appPurchaseDelegate = null;
	
	public static void setPurchaseDelegate(NFInAppPurchaseDelegate delegate)
	{
		NFInAppPurchaseManager.appPurchaseDelegate = delegate;
	}
	
	/**
	 * Reads the main activity from NFGlobalContextHolder, so NFLibraryWrapper.Init must have run
	 * first.
	 */
	static void purchaseCheck (String productId){
		GooglePlayIabManager.getInstance().purchaseCheck(NFGlobalContextHolder.getMainActivity(), productId);
	}
	
	/**
	 * True only for GOOGLE_PLAY once purchase() returns; this means the request was handed over,
	 * not that the payment is done. For example, 2 maps to GOOGLE_PLAY and gives true, while 3
	 * maps to NAVER_APPSTORE and gives false.
	 */
	static boolean requestPurchasementToAppStore(final int temporaryTransactionId, int appStoreTypeId, String productId)
	{
		boolean isSuccess = false; 
		NFAppStoreType appStoreType = NFAppStoreType.getStoreType(appStoreTypeId);				
		Log.i(LOG_TAG, "requestPurchasementToAppStore() temporaryTransactionId=" + temporaryTransactionId + ", appStoreType=" + appStoreType + ", productId=" + productId);
		// Runs before the switch, so the id is saved even when the store type is rejected.
		storeTemporaryTransactionId(temporaryTransactionId);
		switch(appStoreType)
		{
		case GOOGLE_PLAY:
			Log.d(LOG_TAG, "GooglePlay payment");
			GooglePlayIabManager.getInstance().purchase(NFGlobalContextHolder.getMainActivity(), temporaryTransactionId, productId);
			Log.d(LOG_TAG, "GooglePlay payment succeeded");
			isSuccess = true;
			break;
		default:			
			Log.e(LOG_TAG, "requestPurchasementToAppStore() App store type must not be " + appStoreType + "!");
			break;
		}
		return isSuccess;
	}
	
	public static void onPurchaseFinishedWithFailure(int errorCode, String extraMessageFromAppStore) 
	{
               // A null context makes the delegate receive temporary id 0, and the empty strings
               // encode to empty results.
               onPurchaseFinished(null, errorCode, extraMessageFromAppStore, 0, "", "", "", "");
	}
	
	public static void onPurchaseFinished(Context context, int errorCode, String extraMessageFromAppStore, int appStoreTypeId, String productId, String transactionId, String receiptData, String signature)
	{
		Log.i(LOG_TAG, "onPurchaseFinished() errorCode=" + errorCode + ", extraMessageFromAppStore=" + extraMessageFromAppStore + ", productId=" + productId);		
		// receiptData and signature must be non-null, or getBytes() throws a NullPointerException;
		// the bytes use the platform default charset.
		String encodedReceiptData = Base64.encode(receiptData.getBytes());
		String encodedSignature = Base64.encode(signature.getBytes());
		if(appPurchaseDelegate != null)
		{
			// 0 is reported both when there is no context and when no id was ever stored.
			int temporaryTransactionId = 0;
			if(context != null){
				temporaryTransactionId = getTemporaryTransactionId(context);
			}
			appPurchaseDelegate.notifyPurchaseFinished(context, errorCode, extraMessageFromAppStore, temporaryTransactionId, productId, transactionId, encodedReceiptData, encodedSignature);
		}
		else
			notifyPurchaseFinished(context, errorCode, extraMessageFromAppStore, productId, transactionId, encodedReceiptData, encodedSignature);
	}
	
        /**
         * Reads the stored temporary id twice, once for the log and once for the record, from the
         * given context's preferences.
         */
        public static void InsertTransactionForConsume(Context context, int errorCode, String extraMessageFromAppStore, int appStoreTypeId, String productId, String transactionId, String receiptData, String signature) {
                Log.d(LOG_TAG, "InsertTransaction() temporaryTransactionId=" + getTemporaryTransactionId(context) + ", appStoreTypeId=" + appStoreTypeId + ", transactionId=" + transactionId);
                String encodedReceiptData = Base64.encode(receiptData.getBytes());
                String encodedSignature = Base64.encode(signature.getBytes());
                Transaction transaction = new Transaction();
                transaction.temporaryTransactionId = getTemporaryTransactionId(context);
                transaction.appStoreTypeId = appStoreTypeId;
                transaction.productId = productId;
                transaction.transactionId = transactionId;
                // The stored receipt and signature are the Base64 forms, not the raw strings.
                transaction.receiptData = encodedReceiptData;
                transaction.signature = encodedSignature;
                NFInAppPurchaseTransactionHolder.insertTransaction(context, transaction);
        }
	
	/**
	 * Expects a JSON array text such as ["gem_10","gem_50"], which becomes a two-element list of
	 * ids. Non-string elements are added as their toString text. Malformed JSON only prints a
	 * stack trace, and no product request is made.
	 */
	public static void InventoryDataLoad(String productIdData) {
            Log.i(LOG_TAG, "Load Inventory");

            try {
                JSONArray jsonArray = new JSONArray(productIdData);
                ArrayList<String> productIdArray = new ArrayList<String>();

                for(int i = 0; i < jsonArray.length(); ++i) {
                    productIdArray.add(jsonArray.get(i).toString());
                }

                GooglePlayIabManager.getInstance().productInfo(NFGlobalContextHolder.getMainActivity(), productIdArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public static void ReturnInventoryData(String productInventory) {
            Log.i(LOG_TAG, "Return Inventory :: " + productInventory);
            // The target object and method names must match a GameObject and method in the Unity
            // scene, or the message is dropped.
            UnityPlayer.UnitySendMessage("InAppPurchaseManager", "onFinishLoadProductInfo", productInventory);
        }
	
	private static void storeTemporaryTransactionId(int temporaryTransactionId)
	{
		// The reader uses another context but the same file name, so it reads
		// this file.
		SharedPreferences preferences = NFGlobalContextHolder.getGlobalContext().getSharedPreferences(TEMPORARY_TRANSACTION_ID_PREFERENCE_NAME, Context.MODE_PRIVATE);
		// commit() writes synchronously, so the id is on disk before the store request starts; the
		// boolean it returns is ignored.
		preferences.edit().putInt(TEMPORARY_TRANSACTION_ID_PREFERENCE_NAME, temporaryTransactionId).commit();
	}
	
	private static int getTemporaryTransactionId(Context context)
	{
		SharedPreferences preferences = context.getSharedPreferences(TEMPORARY_TRANSACTION_ID_PREFERENCE_NAME, Context.MODE_PRIVATE);
		// Returns 0 if no id has been stored yet.
		return preferences.getInt(TEMPORARY_TRANSACTION_ID_PREFERENCE_NAME, 0);
	}
	
	/**
	 * The context is not used on this path.
	 */
	private static void notifyPurchaseFinished(Context context, int errorCode, String extraMessageFromAppStore, String productId, String transactionId, String encodedReceiptData, String encodedSignature)
	{			
		nativeOnPurchaseFinished(errorCode, extraMessageFromAppStore, productId, transactionId, encodedReceiptData, encodedSignature);
	}

    /**
     * Backed by native code, so calling it before that library is loaded throws
     * UnsatisfiedLinkError.
     */
    private native static void nativeOnPurchaseFinished(int errorCode, String extraMessageFromAppStore, String productId, String transactionId, String encodedReceiptData, String encodedSignature);
    
    /**
     * One purchase record, passed to NFInAppPurchaseTransactionHolder; its fields are set directly
     * by InsertTransactionForConsume.
     */
    static class Transaction
    {
    	int temporaryTransactionId;
    	int appStoreTypeId;
    	String productId;    	
    	String transactionId;
    	String receiptData;
    	String signature;
		
		int getTemporaryTransactionId() {
			return temporaryTransactionId; 
		}

		int getAppStoreTypeId() { return appStoreTypeId; }
		
		String getProductId() { return productId; }
		
		String getTransactionId() { return transactionId; } 

		String getReceiptData() { return receiptData; }
		
		String getSignature() { return signature; }
    }
    
}
