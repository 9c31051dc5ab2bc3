package com.google.firebase;

import android.app.ActivityThread;
import android.content.Context;

import java.util.List;

/**
 * Stand-in for Firebase's app: the default app of the process, made for the application's context.
 */
public final class FirebaseApp {

	private static FirebaseApp def;

	private final Context context;

	private FirebaseApp(Context context) {
		this.context = context;
	}

	public static FirebaseApp initializeApp(Context c, FirebaseOptions options) {
		if (!getApps(c).isEmpty()) {
			throw new IllegalStateException("FirebaseApp name [DEFAULT] already exists!");
		}
		// The options are ignored here, while Firebase sets its app up from them.
		def = new FirebaseApp(c.getApplicationContext());
		return def;
	}

	/** The apps made in this process; an application started anew has none. */
	public static List<FirebaseApp> getApps(Context c) {
		// Only an app made for this same application context counts here, while Firebase lists
		// every app of the process.
		return def != null && def.context == c.getApplicationContext() ? List.of(def) : List.of();
	}

	public static FirebaseApp getInstance() {
		if (getApps(ActivityThread.currentApplication()).isEmpty()) {
			throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
		}
		return def;
	}

	public Context getApplicationContext() {
		return context;
	}
}
