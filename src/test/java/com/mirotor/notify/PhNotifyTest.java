/*
 * Tests the reminder plugin. The game hands PhNotify a JSON plan of reminders. Alarms are armed
 * only while the game is in the background, a fired alarm posts its reminder, and boot re-arms
 * what is left. Times in the plan are in seconds. alarms() turns each armed alarm back into
 * host/path@seconds, taken from the data URI of its pending intent, and sorts the list so that
 * comparisons are stable. The permission tests drive the result through the activity's own
 * dispatch, so the plugin hears it as it would from the system dialog.
 */
package com.mirotor.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.mirotor.Game;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class PhNotifyTest {

	private Game game;
	private AlarmManager am;
	private NotificationManager nm;

	@Before
	public void start() {
		game = new Game();
		am = game.app.getSystemService(AlarmManager.class);
		nm = game.app.getSystemService(NotificationManager.class);
	}

	/**
	 * One plan entry as JSON: reminder(3, 100, "t") gives
	 * {"id":3,"at":100,"title":"t","body":"b3"}. The title is not escaped, so it must contain no
	 * quote.
	 */
	private static String reminder(int id, long at, String title) {
		return "{\"id\":" + id + ",\"at\":" + at + ",\"title\":\"" + title + "\",\"body\":\"b" + id + "\"}";
	}

	private static long in(Duration d) {
		// Now plus d, in whole seconds rounded down: now at 1 000 500 ms plus one hour gives 4
		// 600.
		return (System.currentTimeMillis() + d.toMillis()) / 1000;
	}

	/** The alarms armed, as "awake/1", "idle/1" at their time in seconds. */
	private List<String> alarms() {
		List<String> out = new ArrayList<>();
		for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
			Uri u = shadowOf(a.operation).getSavedIntent().getData();
			// triggerAtTime is in milliseconds; dividing by 1000 matches the seconds in the plan.
			out.add(u.getHost() + u.getPath() + "@" + a.triggerAtTime / 1000);
		}
		// A null comparator sorts in string order, so the awake entries come before the idle ones.
		out.sort(null);
		return out;
	}

	@Test
	public void planArmsTwoAlarmsEachWhileAway() {
		long at = in(Duration.ofHours(2));
		// The entry with id 0 is dropped, so only id 1 is armed later.
		game.call("PhNotify", "plan", "[" + reminder(1, at, "gift") + "," + reminder(0, at, "bad") + "]");
		// Nothing is armed while the game is in front.
		assertEquals(List.of(), alarms());
		game.screen.pause();
		// Each reminder gets two alarms at the same time, one with the host awake and one with the
		// host idle.
		assertEquals(List.of("awake/1@" + at, "idle/1@" + at), alarms());
		game.screen.resume();
		// Resuming disarms them.
		assertEquals(List.of(), alarms());
		game.screen.pause();
		game.call("PhNotify", "plan", "[" + reminder(2, at + 60, "season") + "]");
		// A new plan made while the game is away takes the old plan's place: only id 2 is armed.
		assertEquals(List.of("awake/2@" + (at + 60), "idle/2@" + (at + 60)), alarms());
	}

	@Test
	public void firedAlarmPostsTheReminderAndSpendsItsTwin() {
		game.screen.pause();
		game.call("PhNotify", "plan", "[" + reminder(3, in(Duration.ofHours(1)), "Today's gift") + "]");
		// Fires only the first alarm; the empty list below shows that its twin was cancelled when
		// the reminder was shown.
		shadowOf(am).fireAlarm(shadowOf(am).getScheduledAlarms().get(0));
		Game.idle();
		Notification n = shadowOf(nm).getNotification(Plan.TAG, 3);
		assertEquals("Today's gift", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("b3", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("reminders", n.getChannelId());
		assertEquals(R.drawable.ph_notify_small, n.getSmallIcon().getResId());
		assertEquals(List.of(), alarms());
		// A shown reminder is spent: a reboot does not bring it back.
		game.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Game.idle();
		assertEquals(List.of(), alarms());

		// In front, or disarmed, nothing is posted.
		nm.cancelAll();
		game.call("PhNotify", "plan", "[" + reminder(4, in(Duration.ofHours(1)), "t") + "]");
		game.screen.resume();
		// Fires the awake alarm by hand while the game is in front, sending the action and URI
		// that the alarms use.
		game.app.sendBroadcast(new Intent(Plan.SHOW, Uri.parse("phnotify://awake/4"), game.app, PhNotifyReceiver.class));
		Game.idle();
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
	}

	@Test
	public void tapOpensTheGameAndOpenedHandsTheIdOnce() throws Exception {
		game.screen.pause();
		game.call("PhNotify", "plan", "[" + reminder(5, in(Duration.ofHours(1)), "t") + "]");
		shadowOf(am).fireAlarm(shadowOf(am).getScheduledAlarms().get(0));
		Game.idle();
		// The tap starts the game's activity with an intent that carries id 5.
		shadowOf(nm).getNotification(Plan.TAG, 5).contentIntent.send();
		Intent tap = game.started();
		// Copied before either use, so the cold start and the warm start each get the intent as it
		// was started.
		Intent again = new Intent(tap);

		Game fresh = new Game(tap);
		// A cold start with the tap intent reports id 5 once; the next call returns 0.
		assertEquals(5, fresh.call("PhNotify", "opened"));
		assertEquals(0, fresh.call("PhNotify", "opened"));

		// A warm start, through a new intent and then resume, reports the id the same way.
		game.screen.newIntent(again);
		game.screen.resume();
		assertEquals(5, game.call("PhNotify", "opened"));
		assertEquals(0, game.call("PhNotify", "opened"));
	}

	@Test
	public void bootRearmsCatchingUpRemindersMissedByTwelveHoursAtMost() {
		long ahead = in(Duration.ofHours(5));
		// Ids 1 and 2 are already past, by 3 h and 13 h, so at pause only id 3, which is ahead, is
		// armed.
		game.call("PhNotify", "plan", "[" + reminder(1, in(Duration.ofHours(-3)), "late") + ","
				+ reminder(2, in(Duration.ofHours(-13)), "too late") + "," + reminder(3, ahead, "ahead") + "]");
		game.screen.pause();
		assertEquals(List.of("awake/3@" + ahead, "idle/3@" + ahead), alarms());
		for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
			// Clears every alarm, as a reboot would.
			am.cancel(a.operation);
		}
		// The earliest allowed catch-up time: now plus one minute in seconds, taken before the
		// broadcast.
		long from = (System.currentTimeMillis() + 60_000L) / 1000;
		game.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Game.idle();
		List<String> armed = alarms();
		// The one missed by 3 h comes a minute later; the one missed by 13 h is dropped.
		long soon = Long.parseLong(armed.get(0).substring("awake/1@".length()));
		assertTrue(soon >= from && soon <= (System.currentTimeMillis() + 60_000L) / 1000);
		assertEquals(List.of("awake/1@" + soon, "awake/3@" + ahead, "idle/1@" + soon, "idle/3@" + ahead), armed);
	}

	@Test
	public void statusAndAsk() {
		assertEquals("yes", game.call("PhNotify", "status"));
		game.call("PhNotify", "ask");
		// With notifications on, ask answers yes at once through the asked signal.
		assertEquals("PhNotify.asked [yes]", game.heard());

		shadowOf(nm).setNotificationsEnabled(false);
		assertEquals("ask", game.call("PhNotify", "status"));
		game.call("PhNotify", "ask");
		// With notifications off, ask requests the permission with the request code ASK.
		assertEquals(PhNotify.ASK, shadowOf(game.activity).getLastRequestedPermission().requestCode);
		shadowOf(nm).setNotificationsEnabled(true);
		answer(PackageManager.PERMISSION_GRANTED);
		assertEquals("PhNotify.asked [yes]", game.heard());

		shadowOf(nm).setNotificationsEnabled(false);
		// With the permission granted but notifications off, status reads no and ask answers
		// blocked.
		shadowOf(game.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		assertEquals("no", game.call("PhNotify", "status"));
		game.call("PhNotify", "ask");
		assertEquals("PhNotify.asked [blocked]", game.heard());
	}

	/** The dialog's answer, delivered as Android delivers it. */
	private void answer(int result) {
		// Calls the Activity method that the framework uses for a permission result, with the
		// names and results in those extras, so the activity routes the answer to
		// onRequestPermissionsResult as it would after a real dialog.
		ReflectionHelpers.callInstanceMethod(Activity.class, game.activity, "dispatchRequestPermissionsResult",
				ClassParameter.from(int.class, PhNotify.ASK), ClassParameter.from(Intent.class, new Intent()
						.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] { Manifest.permission.POST_NOTIFICATIONS })
						.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { result })));
		Game.idle();
	}

	@Test
	public void permissionAnswers() {
		shadowOf(nm).setNotificationsEnabled(false);
		// Granted while notifications stay off.
		game.call("PhNotify", "ask");
		answer(PackageManager.PERMISSION_GRANTED);
		assertEquals("PhNotify.asked [blocked]", game.heard());
		// Refused after the dialog was shown a while.
		game.call("PhNotify", "ask");
		// Moves the looper clock on by two seconds between the request and the answer; the elapsed
		// time is what separates no from blocked here.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		answer(PackageManager.PERMISSION_DENIED);
		assertEquals("PhNotify.asked [no]", game.heard());
		// Refused at once: no dialog was shown.
		game.call("PhNotify", "ask");
		answer(PackageManager.PERMISSION_DENIED);
		assertEquals("PhNotify.asked [blocked]", game.heard());
		// Another request's result is left alone.
		game.activity.onRequestPermissionsResult(1, new String[0], new int[0]);
		assertEquals("", game.heard());
	}

	@Test
	public void openSettingsOpensThisAppsNotificationPage() {
		game.call("PhNotify", "openSettings");
		Intent i = game.started();
		assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, i.getAction());
		// The extra names this app's own package.
		assertEquals("com.mirotor.carrom", i.getStringExtra(Settings.EXTRA_APP_PACKAGE));
	}

	@Test
	public void keepDropsBadEntries() {
		long at = in(Duration.ofHours(1));
		StringBuilder many = new StringBuilder("[");
		for (int id = 1; id <= 17; id++) {
			many.append(reminder(id, at, "t")).append(',');
		}
		// 17 valid entries plus one with id 0; the plan keeps 16.
		game.call("PhNotify", "plan", many.append("0]").toString());
		assertEquals(16, Plan.read(game.app).length());

		String x = "x".repeat(81);
		// Dropped here are id 17, the time 0, an empty title, an 81-character title, a
		// 243-character body and a bare number. Only id 2, with an 80-character title, is kept.
		game.call("PhNotify", "plan", "[" + reminder(17, at, "t") + "," + reminder(1, 0, "t") + "," + reminder(1, at, "")
				+ "," + reminder(1, at, x) + ",{\"id\":1,\"at\":" + at + ",\"title\":\"t\",\"body\":\"" + x.repeat(3)
				+ "\"},7," + reminder(2, at, x.substring(1)) + "]");
		assertEquals(1, Plan.read(game.app).length());
		assertEquals(2, Plan.read(game.app).optJSONObject(0).optInt("id"));

		game.call("PhNotify", "plan", "[" + reminder(1, at, "t") + ",{\"id\":");
		// Broken JSON replaces the plan with an empty one.
		assertEquals(0, Plan.read(game.app).length());
	}
}
