/*
 * Connects the activity lifecycle to the in-app purchase library: setting it up, tearing it down,
 * and forwarding activity results. Init must store the activity first, because purchase calls
 * later read it back from NFGlobalContextHolder.
 */
package com.seldevex.game.jambo.match;

import android.app.Activity;
import android.content.Intent;

import com.obbenex.library.inapppurchase.googleplay.GooglePlayIabManager;
import com.obbenex.library.unity.UnityLibrary;
import com.obbenex.library.utils.NFGlobalContextHolder;

public class NFLibraryWrapper {

    public static void Init(Activity mainActivity) {

        NFGlobalContextHolder.setMainActivity(mainActivity);

        UnityLibrary.init();

        // Init Google Play InApp Purchase
        GooglePlayIabManager.getInstance().init(mainActivity);
    }

    public static void Dispose() {
        GooglePlayIabManager.getInstance().destroy();

    }

    /**
     * Only the Google Play billing request code is forwarded; any other request code is ignored.
     */
    public static void OnActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case GooglePlayIabManager.ACTIVITY_RESULT_CODE_GOOGLE_PLAY_IAB:    // Google Play InApp Purchase
                GooglePlayIabManager.getInstance().handleActivityResult(requestCode, resultCode, data);
                break;
        }
    }
}
