/*
 * Keeps completed in-app purchase transactions in a private SharedPreferences file, storing each
 * transaction as five separate keys built from a field prefix plus its temporary transaction ID.
 * insertTransaction writes all five keys in one commit and then notifies Unity. removeTransaction
 * deletes the same five keys. getTransactionList rebuilds Transaction objects by scanning for the
 * app store type keys, and clearTransactionList wipes the whole file. Every method reaches the
 * file through getSharedPreferences, which falls back to the global context.
 */
package com.obbenex.library.inapppurchase;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.obbenex.library.utils.NFGlobalContextHolder;
import com.unity3d.player.UnityPlayer;

import java.util.Map;
import java.util.Vector;

/**
 * 발생한 인앱결제 트랜잭션(구입 성공된 정보가 담긴 영수증 객체)를 SharedPreferences 에 보관해두는 홀더입니다.
 */
public class NFInAppPurchaseTransactionHolder
{
    /**
     * Tagged with NFInAppPurchaseManager's simple name, so this class's log lines appear under the
     * manager's tag.
     */
    private static final String LOG_TAG = NFInAppPurchaseManager.class.getSimpleName();

    private static final String TRANSACTION_HOLDER_PREFERENCE_NAME = "IN_APP_PURCHASE_TRANSACTION_HOLDER";
    /**
     * Key layout example: a transaction with temporary ID 7 is stored as APPSTORE_TYPE_ID_7,
     * PRODUCT_ID_7, TRANSACTION_ID_7, RECEIPT_DATA_7 and SIGNATURE_7.
     */
    private static final String     APPSTORE_TYPE_ID_PREFIX = "APPSTORE_TYPE_ID_";
    private static final String         PRODUCT_ID_PREFIX   = "PRODUCT_ID_";
    private static final String         TRANSACTION_ID_PREFIX   = "TRANSACTION_ID_";
    private static final String         RECEIPT_DATA_PREFIX = "RECEIPT_DATA_";
    private static final String         SIGNATURE_PREFIX    = "SIGNATURE_";

    private static SharedPreferences getSharedPreferences()
    {
        return getSharedPreferences(NFGlobalContextHolder.getGlobalContext());
    }

