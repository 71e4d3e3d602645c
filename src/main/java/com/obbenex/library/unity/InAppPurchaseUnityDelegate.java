/*
 * Reports the end of an app-store purchase to Unity by packing the result fields into one
 * comma-separated string and sending it to the Unity object InAppPurchaseManager's
 * onFinishedAppStoreProcess handler.
 */
package com.obbenex.library.unity;

import android.content.Context;
import android.util.Log;

import com.obbenex.library.inapppurchase.NFInAppPurchaseDelegate;
import com.unity3d.player.UnityPlayer;

public class InAppPurchaseUnityDelegate implements NFInAppPurchaseDelegate {

	private static final String LOG_TAG = InAppPurchaseUnityDelegate.class.getSimpleName();

	@Override
	public void notifyPurchaseFinished(Context context, int errorCode, String extraMessageFromAppStore,
			int temporaryTransactionId, String productId, String transactionId, String receiptData, String signature) {

		Log.i("ANDROID-UNITY", "notifyPurchaseFinished");

		// Fields stay in a fixed order (error code, message, temporary id, product id, transaction
		// id, receipt, signature), and Unity reads them by position.
		String sendData = "" + errorCode;
		sendData += ",";

		sendData += extraMessageFromAppStore;
		sendData += ",";

		sendData += temporaryTransactionId;
		sendData += ",";

		sendData += productId;
		sendData += ",";

		// With a null context the transaction id is left out, but the following comma is still
		// added, so its slot stays empty and later positions don't shift.
		sendData = context != null ? sendData + transactionId : "" + sendData;
		sendData += ",";

		sendData += receiptData;
		sendData += ",";

		sendData += signature;

		Log.i(LOG_TAG, "onPurchaseFinished sendData : " + sendData);

		UnityPlayer.UnitySendMessage("InAppPurchaseManager", "onFinishedAppStoreProcess", sendData);
	}

}
