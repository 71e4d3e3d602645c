/*
 * Writes text to and reads text from the system clipboard on the UI thread, and reports text it
 * reads back to a named Unity object and method. Both public methods do nothing on API levels
 * below Honeycomb.
 */
package com.seldevex.game.share;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ClipboardHandler {

	@SuppressWarnings("deprecation")
	private static ClipboardManager GetClipboardManager(Context context) {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			return (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		} else {
			return (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		}
	}
	
	@SuppressWarnings("deprecation")
	public static void Save(final Activity activity, final String text) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		    // The work is posted to the UI thread, so Save returns before the clip is set.
		    activity.runOnUiThread(new Runnable() {
			    @Override
		      	public void run() {
			        ClipboardManager clipboard = GetClipboardManager(activity);
			        // The same text serves as both the clip's label and its content.
			        ClipData objectToSave =  android.content.ClipData.newPlainText(text, text);
			        clipboard.setPrimaryClip(objectToSave);
		      	}
		    });
		}	
	}
	
	@SuppressWarnings("deprecation")
	public static void GetText (final Activity activity, final String receiverName, final String methodName ) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		    activity.runOnUiThread(new Runnable() {
		      @Override
		      public void run() {
		        ClipboardManager clipboard = GetClipboardManager(activity);
		        // The description is null when the clipboard is empty
		        ClipDescription description = clipboard.getPrimaryClipDescription();
		        // If the clipboard is empty or holds no plain text, no message is sent at all, so
		        // the Unity side gets no callback.
		        boolean isTextInClipboard = description != null && description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN);
	            if (isTextInClipboard) {
	                // Only the first item of the clip is read.
	                ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
	                CharSequence itemText = item.getText();
	                // A null item text is passed to Unity as null.
	                String clipboardData = itemText == null ? null : itemText.toString();
		        	UnityPlayer.UnitySendMessage(receiverName, methodName, clipboardData);
	            }
		      }
		    });
		}
	}
	

}
