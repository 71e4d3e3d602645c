// Stand-in for Unity's engine (not rebuilt here): it only logs each message that the plug-in sends, so
// that a run can read what the game's scripts would receive.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

	public static final String LOG_TAG = "UnityPlayer";

	public static void UnitySendMessage(String receiver, String method, String text) {
		Log.i(LOG_TAG, receiver + "." + method + "(" + text + ")");
	}
}
