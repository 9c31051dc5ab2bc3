/*
 * Tests the update plugin. It covers side-loaded installs through PackageInstaller sessions, an
 * install kept for when the game is left, facts about the device, and in-store updates through the
 * update manager. The installer's answers reach the game as new intents with the STATUS action.
 * The plugin reports them on resume as install_state followed by resumed, and back() repeats that
 * pause, new intent and resume order. The tests poll for sessions with short sleeps rather than
 * draining the looper.
 */
package com.mirotor.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.mirotor.Game;

import java.io.File;
import java.nio.file.Files;

import org.godotengine.godot.GodotActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class PhUpdateTest {

	private Game game;
	private PackageInstaller installer;
	private File apk;

	@Before
	public void start() throws Exception {
		game = new Game();
		installer = game.app.getPackageManager().getPackageInstaller();
		apk = new File(game.app.getFilesDir(), "update.apk");
		// Writes 300 000 zero bytes to update.apk in the app's files directory for the install
		// calls to read.
		Files.write(apk.toPath(), new byte[300_000]);
	}

	/** Waits for the installer's sessions to come to this many. */
	private int sessions(int n) throws InterruptedException {
		// Polls every 10 ms, up to 500 tries or about five seconds, and returns the count found,
		// so a failed assertion shows the actual count.
		for (int t = 0; t < 500 && installer.getAllSessions().size() < n; t++) {
			Thread.sleep(10);
		}
		return installer.getAllSessions().size();
	}

	/** The installer's answer comes back as the game's new intent, and the game resumes. */
	private String back(Intent answer) {
		game.screen.pause();
		game.screen.newIntent(answer);
		// On resume the plugin emits resumed, with install_state before it when the new intent
		// carried a status.
		game.screen.resume();
		return game.heard();
	}

	private String status(int status, Intent extras) {
		return back(new Intent(game.activity, GodotActivity.class).setAction("com.mirotor.update.STATUS")
				.putExtras(extras).putExtra(PackageInstaller.EXTRA_STATUS, status));
	}

	@Test
	public void installApkCommitsASessionAndReportsOnResume() throws Exception {
		// A missing file returns false at once; a readable file returns true and opens a session.
		assertEquals(false, game.call("PhUpdate", "installApk", "/no/such.apk"));
		assertEquals(true, game.call("PhUpdate", "installApk", apk.getPath()));
		assertEquals(1, sessions(1));
		int id = installer.getAllSessions().get(0).getSessionId();
		// setSessionSucceeds throws NullPointerException until the session is committed, so the
		// loop retries for about five seconds.
		for (int t = 0; ; t++) {
			try {
				shadowOf(installer).setSessionSucceeds(id);
				break;
			} catch (NullPointerException notCommittedYet) {
				if (t > 500) {
					fail("the session was not committed");
				}
				Thread.sleep(10);
			}
		}
		// Robolectric's installer sends the session's answer bare; Android's fills in its status.
		Intent answer = game.started().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
		assertEquals("PhUpdate.install_state [done, ]; PhUpdate.resumed []", back(answer));
		// A later resume with a plain intent reports only resumed, because the status was reported
		// once.
		assertEquals("PhUpdate.resumed []", back(new Intent()));
	}

	@Test
	public void installOnLeaveInstallsOnceWhenQuiet() throws Exception {
		// With installs allowed, the first leave opens one session.
		shadowOf(game.app.getPackageManager()).setCanRequestPackageInstalls(true);
		game.call("PhUpdate", "installOnLeave", apk.getPath());
		game.screen.pause().stop();
		assertEquals(1, sessions(1));
		// A second leave opens no further session.
		game.screen.restart().start().resume().pause().stop();

		game.call("PhUpdate", "installOnLeave", apk.getPath());
		// An empty path clears the install that was kept, so this leave installs nothing.
		game.call("PhUpdate", "installOnLeave", "");
		game.screen.restart().start().resume().pause().stop();

		shadowOf(game.app.getPackageManager()).setCanRequestPackageInstalls(false);
		game.call("PhUpdate", "installOnLeave", apk.getPath());
		game.screen.restart().start().resume().pause().stop();
		// Here sessions(2) waits out its full timeout and still finds one session, so neither of
		// the last two leaves installed anything.
		assertEquals(1, sessions(2));
	}

	@Test
	public void factsFromTheDevice() {
		assertEquals(false, game.call("PhUpdate", "canInstall"));
		assertEquals(false, game.call("PhUpdate", "quiet"));
		shadowOf(game.app.getPackageManager()).setCanRequestPackageInstalls(true);
		assertEquals(true, game.call("PhUpdate", "canInstall"));
		// quiet turns true together with the permission to request installs.
		assertEquals(true, game.call("PhUpdate", "quiet"));

		shadowOf(game.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// An unmetered Wi-Fi connection reads as not metered.
		assertEquals(false, game.call("PhUpdate", "metered"));
		assertEquals(1, game.call("PhUpdate", "versionCode"));
		assertEquals("com.mirotor.carrom", game.call("PhUpdate", "packageName"));
		// With no install source set, the installer reads as empty; once a source is set, it
		// returns that package name.
		assertEquals("", game.call("PhUpdate", "installer"));
		shadowOf(game.app.getPackageManager()).setInstallSourceInfo("com.mirotor.carrom", "com.android.vending", "com.android.vending");
		assertEquals("com.android.vending", game.call("PhUpdate", "installer"));
	}

	@Test
	public void installSettingsAndShare() {
		game.call("PhUpdate", "openInstallSettings");
		Intent i = game.started();
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, i.getAction());
		assertEquals(Uri.parse("package:com.mirotor.carrom"), i.getData());

		assertEquals(true, game.call("PhUpdate", "share", "Come and play", "Share"));
		i = game.started();
		assertEquals(Intent.ACTION_CHOOSER, i.getAction());
		assertEquals("Share", i.getStringExtra(Intent.EXTRA_TITLE));
		// The chooser wraps the text intent in EXTRA_INTENT and takes its title from the second
		// argument.
		assertEquals("Come and play", i.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void playFindsDownloadsAndInstallsAFlexibleUpdate() {
		AppUpdateManager store = AppUpdateManagerFactory.create(game.app);
		// playStart fails before a check has found an update.
		assertEquals(false, game.call("PhUpdate", "playStart"));
		game.call("PhUpdate", "playCheck");
		assertEquals("PhUpdate.play_state [none, 0, 0]", game.heard());
		// After a flexible update is offered, a check reports available and playStart starts it.
		store.offer(AppUpdateType.FLEXIBLE);
		game.call("PhUpdate", "playCheck");
		assertEquals("PhUpdate.play_state [available, 0, 0]", game.heard());
		assertEquals(true, game.call("PhUpdate", "playStart"));
		store.move(InstallStatus.DOWNLOADING, 10, 100);
		store.move(InstallStatus.DOWNLOADED, 100, 100);
		// Progress arrives as play_state signals that carry the two numbers passed with each
		// state.
		assertEquals("PhUpdate.play_state [downloading, 10, 100]; PhUpdate.play_state [downloaded, 100, 100]", game.heard());
		game.call("PhUpdate", "playCheck");
		// A later check reports downloaded with zero counts.
		assertEquals("PhUpdate.play_state [downloaded, 0, 0]", game.heard());
		game.call("PhUpdate", "playComplete");
		assertEquals("PhUpdate.play_state [installing, 0, 0]", game.heard());
	}

	@Test
	public void storeStatesToPlayState() {
		AppUpdateManager store = AppUpdateManagerFactory.create(game.app);
		store.offer(AppUpdateType.IMMEDIATE);
		game.call("PhUpdate", "playCheck");
		// An update offered only as immediate reads as none and cannot be started.
		assertEquals("PhUpdate.play_state [none, 0, 0]", game.heard());
		assertEquals(false, game.call("PhUpdate", "playStart"));
		store.move(InstallStatus.PENDING, 0, 0);
		store.move(InstallStatus.FAILED, 0, 0);
		store.move(InstallStatus.CANCELED, 0, 0);
		// PENDING emits nothing; FAILED and CANCELED both map to failed.
		assertEquals("PhUpdate.play_state [failed, 0, 0]; PhUpdate.play_state [failed, 0, 0]", game.heard());
	}

	@Test
	public void installerAnswersToInstallState() {
		assertEquals("PhUpdate.install_state [aborted, ]; PhUpdate.resumed []",
				status(PackageInstaller.STATUS_FAILURE_ABORTED, new Intent()));
		// A storage failure maps to failed with the installer's message; a STATUS intent with no
		// status extra is also failed.
		assertEquals("PhUpdate.install_state [failed, no room]; PhUpdate.resumed []", status(PackageInstaller.STATUS_FAILURE_STORAGE,
				new Intent().putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "no room")));
		assertEquals("PhUpdate.install_state [failed, ]; PhUpdate.resumed []", back(new Intent(game.activity, GodotActivity.class)
				.setAction("com.mirotor.update.STATUS")));
	}

	/** The confirmation, handled by an activity of this package and these flags. */
	private String confirm(String action, String pkg, int flags) {
		// With pkg null, nothing resolves the action. Otherwise one activity in pkg, with the
		// given application flags, is registered for it. The intent then travels in EXTRA_INTENT
		// of a pending-user-action status.
		Intent c = new Intent(action);
		if (pkg != null) {
			ResolveInfo r = new ResolveInfo();
			r.activityInfo = new ActivityInfo();
			r.activityInfo.packageName = pkg;
			r.activityInfo.name = pkg + ".Confirm";
			r.activityInfo.applicationInfo = new ApplicationInfo();
			r.activityInfo.applicationInfo.flags = flags;
			shadowOf(game.app.getPackageManager()).addResolveInfoForIntent(c, r);
		}
		return status(PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent().putExtra(Intent.EXTRA_INTENT, c));
	}

	@Test
	public void confirmationOnlyBySystemAppOtherThanThisOne() {
		// When nobody handles the confirmation, a plain app handles it, or this app handles it,
		// only resumed is reported.
		assertEquals("PhUpdate.resumed []", confirm("confirm.none", null, 0));
		assertEquals("PhUpdate.resumed []", confirm("confirm.plain", "org.other", 0));
		assertEquals("PhUpdate.resumed []", confirm("confirm.self", "com.mirotor.carrom", ApplicationInfo.FLAG_SYSTEM));
		// Takes the next started activity off the queue before the system case.
		game.started();
		assertEquals("PhUpdate.install_state [confirm, ]; PhUpdate.resumed []",
				confirm("confirm.system", "com.android.packageinstaller", ApplicationInfo.FLAG_SYSTEM));
		// The confirmation that starts is the activity resolved for the system installer package.
		assertEquals(new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.Confirm"),
				game.started().getComponent());
	}
}
