/*
 * Launches ZamboGameActivity through ZamboStart with a store that sells nothing and checks the
 * work done at launch. The launched activity becomes the main activity, and billing setup succeeds
 * with exactly one bound service connection, which closing the activity unbinds. Further tests
 * cover the clipboard bridge to Unity, URL redirection and the version values read from the
 * manifest.
 */
package com.seldevex.game.jambo.match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;

import com.android.vending.billing.PlayStoreStandIn;
import com.obbenex.library.utils.NFGlobalContextHolder;
import com.obbenex.library.utils.NFUrlRedirector;
import com.obbenex.library.utils.NFVersionFromMetadata;
import com.seldevex.game.share.ClipboardHandler;
import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ZamboGameActivityTest {

    private PlayStoreStandIn store;

    @Before
    public void setUp() throws Exception {
        // A new process: the game has not called Init yet.
        NFGlobalContextHolder.setMainActivity(null);
        // Nothing is put on sale, since none of these tests buys anything.
        store = new PlayStoreStandIn(RuntimeEnvironment.getApplication());
    }

    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void launchSetsUpBillingAndCloseUnbindsIt() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        ActivityController<ZamboGameActivity> controller = ZamboStart.launch(store);

        assertSame(controller.get(), NFGlobalContextHolder.getMainActivity());
        // The setup listener logs IabResult.toString under this tag. Response 0 means the store
        // answered isBillingSupported with 0 for version 3 and inapp.
        assertTrue(logs("GooglePlayIabManager").contains("onIabSetupFinished() Setup finished. result=IabResult: Setup successful. (response 0)"));
        // Copied before destroy so the bound set can be compared with the unbound list afterwards.
        List<ServiceConnection> billing = List.copyOf(application.getBoundServiceConnections());
        assertEquals(1, billing.size());

        controller.destroy();
        // The connections bound at launch are the ones unbound on destroy, and none stay bound.
        assertEquals(billing, application.getUnboundServiceConnections());
        assertEquals(List.of(), application.getBoundServiceConnections());
    }

    @Test
    public void clipboardTextIsSavedAndSentToUnityAndAnEmptyClipboardSendsNothing() {
        ZamboGameActivity activity = ZamboStart.launch(store).get();

        ClipboardHandler.GetText(activity, "ShareManager", "onClipboardText");
        // An empty clipboard sends no message to Unity.
        assertEquals(List.of(), logs(UnityPlayer.LOG_TAG));

        ClipboardHandler.Save(activity, "invite code 42");
        ClipboardHandler.GetText(activity, "ShareManager", "onClipboardText");
        // The saved text reaches Unity as object.method(text).
        assertEquals(List.of("ShareManager.onClipboardText(invite code 42)"), logs(UnityPlayer.LOG_TAG));
    }

    @Test
    public void redirectUrlOpensTheLink() {
        ZamboGameActivity activity = ZamboStart.launch(store).get();

        NFUrlRedirector.redirectUrl("https://example.com/event?id=7");

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.com/event?id=7"), started.getData());
    }

    @Test
    public void versionAndBuildCodeComeFromTheManifestOnceInitRan() {
        // Before launch, both values are empty strings.
        assertEquals("", NFVersionFromMetadata.getVersion());
        assertEquals("", NFVersionFromMetadata.getBuildCode());

        ZamboStart.launch(store);

        // After launch, both values come from the manifest.
        assertEquals("1.0", NFVersionFromMetadata.getVersion());
        assertEquals("1", NFVersionFromMetadata.getBuildCode());
    }
}
