package com.mirotor.notify;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

/**
 * Handles a tap on an invite or on one of its actions: stores the answer for the game and brings
 * the game forward.
 */
public class InviteTap extends Activity {

	@Override
	protected void onCreate(Bundle saved) {
		super.onCreate(saved);
		Uri uri = getIntent().getData();
		SharedPreferences prefs = InviteService.prefs(this);

		// Only taps for the current binding, and only while invites are switched on.
		if (uri != null && prefs.getBoolean("enabled", false)
				&& prefs.getString("binding", "").equals(getIntent().getStringExtra("binding"))) {
			// The host is the action (open, accept or decline) and the last segment is the invite
			// id, as built by InviteService.action.
			String id = uri.getLastPathSegment();
			// Removes the invite and stores the answer as "<what>:<id>".
			getSystemService(NotificationManager.class).cancel(id, 1);
			// Committed before the game is brought forward, so inviteAction finds it there.
			prefs.edit().putString("action", uri.getHost() + ":" + id).commit();

			Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
			if (launch != null) {
				// CLEAR_TOP with SINGLE_TOP reuses the running game activity instead of stacking a
				// new one.
				startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
		}
		// Finished in every case; this activity never shows anything.
		finish();
	}
}
