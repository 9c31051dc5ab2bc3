package com.mirotor.notify;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import java.util.Collections;
import java.util.Set;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;

/**
 * Godot plugin for reminder notifications:
 *
 * <ul>
 *   <li>{@link #opened()} — the id of the reminder whose tap launched the game;</li>
 *   <li>{@link #ask()} + {@link #status()} — the notification permission;</li>
 *   <li>{@link #plan} — the reminders to keep and arm as alarms.</li>
 * </ul>
 *
 * The answer to {@link #ask()} arrives through the {@code asked} signal.
 */
public class PhNotify extends GodotPlugin {

	/**
	 * Request code of the permission dialog. Results with any other code are left to others.
	 */
	static final int ASK = 7411;

	// Whether the game is in front; alarms are only armed while it is not.
	static volatile boolean front;

	/** SystemClock.elapsedRealtime() at the moment of the last ask, so a
	 *  refusal without a dialog can be told apart from one that was answered. */
	private long askedAt = 0;

	public PhNotify(Godot godot) { super(godot); }

	@Override
	public String getPluginName() { return Plan.TAG; }

	@Override
	public Set<SignalInfo> getPluginSignals() {
		// One signal, "asked", with one string: "yes", "no" or "blocked".
		return Collections.singleton(new SignalInfo("asked", String.class));
	}

	@Override
	public void onMainResume() {
		front = true;
		// The app is on screen. The alarms are down for the duration.
		Activity activity = getActivity();
		if (activity != null) Plan.disarm(activity);
	}

	@Override
	public void onMainPause() {
		front = false;
		// The app is no longer in front: arm the alarms for the kept plan.
		Activity activity = getActivity();
		if (activity != null) Plan.arm(activity, false);
	}

	private static boolean enabled(Context context) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm == null || !nm.areNotificationsEnabled()) return false;
		// A reminders channel switched off by the user counts as disabled.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel ch = nm.getNotificationChannel(Plan.CHANNEL);
			if (ch != null && ch.getImportance() == NotificationManager.IMPORTANCE_NONE) return false;
		}
		return true;
	}

	@UsedByGodot
	public String status() {
		Activity activity = getActivity();
		if (activity == null) return "no";
		if (enabled(activity)) return "yes";
		// "ask" only where a runtime permission exists (API 33+) and is not yet granted.
		// Otherwise, disabled notifications can only be switched on in settings.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
				&& activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
			return "ask";
		return "no";
	}

	/** Asks for the notification permission; the answer comes as the {@code asked} signal. */
	@UsedByGodot
	public void ask() {
		Activity activity = getActivity();
		if (activity == null) { answer("no"); return; }
		if (enabled(activity)) { answer("yes"); return; }
		// Below API 33, or with the permission already granted, notifications are off in settings
		// and no dialog can turn them on.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
				|| activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
			answer("blocked"); return;
		}
		// Taken before the request, so the result handler measures the time the dialog took.
		askedAt = SystemClock.elapsedRealtime();
		activity.runOnUiThread(() -> activity.requestPermissions(
				new String[] { Manifest.permission.POST_NOTIFICATIONS }, ASK));
	}

	@Override
	public void onMainRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode != ASK) return;
		Activity activity = getActivity();
		// A grant still answers "blocked" if notifications or the reminders channel are switched
		// off.
		if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			answer(activity != null && enabled(activity) ? "yes" : "blocked");
			return;
		}
		// A refusal is "no" when a rationale may still be shown or the
		// answer took a while (the dialog was shown); a refusal within
		// 600 ms without a rationale means no dialog was shown: "blocked".
		boolean late = SystemClock.elapsedRealtime() - askedAt >= 600;
		answer(activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
				&& activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS) || late
			? "no" : "blocked");
	}

	/**
	 * The signal is always emitted on the render thread, whatever thread the answer came from.
	 */
	private void answer(String s) { runOnRenderThread(() -> emitSignal("asked", s)); }

	/** Replace the whole pending set and, in the background, re-arm. */
	@UsedByGodot
	public void plan(String json) {
		Activity activity = getActivity();
		if (activity == null) return;
		Plan.keep(activity, json);
		// While in front, only the plan is stored. onMainPause arms it later.
		if (!front) {
			// Drop the alarms of the old plan and arm the new one now.
			Plan.disarm(activity);
			Plan.arm(activity, false);
		}
	}

	/** The id of the reminder whose tap launched the app, read once;
	 *  0 for other launches. */
	@UsedByGodot
	public int opened() {
		Activity activity = getActivity();
		Intent intent = activity == null ? null : activity.getIntent();
		if (intent == null) return 0;
		int id = intent.getIntExtra(Plan.EXTRA, 0);
		// Removing the extra makes the id readable once; later calls return 0. Id 0 never names a
		// reminder, since keep drops ids below 1.
		if (id != 0) intent.removeExtra(Plan.EXTRA);
		return id;
	}

	/**
	 * Opens the page where this app's notifications are switched on again.
	 */
	@UsedByGodot
	public void openSettings() {
		Activity activity = getActivity();
		if (activity == null) return;
		activity.runOnUiThread(() -> {
			try {
				// API 26+ has a per-app notification page. Older versions get the app details
				// page.
				activity.startActivity(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
					? new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
						.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())
					: new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
						Uri.fromParts("package", activity.getPackageName(), null)));
			} catch (Exception e) {
				Log.w(Plan.TAG, "no settings page for notifications", e);
			}
		});
	}
}
