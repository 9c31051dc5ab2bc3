package com.mirotor.notify;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The plan, and the alarms behind it.
 *
 * A reminder is {"id":1,"at":1714400100,"title":"…","body":"…"}, with
 * {@code at} in seconds. The plan is kept in shared preferences so the
 * receiver can post reminders while the game is not running.
 */
final class Plan {

	/**
	 * Also the plugin name and the tag of every posted notification. disarm cancels by this tag.
	 */
	static final String TAG = "PhNotify";
	static final String CHANNEL = "reminders";
	// Intent extra carrying the id of the tapped reminder.
	static final String EXTRA = "ph_notify";
	static final String SHOW = "com.mirotor.notify.SHOW";

	// Delivery window of the non-idle alarm: ten minutes.
	static final long WINDOW_MS = 600_000L;
	// How late a missed reminder may still be shown after a reboot: twelve hours.
	static final long LATE_MS = 43_200_000L;
	// Highest reminder id, and the most reminders kept.
	static final int IDS = 16;

	private static final String PREF = "ph_notify";
	private static final String PLAN = "plan";
	private static final String ARMED = "armed";

	private Plan() {}

	private static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
	}

	/**
	 * Validate and keep. Entries with a bad id, time, title or body are
	 * dropped.
	 */
	static void keep(Context context, String json) {
		JSONArray out = new JSONArray();
		try {
			// null means an empty plan. Once IDS entries are accepted, the rest are ignored.
			JSONArray in = new JSONArray(json == null ? "[]" : json);
			for (int i = 0; i < in.length() && out.length() < IDS; i++) {
				JSONObject o = in.optJSONObject(i);
				if (o == null) continue;
				int id = o.optInt("id", 0);
				// Read as a double and truncated to whole seconds.
				long at = (long) o.optDouble("at", 0);
				String title = o.optString("title", "");
				String body = o.optString("body", "");
				// The title must be 1 to 80 chars. The body may be empty but not over 240.
				// Duplicate ids are both kept.
				if (id < 1 || id > IDS || at <= 0 || title.isEmpty() || title.length() > 80 || body.length() > 240) continue;
				out.put(new JSONObject().put("id", id).put("at", at).put("title", title).put("body", body));
			}
		} catch (Exception e) {
			// Whatever was valid before the error is still kept.
			Log.w(TAG, "not a plan", e);
		}
		// The whole plan is replaced, even by a partial or empty one after an error.
		prefs(context).edit().putString(PLAN, out.toString()).apply();
	}

	static JSONArray read(Context context) {
		// A missing or unreadable plan reads as empty.
		try { return new JSONArray(prefs(context).getString(PLAN, "[]")); }
		catch (Exception e) { return new JSONArray(); }
	}

	static boolean armed(Context context) {
		return prefs(context).getBoolean(ARMED, false);
	}

	/**
	 * Each reminder has two alarms: a windowed one and one allowed while
	 * idle. The URI differs between them, so their PendingIntents do not
	 * replace each other.
	 */
	private static PendingIntent alarm(Context ctx, int id, boolean doze, int flags) {
		Intent to = new Intent(ctx, PhNotifyReceiver.class).setAction(SHOW)
			.setData(Uri.parse("phnotify://" + (doze ? "idle" : "awake") + "/" + id));
		// The request code is the reminder id. The URI keeps the two alarms of one id apart.
		return PendingIntent.getBroadcast(ctx, id, to, flags | PendingIntent.FLAG_IMMUTABLE);
	}

	private static void unset(Context ctx, AlarmManager am, int id) {
		for (int v : new int[]{ 0, 1 }) {
			// FLAG_NO_CREATE yields null when no such intent exists, so nothing is created just to
			// be cancelled.
			PendingIntent pi = alarm(ctx, id, v == 1, PendingIntent.FLAG_NO_CREATE);
			if (pi == null) continue;
			if (am != null) am.cancel(pi);
			pi.cancel();
		}
	}

	static void arm(Context context, boolean before) {
		Context ctx = context.getApplicationContext();
		// Set before the AlarmManager check, so a boot still tries to re-arm.
		prefs(ctx).edit().putBoolean(ARMED, true).apply();
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		if (am == null) return;
		long now = System.currentTimeMillis();
		JSONArray plan = read(ctx);
		for (int i = 0; i < plan.length(); i++) {
			JSONObject o = plan.optJSONObject(i);
			if (o == null) continue;
			// Seconds to milliseconds.
			long at = o.optLong("at", 0) * 1000L;
			if (at <= now) {
				// Past reminders are skipped, except that a catch-up after
				// a reboot shows ones missed by at most LATE_MS a minute from now.
				if (!before || now - at > LATE_MS) continue;
				at = now + 60_000L;
			}
			try {
				// Re-arming with an equal PendingIntent replaces the earlier alarm. For a
				// duplicate id, the later entry's time wins.
				am.setWindow(AlarmManager.RTC_WAKEUP, at, WINDOW_MS,
					alarm(ctx, o.optInt("id"), false, PendingIntent.FLAG_UPDATE_CURRENT));
				// Whichever alarm fires first, show cancels the other.
				am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at,
					alarm(ctx, o.optInt("id"), true, PendingIntent.FLAG_UPDATE_CURRENT));
			} catch (Exception e) {
				// One reminder that cannot be armed does not stop the rest.
				Log.w(TAG, "no alarm for reminder " + o.optInt("id"), e);
			}
		}
	}

	static void disarm(Context context) {
		Context ctx = context.getApplicationContext();
		// With ARMED false, show posts nothing even if an alarm still fires.
		prefs(ctx).edit().putBoolean(ARMED, false).apply();
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancel the alarms and shown notifications of every possible id.
		for (int id = 1; id <= IDS; id++) {
			unset(ctx, am, id);
			// Same tag and id as in show, so shown reminders are removed too.
			if (nm != null) nm.cancel(TAG, id);
		}
	}

	/**
	 * Creates the reminders channel on API 26 and later if it is missing.
	 */
	static void channel(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// An existing channel is left as is, keeping the user's settings for it.
		if (nm == null || nm.getNotificationChannel(CHANNEL) != null) return;
		NotificationChannel ch = new NotificationChannel(CHANNEL, "Reminders", NotificationManager.IMPORTANCE_DEFAULT);
		ch.setDescription("Today's gift and the season's last day");
		ch.setShowBadge(false);
		nm.createNotificationChannel(ch);
	}

	/** Post one reminder if it is still owed. The receiver's whole body. */
	static void show(Context context, int id) {
		Context ctx = context.getApplicationContext();
		// A reminder's alarms are spent once one of them fires.
		unset(ctx, (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE), id);
		// Nothing is posted while the game is in front or the alarms are disarmed.
		if (PhNotify.front || !armed(ctx)) return;
		JSONObject hit = null;
		JSONArray plan = read(ctx);
		// The plan without this reminder, kept once it is shown.
		JSONArray left = new JSONArray();
		for (int i = 0; i < plan.length(); i++) {
			JSONObject o = plan.optJSONObject(i);
			// The last entry with the id wins, as in arm.
			if (o != null && o.optInt("id") == id) hit = o;
			else if (o != null) left.put(o);
		}
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// No such reminder, or notifications are off: nothing to post.
		if (hit == null || nm == null || !nm.areNotificationsEnabled()) return;

		// Without a launch activity there is nothing a tap could open.
		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		if (launch == null) return;

		// A tap opens the game with the reminder's id as an extra.
		Intent to = new Intent().setComponent(launch.getComponent())
			.putExtra(EXTRA, id)
			.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The request code is the id, and FLAG_UPDATE_CURRENT refreshes the extra for that id.
		PendingIntent open = PendingIntent.getActivity(ctx, id, to,
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		channel(ctx);
		String text = hit.optString("body", "");
		NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL)
			.setSmallIcon(R.drawable.ph_notify_small)
			.setContentTitle(hit.optString("title", ""))
			.setContentText(text)
			.setStyle(new NotificationCompat.BigTextStyle().bigText(text))
			.setColor(0xFF0E6B5E)
			.setCategory(NotificationCompat.CATEGORY_REMINDER)
			// Priority only matters before channels.
			.setPriority(NotificationCompat.PRIORITY_DEFAULT)
			.setContentIntent(open)
			.setAutoCancel(true);
		try {
			// Posted under TAG and the id, so a newer reminder with the same id replaces the shown
			// one.
			nm.notify(TAG, id, b.build());
			// Shown, so spent: dropped from the plan, so that a catch-up after a reboot does not
			// show it again.
			prefs(ctx).edit().putString(PLAN, left.toString()).apply();
		} catch (Exception e) {
			// A failure here must not take the receiver down with it.
			Log.w(TAG, "reminder " + id + " not shown", e);
		}
	}
}
