/*
 * Callback that receives a finished purchase's result, its temporary transaction id, and its
 * Base64-encoded receipt and signature.
 */
package com.obbenex.library.inapppurchase;

import android.content.Context;

public interface NFInAppPurchaseDelegate {
	void notifyPurchaseFinished(Context context, int errorCode, String extraMessageFromAppStore, int temporaryTransactionId, 
			String productId, String transactionId, String receiptData, String signature);
}
