/*
 * Static holder for process-wide values: the main activity, a second context and a GCM sender id;
 * each getter returns null until its setter has run.
 */
package com.obbenex.library.utils;

import android.app.Activity;
import android.content.Context;

public class NFGlobalContextHolder {

	private static Activity mainActivity;
	private static Context facebookContext;
	/**
	 * Returns the main activity itself, which other utilities use to start activities and read
	 * package info.
	 */
	public static Context getGlobalContext() {
		return mainActivity;
	}

	public static Activity getMainActivity() {
		return mainActivity;
	}

	public static void setMainActivity(Activity mainActivity) {
		NFGlobalContextHolder.mainActivity = mainActivity;
	}

	public static Context getFacebookContext() {
		return facebookContext;
	}

	public static void setFacebookContext(Context facebookContext) {
		NFGlobalContextHolder.facebookContext = facebookContext;
	}

	private static String s_sGcmSenderId;

	public static String getGcmSenderId() {
		return s_sGcmSenderId;
	}

	public static void setGcmSenderId(String sGcmSenderId) {
		s_sGcmSenderId = sGcmSenderId;
	}
}
