package com.mirotor.notify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * The alarm lands here whether or not the app is running, and builds its
 * notification from the plan on disk.
 */
public class PhNotifyReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent == null ? null : intent.getAction();
		if (action == null) return;
		if (Plan.SHOW.equals(action)) {
			// The reminder id is the last path segment of the alarm's URI.
			Uri data = intent.getData();
			try { Plan.show(context, Integer.parseInt(data == null ? "" : String.valueOf(data.getLastPathSegment()))); }
			catch (NumberFormatException ignored) {}
		} else if (Intent.ACTION_BOOT_COMPLETED.equals(action) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
			// Alarms are lost on reboot and update; re-arm them if they
			// were armed, catching up on recently missed reminders.
			if (Plan.armed(context) && !PhNotify.front) Plan.arm(context, true);
		}
	}
}