    /**
     * A null aContext falls back to the global context. If that is also null, only an error is
     * logged, and the call below then throws NullPointerException.
     */
    private static SharedPreferences getSharedPreferences(Context aContext)
    {
        Context context = aContext;
        if (context == null) {
            context = NFGlobalContextHolder.getGlobalContext();
            if (context == null) {
                Log.e(LOG_TAG, "getSharedPreferences() The given context is null!");
            }
        }
        return context.getSharedPreferences(TRANSACTION_HOLDER_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    static void insertTransaction(Context aContext, NFInAppPurchaseManager.Transaction transaction)
    {
        Log.i(LOG_TAG, "insertTransaction() Temporary transaction ID="+transaction.temporaryTransactionId
                       +", appStoreTypeId="+transaction.appStoreTypeId
                +", productId="+transaction.productId);

        SharedPreferences sharedPreferences = getSharedPreferences(aContext);

        // The product ID key serves as the existence marker. A duplicate temporary ID is logged
        // but not rejected, and all five fields are overwritten.
        String firstValue = sharedPreferences.getString(PRODUCT_ID_PREFIX + transaction.temporaryTransactionId, null);
        if (firstValue != null) {
            Log.e(LOG_TAG, "insertTransaction() Same ID already exists. Overwrite it! ID="+transaction.temporaryTransactionId);
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt   (APPSTORE_TYPE_ID_PREFIX + transaction.temporaryTransactionId, transaction.appStoreTypeId);
        editor.putString(PRODUCT_ID_PREFIX       + transaction.temporaryTransactionId, transaction.productId);
        editor.putString(TRANSACTION_ID_PREFIX       + transaction.temporaryTransactionId, transaction.transactionId);
        editor.putString(RECEIPT_DATA_PREFIX     + transaction.temporaryTransactionId, transaction.receiptData);
        editor.putString(SIGNATURE_PREFIX        + transaction.temporaryTransactionId, transaction.signature);
        // commit() writes synchronously, so the stored data is in place before Unity is told to
        // check it.
        editor.commit();

        Log.i(LOG_TAG, "insertTransaction() Successfully inserted.");

        // Sends SuccessPurchaseCheck with an empty argument to the Unity object
        // InAppPurchaseManager after every insert, including overwrites.
        UnityPlayer.UnitySendMessage("InAppPurchaseManager", "SuccessPurchaseCheck", "");
    }

    static void removeTransaction(int temporaryTransactionId)
    {
        Log.i(LOG_TAG, "removeTransaction() Temporary transaction ID=" + temporaryTransactionId);

        SharedPreferences sharedPreferences = getSharedPreferences();

        // Existence is judged by the product ID key alone; if it is missing, the other four keys
        // for this ID are left untouched.
        String firstValue = sharedPreferences.getString(PRODUCT_ID_PREFIX + temporaryTransactionId, null);
        if (firstValue == null) {
            Log.e(LOG_TAG, "removeTransaction() Couldn't find a transaction of ID '"+temporaryTransactionId+"'!");
        }
        else {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove(APPSTORE_TYPE_ID_PREFIX + temporaryTransactionId);
            editor.remove(PRODUCT_ID_PREFIX       + temporaryTransactionId);
            editor.remove(TRANSACTION_ID_PREFIX       + temporaryTransactionId);
            editor.remove(RECEIPT_DATA_PREFIX     + temporaryTransactionId);
            editor.remove(SIGNATURE_PREFIX        + temporaryTransactionId);
            editor.commit();

            Log.i(LOG_TAG, "removeTransaction() A transaction(id="+temporaryTransactionId+") is removed!");
        }
    }

    static void clearTransactionList()
    {
        Log.i(LOG_TAG, "clearTransactionList()");

        SharedPreferences sharedPreferences = getSharedPreferences();
        // Removes every key in this preferences file, which means every stored transaction.
        sharedPreferences.edit().clear().commit();
    }

    static NFInAppPurchaseManager.Transaction[] getTransactionList()
    {
        SharedPreferences sharedPreferences = getSharedPreferences();

        Vector<NFInAppPurchaseManager.Transaction> transactionVector = new Vector<NFInAppPurchaseManager.Transaction>();
        try {
            // Only keys with the app store type prefix start a transaction, so each stored
            // transaction is built exactly once, whatever the iteration order.
            Map<String, ?> keys = sharedPreferences.getAll();
            for (Map.Entry<String, ?> entry : keys.entrySet()) {
                String key = entry.getKey();
                if (key.startsWith(APPSTORE_TYPE_ID_PREFIX)) {
                    String temporaryTransactionIdString = key.substring(APPSTORE_TYPE_ID_PREFIX.length());
                    // Example: "APPSTORE_TYPE_ID_7" gives the suffix "7", which parses to 7. A
                    // non-numeric suffix throws NumberFormatException, which ends the scan;
                    // transactions collected before it are still returned.
                    int temporaryTransactionId = Integer.parseInt(temporaryTransactionIdString);

                    NFInAppPurchaseManager.Transaction transaction = new NFInAppPurchaseManager.Transaction();
                    transaction.temporaryTransactionId = temporaryTransactionId;
                    // Missing companion fields come back as 0 or an empty string rather than null.
                    transaction.appStoreTypeId = sharedPreferences.getInt(key, 0);
                    transaction.productId      = sharedPreferences.getString(PRODUCT_ID_PREFIX       + temporaryTransactionId, "");
                    transaction.transactionId  = sharedPreferences.getString(TRANSACTION_ID_PREFIX       + temporaryTransactionId, "");
                    transaction.receiptData    = sharedPreferences.getString(RECEIPT_DATA_PREFIX     + temporaryTransactionId, "");
                    transaction.signature      = sharedPreferences.getString(SIGNATURE_PREFIX        + temporaryTransactionId, "");

                    transactionVector.add(transaction);
                }
            }
        }
        catch (Exception e) {
            // Any failure during the scan is logged with an empty message, and the method goes on
            // to return whatever was collected.
            Log.e(LOG_TAG, "", e);
        }
        Log.i(LOG_TAG, "getTransactionList() Number of the holding transactions="+transactionVector.size());

        // The array is sized to the vector, so no stored transactions gives a zero-length array,
        // never null.
        NFInAppPurchaseManager.Transaction[] transactionArray = new NFInAppPurchaseManager.Transaction[transactionVector.size()];
        transactionVector.toArray(transactionArray);

        return transactionArray;
    }

    /** 생성자를 막기 위한 private 생성자 */
    private NFInAppPurchaseTransactionHolder()
    {
    }
}
