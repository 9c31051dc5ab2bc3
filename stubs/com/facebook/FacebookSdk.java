package com.facebook;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Stand-in for Facebook's SDK set-up: it reads the application id from the manifest.
 */
public final class FacebookSdk {

	private static volatile boolean ready;

	private FacebookSdk() {
	}

	public static boolean isInitialized() {
		return ready;
	}

	/**
	 * Only the manifest's application id is checked here and a flag set; Facebook's set-up also
	 * starts the rest of its SDK.
	 */
	public static void sdkInitialize(Context c) {
		Bundle meta;
		try {
			meta = c.getPackageManager().getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA).metaData;
		} catch (PackageManager.NameNotFoundException e) {
			throw new FacebookException(e.getMessage());
		}
		if (meta == null || meta.getString("com.facebook.sdk.ApplicationId") == null) {
			throw new FacebookException("no Facebook application id in the manifest");
		}
		ready = true;
	}
}
