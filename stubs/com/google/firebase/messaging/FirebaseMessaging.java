package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

/**
 * Stand-in for Firebase's messaging client: hands out this installation's token, made once at
 * random and kept, as the messaging server would issue it.
 */
public final class FirebaseMessaging {

	private final FirebaseApp app;

	private FirebaseMessaging(FirebaseApp app) {
		this.app = app;
	}

	/** Fails, as the real one does, while there is no default app. */
	public static FirebaseMessaging getInstance() {
		return new FirebaseMessaging(FirebaseApp.getInstance());
	}

	public Task<String> getToken() {
		SharedPreferences p = app.getApplicationContext()
				.getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE);
		String t = p.getString("token", null);
		if (t == null) {
			// A random value kept on the device serves as the token here, while Firebase gets its
			// token from the messaging server.
			t = UUID.randomUUID().toString().replace("-", "");
			p.edit().putString("token", t).commit();
		}
		return Tasks.forResult(t);
	}
}
