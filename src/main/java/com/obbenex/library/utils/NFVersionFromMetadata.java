/*
 * Reads the app's versionName and versionCode from the package manager through the stored main
 * activity and returns them as strings.
 */
package com.obbenex.library.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

public class NFVersionFromMetadata {

	private static final String LOG_TAG = NFVersionFromMetadata.class.getSimpleName();

	public static String getVersion() {

		String version = "";
		// Any failure here, including no stored activity, is logged and the empty string is
		// returned.
		try {

			Context context = NFGlobalContextHolder.getGlobalContext().getApplicationContext();

			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = pi.versionName;

		} catch (Exception e) {
			Log.e(LOG_TAG, "", e);
		}

		return version;
	}

	public static String getBuildCode() {

		String buildCode = "";
		try {

			Context context = NFGlobalContextHolder.getGlobalContext().getApplicationContext();

			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// versionCode is an int, so 42 becomes "42".
			buildCode = Integer.toString(pi.versionCode);

		} catch (Exception e) {
			Log.e(LOG_TAG, "", e);
		}

		return buildCode;
	}

}
