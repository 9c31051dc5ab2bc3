/*
 * Sets up Firebase once at startup, picking the application ID from the package name and sharing
 * the other options across the three known builds. Any other package skips setup, so the invite
 * plugin's Firebase checks then return empty strings. The provider serves no data.
 */
package com.mirotor.notify;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

/**
 * Sets up Firebase for the known builds of the game. A content provider is created with the
 * application's context before the activity starts, so the options are in place early.
 */
public class InviteConfig extends ContentProvider {

	@Override
	public boolean onCreate() {
		Context c = getContext();
		if (c == null) {
			return false;
		}
		String app = null;
		switch (c.getPackageName()) {
			case "com.mirotor.carrom" -> app = "YOUR_FIREBASE_APP_ID";
			case "com.mirotor.carrom.qa" -> app = "YOUR_FIREBASE_APP_ID_QA";
			case "com.mirotor.carrom.invitedemo" -> app = "YOUR_FIREBASE_APP_ID_INVITEDEMO";
			// Unknown packages return false before initializeApp, leaving no Firebase app.
			default -> {
				return false;
			}
		}
		// Only the application ID differs per build; the API key, project and sender ID are the
		// same for all three.
		FirebaseApp.initializeApp(c, new FirebaseOptions.Builder()
				.setApplicationId(app)
				.setApiKey("YOUR_FIREBASE_API_KEY")
				.setProjectId("YOUR_FIREBASE_PROJECT_ID")
				.setGcmSenderId("YOUR_GCM_SENDER_ID")
				.build());
		return true;
	}

	/**
	 * Every data method answers null or zero.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args,
			String sort) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
