package com.mirotor.notify;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.service.notification.StatusBarNotification;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.UUID;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;

/**
 * Godot plugin for game invites: binds the invites to the signed-in account, switches them on and
 * off, hands out the messaging token, and passes a tapped invite on to the game.
 */
public class InvitePlugin extends GodotPlugin {

	public InvitePlugin(Godot godot) {
		super(godot);
	}

	@Override
	public String getPluginName() {
		return "PhInvite";
	}

	/**
	 * Names the account invites belong to, and returns the binding the server is kept to. A
	 * different account clears the shown invites and any pending tap, switches invites off and
	 * gets a new binding. Empty while Firebase is not set up.
	 */
	@UsedByGodot
	public String inviteBind(String account) {
		Activity a = getActivity();
		// The app list is empty when InviteConfig skipped this package, so no binding is handed
		// out then.
		if (a == null || FirebaseApp.getApps(a).isEmpty()) {
			return "";
		}
		SharedPreferences p = InviteService.prefs(a);
		// On a first call with "", the account matches the missing owner, so no binding is made
		// and "" is returned.
		if (!account.equals(p.getString("owner", ""))) {
			clearInviteAlerts(a);
			// Written with commit so the new binding is on disk before it is returned and before
			// InviteService checks messages against it. Invites stay off until the game enables
			// them.
			p.edit()
					.remove("action")
					.putString("owner", account)
					.putBoolean("enabled", false)
					.putString("binding", UUID.randomUUID().toString().replace("-", ""))
					.commit();
		}
		return p.getString("binding", "");
	}

	/**
	 * Takes down every invite that is showing.
	 */
	private void clearInviteAlerts(Activity a) {
		NotificationManager nm = a.getSystemService(NotificationManager.class);
		for (StatusBarNotification s : nm.getActiveNotifications()) {
			// Invites are posted with id 1 and their invite id as tag.
			if (s.getId() == 1 && s.getTag() != null) {
				nm.cancel(s.getTag(), 1);
			}
		}
	}

	/**
	 * Whether invites are switched on.
	 */
	@UsedByGodot
	public boolean inviteEnabled() {
		return getActivity() != null && InviteService.prefs(getActivity()).getBoolean("enabled", false);
	}

	/**
	 * Switches invites on or off; switching off also removes the invites that are showing.
	 */
	@UsedByGodot
	public void inviteEnable(boolean on) {
		Activity a = getActivity();
		if (a == null) {
			return;
		}
		InviteService.prefs(a).edit().putBoolean("enabled", on).apply();
		if (!on) {
			clearInviteAlerts(a);
		}
	}

	/**
	 * The last stored messaging token, with a fresh one requested in the background. Empty unless
	 * Firebase is set up and invites and notifications are both enabled.
	 */
	@UsedByGodot
	public String inviteToken() {
		Activity a = getActivity();
		if (a == null || FirebaseApp.getApps(a).isEmpty() || !inviteEnabled()
				|| !a.getSystemService(NotificationManager.class).areNotificationsEnabled()) {
			return "";
		}
		SharedPreferences p = InviteService.prefs(a);
		// The returned token may be the previous one; the fresh token only reaches a later call.
		FirebaseMessaging.getInstance().getToken().addOnSuccessListener(t ->
				p.edit().putString("token", t).apply());
		return p.getString("token", "");
	}

	/**
	 * The tap awaiting the game, {@code "open:<id>"}, {@code "accept:<id>"} or
	 * {@code "decline:<id>"}, cleared as it is handed over, an empty string when there is none.
	 */
	@UsedByGodot
	public String inviteAction() {
		if (getActivity() == null) {
			return "";
		}
		SharedPreferences p = InviteService.prefs(getActivity());
		String a = p.getString("action", "");
		if (!a.isEmpty()) {
			// Removed synchronously so the same answer is not handed over again on a later call.
			p.edit().remove("action").commit();
		}
		return a;
	}
}
