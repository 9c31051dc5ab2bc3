package com.mirotor.notify;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives invite messages from Firebase and shows each invite as a notification with join and
 * decline actions, or removes it once the invite is gone.
 */
public class InviteService extends FirebaseMessagingService {

	static final String CHANNEL = "game_invites";

	/**
	 * The invites' own preferences, kept apart from the reminders'.
	 */
	static SharedPreferences prefs(Context c) {
		// The file shares its name with the invite channel id; InvitePlugin and InviteTap use the
		// same keys.
		return c.getSharedPreferences(CHANNEL, Context.MODE_PRIVATE);
	}

	/**
	 * The label for the server's mode name; unknown names fall back to classic.
	 */
	static int mode(String key) {
		return switch (key) {
			case "freestyle" -> R.string.invite_freestyle;
			case "quick" -> R.string.invite_quick;
			case "queenlast" -> R.string.invite_queenlast;
			case "noqueen" -> R.string.invite_noqueen;
			default -> R.string.invite_classic;
		};
	}

	@Override
	public void onNewToken(String token) {
		// Only stored; InvitePlugin.inviteToken hands it to the game on its next call.
		prefs(this).edit().putString("token", token).apply();
	}

	/**
	 * Every action uses request code 0, but the data URI (what and id) keeps each PendingIntent
	 * distinct. The binding extra lets InviteTap drop taps made under an earlier binding.
	 */
	private PendingIntent action(String id, String binding, String what) {
		return PendingIntent.getActivity(this, 0,
				new Intent(this, InviteTap.class)
						.setData(Uri.parse("pearl-invite://" + what + "/" + id))
						.putExtra("binding", binding),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	@Override
	public void onMessageReceived(RemoteMessage message) {
		Map<String, String> d = message.getData();
		String id = d.get("id");
		String binding = d.get("binding");
		// The id must be exactly 16 of [A-Za-z0-9_-], since it becomes a notification tag and a
		// URI path segment.
		SharedPreferences prefs = prefs(this);

		// Only messages for the current binding, and only while invites are switched on.
		if (id == null || !id.matches("[A-Za-z0-9_-]{16}") || binding == null
				|| !binding.equals(prefs.getString("binding", "")) || !prefs.getBoolean("enabled", false)) {
			return;
		}
		NotificationManager nm = getSystemService(NotificationManager.class);

		// The invite is over: remove its notification.
		if ("gone".equals(d.get("type"))) {
			// A "gone" message is honoured even while the game is in front or notifications are
			// off.
			nm.cancel(id, 1);
			return;
		}
		// No card while the game activity is in front.
		if (!"invite".equals(d.get("type")) || PhNotify.front || !nm.areNotificationsEnabled()) {
			return;
		}
		final long expires;
		final int fee;
		try {
			// A missing field parses as null and also throws NumberFormatException, so incomplete
			// messages are dropped.
			expires = Long.parseLong(d.get("expires"));
			fee = Integer.parseInt(d.get("fee"));
		} catch (NumberFormatException e) {
			return;
		}
		// expires is in epoch milliseconds; the time left also times out the card.
		long left = expires - System.currentTimeMillis();
		if (left <= 0 || fee < 0) {
			return;
		}

		// Created each time, so the channel's name follows the handset's language.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nm.createNotificationChannel(new NotificationChannel(
					CHANNEL, getString(R.string.invite_channel), NotificationManager.IMPORTANCE_HIGH));
		}
		// The mode label, a middle dot, then the fee text, or the free label when fee is 0.
		String rule = getString(mode(d.getOrDefault("mode", "classic")))
				+ " · "
				+ (fee == 0 ? getString(R.string.invite_free) : getString(R.string.invite_fee, fee));
		Notification card = new NotificationCompat.Builder(this, CHANNEL)
				.setSmallIcon(R.drawable.ph_notify_small)
				.setContentTitle(getString(R.string.invite_title, d.get("sender")))
				.setSubText(getString(R.string.invite_game))
				.setContentText(rule)
				.setWhen(expires)
				.setShowWhen(true)
				.setUsesChronometer(true)
				.setChronometerCountDown(true)
				.setTimeoutAfter(left)
				.setAutoCancel(true)
				// An invite runs out soon, so it is shown prominently.
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setContentIntent(action(id, binding, "open"))
				.addAction(0, getString(R.string.invite_join), action(id, binding, "accept"))
				.addAction(0, getString(R.string.invite_decline), action(id, binding, "decline"))
				.build();
		// Same tag and id 1 as before, so a repeat message for one invite replaces its card.
		nm.notify(id, 1, card);
	}
}
