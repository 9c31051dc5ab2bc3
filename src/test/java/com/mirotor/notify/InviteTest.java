/*
 * Tests the invite path from end to end. The game binds an account and switches invites on through
 * PhInvite. Messages are handed to the app's messaging service the way the messaging library
 * delivers them. The resulting card and its taps are checked through the notification manager
 * shadow. start() must run before the helpers, since they read game, nm and binding. card() looks
 * up the card by the tag ID and the notification id 1.
 */
package com.mirotor.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.mirotor.Game;

import java.util.LinkedHashMap;
import java.util.Map;

import org.godotengine.godot.GodotActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InviteTest {

	private static final String ID = "Inv1te-id_000001";

	private Game game;
	private NotificationManager nm;
	private String binding;

	/** The app starts as Android starts it, the game binds an account, and is left. */
	private void start(boolean on) {
		// Set up before the game starts, as at a launch; configSetsFirebaseUpForKnownNamesOnly
		// shows that without this set-up the plugin's calls return empty strings.
		Robolectric.setupContentProvider(InviteConfig.class);
		game = new Game();
		nm = game.app.getSystemService(NotificationManager.class);
		binding = (String) game.call("PhInvite", "inviteBind", "ann");
		game.call("PhInvite", "inviteEnable", on);
		// Leaves the game in the background; a resumed game shows no card, as
		// messagesThatShowNothing checks.
		game.screen.pause();
	}

	/**
	 * change holds name and value pairs: a value replaces that field and null removes it, so
	 * invite("expires", null) drops the expiry. An odd count makes change[i + 1] throw. The
	 * default expiry is 600 000 ms, ten minutes, from now, and the default binding is the current
	 * one.
	 */
	private Map<String, String> invite(String... change) {
		Map<String, String> m = new LinkedHashMap<>(Map.of("type", "invite", "id", ID, "binding", binding,
				"sender", "Ann", "mode", "quick", "fee", "5",
				"expires", String.valueOf(System.currentTimeMillis() + 600_000L)));
		for (int i = 0; i < change.length; i += 2) {
			if (change[i + 1] == null) {
				m.remove(change[i]);
			} else {
				m.put(change[i], change[i + 1]);
			}
		}
		return m;
	}

	/** The messaging server delivers a message to the app's messaging service. */
	private void send(Map<String, String> data) throws Exception {
		// The event intent is limited to this package and the package manager picks the service
		// declared for it, so the test reaches whichever service the manifest names.
		Intent i = new Intent(FirebaseMessagingService.EVENT).setPackage(game.app.getPackageName());
		data.forEach(i::putExtra);
		ResolveInfo r = game.app.getPackageManager().resolveService(i, 0);
		// create, then startCommand with flags 0 and start id 1, hands the intent to the service
		// as a started command.
		Robolectric.buildService(Class.forName(r.serviceInfo.name).asSubclass(Service.class), i).create().startCommand(0, 1);
	}

	private Notification card() {
		return shadowOf(nm).getNotification(ID, 1);
	}

	private int shown() {
		return shadowOf(nm).getAllNotifications().size();
	}

	/** InviteTap runs for a tap on the card or an action. */
	private void tap(PendingIntent pi) throws Exception {
		// The pending intent starts an activity; the test checks that it is InviteTap and then
		// creates it with that intent, so its handling runs.
		pi.send();
		Intent i = game.started();
		assertEquals(InviteTap.class.getName(), i.getComponent().getClassName());
		Robolectric.buildActivity(InviteTap.class, i).create();
	}

	@Test
	public void configSetsFirebaseUpForKnownNamesOnly() {
		// A context that reports a package name other than this app's.
		Context other = new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public String getPackageName() {
				return "com.mirotor.other";
			}
		};
		new InviteConfig().attachInfo(other, null);
		Game skipped = new Game();
		// With set-up skipped, bind and token return empty strings and enable has no effect that
		// can be seen.
		assertEquals("", skipped.call("PhInvite", "inviteBind", "ann"));
		skipped.call("PhInvite", "inviteEnable", true);
		assertEquals("", skipped.call("PhInvite", "inviteToken"));

		start(false);
		// Under the app's own name the binding is a 32-character string.
		assertEquals(32, binding.length());
	}

	@Test
	public void bindKeepsTheSameAccountAndRenewsForAnother() throws Exception {
		start(true);
		// Binding the same account again returns the same binding.
		assertEquals(binding, game.call("PhInvite", "inviteBind", "ann"));
		send(invite());
		tap(card().contentIntent);
		send(invite("id", "Inv1te-id_000002"));
		assertEquals(1, shown());

		// Binding another account gives a new binding, takes down the shown cards, switches
		// invites off and forgets any stored answer.
		String bob = (String) game.call("PhInvite", "inviteBind", "bob");
		assertNotEquals(binding, bob);
		assertEquals(0, shown());
		assertEquals(false, game.call("PhInvite", "inviteEnabled"));
		assertEquals("", game.call("PhInvite", "inviteAction"));
	}

	@Test
	public void enableSwitchesInvitesAndOffTakesThemDown() throws Exception {
		start(false);
		assertEquals(false, game.call("PhInvite", "inviteEnabled"));
		game.call("PhInvite", "inviteEnable", true);
		assertEquals(true, game.call("PhInvite", "inviteEnabled"));
		send(invite());
		assertEquals(1, shown());
		// Switching invites off also removes a card already shown.
		game.call("PhInvite", "inviteEnable", false);
		assertEquals(false, game.call("PhInvite", "inviteEnabled"));
		assertEquals(0, shown());
	}

	@Test
	public void tokenIsStoredAndRefreshed() {
		start(true);
		// The first read is empty; once the library's own token is available, the same call
		// returns it.
		assertEquals("", game.call("PhInvite", "inviteToken"));
		String fresh = FirebaseMessaging.getInstance().getToken().getResult();
		assertEquals(fresh, game.call("PhInvite", "inviteToken"));

		// A token handed to the service replaces the stored one.
		Robolectric.buildService(InviteService.class).create().get().onNewToken("t9");
		assertEquals("t9", game.call("PhInvite", "inviteToken"));
		shadowOf(nm).setNotificationsEnabled(false);
		// With notifications turned off for the app, the token reads as empty even though one is
		// stored.
		assertEquals("", game.call("PhInvite", "inviteToken"));
	}

	@Test
	public void inviteShowsACardThatARepeatReplacesAndGoneTakesDown() throws Exception {
		start(true);
		Map<String, String> m = invite();
		send(m);
		Notification n = card();
		assertEquals("game_invites", n.getChannelId());
		assertEquals("Ann invites you", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Quick · 5 coins", n.extras.getString(Notification.EXTRA_TEXT));
		// The card's time is the expiry, shown as a countdown.
		assertEquals(Long.parseLong(m.get("expires")), n.when);
		assertTrue(n.extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN));
		assertEquals("Join", n.actions[0].title);
		assertEquals("Decline", n.actions[1].title);

		send(invite("fee", "0"));
		assertEquals(1, shown());
		// A repeat with the same id replaces the card in place, and a fee of "0" reads as Free.
		assertEquals("Quick · Free", card().extras.getString(Notification.EXTRA_TEXT));
		// A message of type gone with the same id takes the card down.
		send(invite("type", "gone"));
		assertEquals(0, shown());
	}

	@Test
	public void tapStoresTheAnswerAndBringsTheGameForward() throws Exception {
		start(true);
		send(invite());
		tap(card().actions[0].actionIntent);
		assertEquals(0, shown());
		// The action tap removes the card and brings the game's activity forward.
		assertEquals(GodotActivity.class.getName(), game.started().getComponent().getClassName());
		// The answer is "accept:" plus the id and is handed over once; the next read is empty.
		assertEquals("accept:" + ID, game.call("PhInvite", "inviteAction"));
		assertEquals("", game.call("PhInvite", "inviteAction"));

		send(invite());
		tap(card().actions[1].actionIntent);
		assertEquals("decline:" + ID, game.call("PhInvite", "inviteAction"));

		// A tap made under an earlier binding does nothing.
		send(invite());
		PendingIntent old = card().contentIntent;
		game.call("PhInvite", "inviteBind", "bob");
		// Switching invites on again after the rebind makes sure the empty answer comes from the
		// binding check and not from invites being off.
		game.call("PhInvite", "inviteEnable", true);
		tap(old);
		assertEquals("", game.call("PhInvite", "inviteAction"));
	}

	@Test
	public void messagesThatShowNothing() throws Exception {
		start(true);
		// Each of these is refused: an id of another form, another binding, no expiry, an expiry
		// already past, a negative fee and an unknown type.
		send(invite("id", "short"));
		send(invite("binding", "another"));
		send(invite("expires", null));
		send(invite("expires", String.valueOf(System.currentTimeMillis() - 1)));
		send(invite("fee", "-1"));
		send(invite("type", "chat"));
		assertEquals(0, shown());

		// While the game is in front no card is posted; after the game is paused again, invites
		// switched off also post nothing.
		game.screen.resume();
		send(invite());
		assertEquals(0, shown());
		game.screen.pause();
		game.call("PhInvite", "inviteEnable", false);
		send(invite());
		assertEquals(0, shown());
	}

	@Test
	public void modeLabels() {
		// Each known mode name maps to its own label; an unknown name such as blitz gets the
		// classic label.
		assertEquals(R.string.invite_freestyle, InviteService.mode("freestyle"));
		assertEquals(R.string.invite_queenlast, InviteService.mode("queenlast"));
		assertEquals(R.string.invite_noqueen, InviteService.mode("noqueen"));
		assertEquals(R.string.invite_classic, InviteService.mode("classic"));
		assertEquals(R.string.invite_classic, InviteService.mode("blitz"));
	}
}
