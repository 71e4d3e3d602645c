/*
 * Drives NFInAppPurchaseManager's static calls against a PlayStoreStandIn selling gem_10 and
 * gem_50, with a ZamboGameActivity launched through ZamboStart. The tests check three things: the
 * messages that reach Unity, read from the UnityPlayer log tag; what
 * NFInAppPurchaseTransactionHolder stores; and what the store still holds as owned. Work posted to
 * the main looper runs only when idle() drains it, so each call is followed by idle() before
 * asserting. checkout() plays the store's purchase screen and returns its result to the activity
 * under the request code that was used.
 */
package com.obbenex.library.inapppurchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.app.PendingIntent;
import android.os.Looper;

import com.android.vending.billing.PlayStoreStandIn;
import com.seldevex.game.jambo.match.ZamboGameActivity;
import com.seldevex.game.jambo.match.ZamboStart;
import com.unity3d.player.UnityPlayer;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NFInAppPurchaseManagerTest {

    /**
     * The store type id the manager accepts for Google Play; anotherStoreTypeStartsNoFlow shows
     * that 1 starts nothing.
     */
    private static final int GOOGLE_PLAY = 2;
    /**
     * Expected once for each copy that gets consumed, including right before
     * onFinishedAppStoreProcess after a paid checkout.
     */
    private static final String SUCCESS_PURCHASE_CHECK = "InAppPurchaseManager.SuccessPurchaseCheck()";

    private PlayStoreStandIn store;
    private ZamboGameActivity activity;

    @Before
    public void setUp() throws Exception {
        // A fresh store for each test; gem_99 is never put on sale, so the store answers it as
        // unavailable.
        store = new PlayStoreStandIn(RuntimeEnvironment.getApplication());
        store.sell("gem_10", "10 gems", "$0.99");
        store.sell("gem_50", "50 gems", "$3.99");
        activity = ZamboStart.launch(store).get();
    }

    private static void idle() {
        // Runs everything queued on the main looper, such as IabHelper's posted queries and
        // consumption and the work that follows them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> unityMessages() {
        return ShadowLog.getLogsForTag(UnityPlayer.LOG_TAG).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /** The store's checkout screen finishes and its result comes back to the activity; returns what it gave. */
    private Instrumentation.ActivityResult checkout() throws Exception {
        ShadowActivity shadowActivity = shadowOf(activity);
        // The next intent started for a result is the purchase screen fired by
        // startIntentSenderForResult, which the store then answers.
        Instrumentation.ActivityResult result = store.checkout(shadowActivity.getNextStartedActivityForResult().intent);
        // The result goes back under the request code the activity used, which matches IabHelper's
        // stored one. Any other code would make handleActivityResult return false.
        shadowActivity.callOnActivityResult(shadowActivity.getLastIntentSenderRequest().requestCode, result.getResultCode(), result.getResultData());
        idle();
        return result;
    }

    /** A copy the user bought on the store itself, which the game hasn't consumed. */
    private void ownOnTheStore(String productId) throws Exception {
        // Calls the store directly, so it owns a copy the game never saw. Paying stays on for the
        // rest of the test.
        store.setPaying(true);
        PendingIntent buyIntent = store.getBuyIntent(3, activity.getPackageName(), productId, "inapp", "").getParcelable("BUY_INTENT");
        store.checkout(shadowOf(buyIntent).getSavedIntent());
    }

    private static String base64(String text) {
        // Java's standard encoder, without line breaks, gives the same text as the NO_WRAP
        // encoding in the util package, so the strings compare equal.
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String finishedLine(int temporaryTransactionId, Instrumentation.ActivityResult result) throws Exception {
        String data = result.getResultData().getStringExtra("INAPP_PURCHASE_DATA");
        JSONObject purchase = new JSONObject(data);
        // Example: finishedLine(42, result) for a gem_10 purchase expects status 0, an empty
        // field, 42, gem_10, the store's orderId, then the Base64 of the purchase data and of the
        // signature.
        return "InAppPurchaseManager.onFinishedAppStoreProcess(0,," + temporaryTransactionId + "," + purchase.getString("productId") + ","
                + purchase.getString("orderId") + "," + base64(data) + ","
                + base64(result.getResultData().getStringExtra("INAPP_DATA_SIGNATURE")) + ")";
    }

    @Test
    public void productInfoSendsTheDetailsOfTheProductsOnSaleAndMalformedJsonSendsNothing() throws Exception {
        // Three ids are asked for but only two are on sale, so two details come back, in the order
        // they were asked for.
        NFInAppPurchaseManager.InventoryDataLoad("[\"gem_10\",\"gem_50\",\"gem_99\"]");
        idle();

        List<String> messages = unityMessages();
        assertEquals(1, messages.size());
        String prefix = "InAppPurchaseManager.onFinishLoadProductInfo(";
        assertTrue(messages.get(0).startsWith(prefix));
        // Cuts off the prefix and the closing bracket to leave the JSON array.
        JSONArray details = new JSONArray(messages.get(0).substring(prefix.length(), messages.get(0).length() - 1));
        assertEquals(2, details.length());
        assertEquals("gem_10", details.getJSONObject(0).getString("productId"));
        assertEquals("$3.99", details.getJSONObject(1).getString("price"));

        // An unclosed array sends no second message, so the count stays at 1.
        NFInAppPurchaseManager.InventoryDataLoad("[\"gem_10\"");
        idle();
        assertEquals(1, unityMessages().size());
    }

    @Test
    public void paidPurchaseIsConsumedStoredAndReportedToUnity() throws Exception {
        store.setPaying(true);

        assertTrue(NFInAppPurchaseManager.requestPurchasementToAppStore(42, GOOGLE_PLAY, "gem_10"));
        idle();
        // The manager starts the checkout with request code 1100.
        assertEquals(1100, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        Instrumentation.ActivityResult result = checkout();

        assertEquals(List.of(SUCCESS_PURCHASE_CHECK, finishedLine(42, result)), unityMessages());
        NFInAppPurchaseManager.Transaction[] stored = NFInAppPurchaseTransactionHolder.getTransactionList();
        assertEquals(1, stored.length);
        assertEquals(42, stored[0].getTemporaryTransactionId());
        // The temporary transaction id reaches the store as the developer payload, which copies it
        // into the purchase data.
        assertEquals("42", new JSONObject(result.getResultData().getStringExtra("INAPP_PURCHASE_DATA")).getString("developerPayload"));
        // An empty owned list means the bought copy was consumed afterwards.
        assertTrue(store.getPurchases(3, activity.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
    }

    @Test
    public void unpaidCheckoutOrAProductNotOnSaleReportsTheFailureAndStoresNothing() throws Exception {
        assertTrue(NFInAppPurchaseManager.requestPurchasementToAppStore(42, GOOGLE_PLAY, "gem_10"));
        idle();
        checkout();

        // The unpaid checkout comes back cancelled, so Unity gets -1005 with the other fields zero
        // or empty, and no dialog is shown.
        assertEquals(List.of("InAppPurchaseManager.onFinishedAppStoreProcess(-1005,,0,,,,)"), unityMessages());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The store answers ITEM_UNAVAILABLE (4) and the player is shown why.
        assertTrue(NFInAppPurchaseManager.requestPurchasementToAppStore(43, GOOGLE_PLAY, "gem_99"));
        idle();
        // Index 1, since the failed checkout above sent the first message.
        assertEquals("InAppPurchaseManager.onFinishedAppStoreProcess(4,,0,,,,)", unityMessages().get(1));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(0, NFInAppPurchaseTransactionHolder.getTransactionList().length);
    }

    @Test
    public void anOwnedCopyIsConsumedBeforeTheProductIsBought() throws Exception {
        // Owning gem_10 already would make a plain buy intent answer 7. The test expects that copy
        // to be consumed first, with one success message, before the checkout opens.
        ownOnTheStore("gem_10");

        assertTrue(NFInAppPurchaseManager.requestPurchasementToAppStore(7, GOOGLE_PLAY, "gem_10"));
        idle();
        assertEquals(List.of(SUCCESS_PURCHASE_CHECK), unityMessages());
        Instrumentation.ActivityResult result = checkout();

        assertEquals(List.of(SUCCESS_PURCHASE_CHECK, SUCCESS_PURCHASE_CHECK, finishedLine(7, result)), unityMessages());
    }

    @Test
    public void anotherStoreTypeStartsNoFlow() {
        // Store type 1 returns false, starts no checkout and sends nothing to Unity.
        assertFalse(NFInAppPurchaseManager.requestPurchasementToAppStore(42, 1, "gem_10"));
        idle();

        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        assertEquals(List.of(), unityMessages());
    }

    @Test
    public void purchaseCheckConsumesAndStoresAnOwnedCopyOnly() throws Exception {
        // Nothing is owned yet, so no message is sent.
        NFInAppPurchaseManager.purchaseCheck("gem_50");
        idle();
        assertEquals(List.of(), unityMessages());

        ownOnTheStore("gem_50");
        NFInAppPurchaseManager.purchaseCheck("gem_50");
        idle();

        assertEquals(List.of(SUCCESS_PURCHASE_CHECK), unityMessages());
        NFInAppPurchaseManager.Transaction[] stored = NFInAppPurchaseTransactionHolder.getTransactionList();
        assertEquals(1, stored.length);
        assertEquals("gem_50", stored[0].getProductId());
        assertTrue(store.getPurchases(3, activity.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
    }

    @Test
    public void storedTransactionsAreListedRemovedAndCleared() throws Exception {
        // Two paid purchases with temporary ids 1 and 2 store two transactions.
        store.setPaying(true);
        NFInAppPurchaseManager.requestPurchasementToAppStore(1, GOOGLE_PLAY, "gem_10");
        idle();
        Instrumentation.ActivityResult first = checkout();
        NFInAppPurchaseManager.requestPurchasementToAppStore(2, GOOGLE_PLAY, "gem_50");
        idle();
        checkout();

        assertEquals(2, NFInAppPurchaseTransactionHolder.getTransactionList().length);
        // An unknown id removes nothing.
        NFInAppPurchaseTransactionHolder.removeTransaction(99);
        assertEquals(2, NFInAppPurchaseTransactionHolder.getTransactionList().length);

        // Removing id 2 leaves the first purchase, whose stored fields must match its checkout
        // result.
        NFInAppPurchaseTransactionHolder.removeTransaction(2);
        NFInAppPurchaseManager.Transaction[] stored = NFInAppPurchaseTransactionHolder.getTransactionList();
        assertEquals(1, stored.length);
        String data = first.getResultData().getStringExtra("INAPP_PURCHASE_DATA");
        assertEquals(1, stored[0].getTemporaryTransactionId());
        assertEquals(GOOGLE_PLAY, stored[0].getAppStoreTypeId());
        assertEquals("gem_10", stored[0].getProductId());
        assertEquals(new JSONObject(data).getString("orderId"), stored[0].getTransactionId());
        assertEquals(base64(data), stored[0].getReceiptData());
        assertEquals(base64(first.getResultData().getStringExtra("INAPP_DATA_SIGNATURE")), stored[0].getSignature());

        NFInAppPurchaseTransactionHolder.clearTransactionList();
        assertEquals(0, NFInAppPurchaseTransactionHolder.getTransactionList().length);
    }
}
