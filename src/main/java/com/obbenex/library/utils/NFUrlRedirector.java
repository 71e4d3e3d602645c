/*
 * Opens a URL in whichever app handles ACTION_VIEW for it, launching from the main activity stored
 * in NFGlobalContextHolder.
 */
package com.obbenex.library.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class NFUrlRedirector {

	private static String LOG_TAG = NFUrlRedirector.class.getSimpleName();

	/**
	 * 지정한 URL로 redirect한다.
	 * 
	 * @param redirectionUrl 이동할 URL
	 */
	public static void redirectUrl(String redirectionUrl) {

		// setMainActivity must run first; otherwise context is null and startActivity throws.
		Context context = NFGlobalContextHolder.getGlobalContext();

		Log.d(LOG_TAG, "redirectUrl() redirectionUrl=" + redirectionUrl);

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(redirectionUrl));
		context.startActivity(intent);

	}
}
