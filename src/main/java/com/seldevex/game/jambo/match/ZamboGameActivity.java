/*
 * Unity host activity that calls the library wrapper's Init after the base onCreate and its
 * Dispose after the base onDestroy.
 */
package com.seldevex.game.jambo.match;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

public class ZamboGameActivity extends UnityPlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        NFLibraryWrapper.Init(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NFLibraryWrapper.Dispose();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base onActivityResult is not called, so results reach only the wrapper.
        NFLibraryWrapper.OnActivityResult(requestCode, resultCode, data);
    }
}
