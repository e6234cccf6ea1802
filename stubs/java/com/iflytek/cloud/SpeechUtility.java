package com.iflytek.cloud;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for the speech SDK (which no registry here serves). It checks no app id; it tells
 * whether the offline speech service app is installed on this device.
 */
public class SpeechUtility {
	static final String SERVICE_PACKAGE = "com.iflytek.speechcloud";
	private static SpeechUtility utility;
	private final Context context;

	private SpeechUtility(Context context) {
		this.context = context.getApplicationContext();
	}

	public static SpeechUtility createUtility(Context context, String params) {
		utility = new SpeechUtility(context);
		return utility;
	}

	public static SpeechUtility getUtility() {
		return utility;
	}

	public boolean checkServiceInstalled() {
		try {
			context.getPackageManager().getPackageInfo(SERVICE_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
