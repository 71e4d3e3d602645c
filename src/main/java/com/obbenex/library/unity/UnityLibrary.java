/*
 * Registers the Unity delegate so purchase results reach Unity.
 */
package com.obbenex.library.unity;

import com.obbenex.library.inapppurchase.NFInAppPurchaseManager;

public class UnityLibrary {

	public static void init() {
		NFInAppPurchaseManager.setPurchaseDelegate(new InAppPurchaseUnityDelegate());
	}

}
