package com.google.android.play.core.appupdate;

import android.content.Context;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for Play's factory: one update manager for the application.
 */
public final class AppUpdateManagerFactory {

	private static final Map<Context, AppUpdateManager> ONE = new WeakHashMap<>();

	private AppUpdateManagerFactory() {
	}

	public static synchronized AppUpdateManager create(Context c) {
		return ONE.computeIfAbsent(c.getApplicationContext(), k -> new AppUpdateManager());
	}
}
