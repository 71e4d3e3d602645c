// The start: ZamboGameActivity launched under Robolectric as a device with the Play Store launches it, the
// Play Store's billing stand-in bound, its log (Unity's messages included) printed, then closed.
// Run it with: mvn -q test -Dtest=ZamboStart
package com.seldevex.game.jambo.match;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayStoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ZamboStart {

    /** Registers the store's binder for the billing bind intent, then launches the activity and lets billing set up. */
    public static ActivityController<ZamboGameActivity> launch(PlayStoreStandIn store) {
        Intent bind = new Intent(PlayStoreStandIn.BIND_ACTION).setPackage(PlayStoreStandIn.PACKAGE);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(PlayStoreStandIn.PACKAGE, "InAppBillingService"), store);
        ActivityController<ZamboGameActivity> controller = Robolectric.buildActivity(ZamboGameActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        PlayStoreStandIn store = new PlayStoreStandIn(RuntimeEnvironment.getApplication());
        store.sell("gem_10", "10 gems", "$0.99");
        store.sell("gem_50", "50 gems", "$3.99");
        launch(store).destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
