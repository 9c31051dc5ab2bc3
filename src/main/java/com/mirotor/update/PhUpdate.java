/*
 * Installs app updates in two ways: a downloaded APK through a PackageInstaller session, falling
 * back to the system installer through FileProvider, and Play's flexible in-app update. Results
 * reach Godot as signals. install_state is emitted when the installer's status intent comes back
 * to the activity and is read in onMainResume. play_state comes from Play's listener and info
 * queries, and resumed is emitted on every resume. An APK path stored by installOnLeave is
 * installed in onMainStop only when quiet() holds. playStart needs an earlier playCheck that
 * created the manager and stored update info.
 */
package com.mirotor.update;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;

// PhUpdate — actualitzacions de l'app: APK propi (PackageInstaller) i In-App Update de Play.
public class PhUpdate extends GodotPlugin {

	/**
	 * Action of the callback intent that each session commit targets; onMainResume recognises
	 * install results by it.
	 */
	private static final String STATUS = "com.mirotor.update.STATUS";
	/**
	 * Pending APK path, set or cleared by installOnLeave and consumed by onMainStop.
	 */
	private String onLeave = null;

	public PhUpdate(Godot godot) { super(godot); }

	@Override
	public String getPluginName() { return "PhUpdate"; }

	@Override
	public Set<SignalInfo> getPluginSignals() {
		Set<SignalInfo> s = new HashSet<>();
		// play_state carries a state name and two byte counts; install_state carries a state and a
		// message.
		s.add(new SignalInfo("play_state", String.class, Long.class, Long.class));
		s.add(new SignalInfo("resumed"));
		s.add(new SignalInfo("install_state", String.class, String.class));
		return s;
	}

	// --- resultat de la instal·lació ---
	@Override
	public void onMainResume() {
		Activity a = getActivity();
		Intent i = (a == null) ? null : a.getIntent();
		if (i != null && STATUS.equals(i.getAction())) {
			// Replacing the intent keeps the same result from being reported again on the next
			// resume.
			a.setIntent(new Intent(a, a.getClass())); // consumeix el resultat
			// A missing status extra counts as a failure and lands in the "failed" branch.
			int status = i.getIntExtra(PackageInstaller.EXTRA_STATUS,
					PackageInstaller.STATUS_FAILURE);
			if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
				Intent c = i.getParcelableExtra(Intent.EXTRA_INTENT);
				// If confirmation rejects the intent, nothing but resumed is emitted for this
				// result.
				if (c != null && confirmation(a, c)) {
					a.startActivity(c); // el diàleg de confirmació
					emitSignal("install_state", "confirm", "");
				}
			} else if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
				emitSignal("install_state", "aborted", "");
			} else if (status == PackageInstaller.STATUS_SUCCESS) {
				emitSignal("install_state", "done", "");
			} else {
				String m = i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
				emitSignal("install_state", "failed", (m == null) ? "" : m);
			}
		}
		// Emitted on every resume, after any install_state from the same resume.
		emitSignal("resumed");
	}

	// El diàleg de confirmació ha de ser d'una app del sistema; s'hi fixa
	// el component i no s'hi cedeix cap permís d'URI.
	private static boolean confirmation(Activity a, Intent c) {
		ResolveInfo r = a.getPackageManager().resolveActivity(c, 0);
		// An intent that resolves to nothing is refused.
		if (r == null || r.activityInfo == null || r.activityInfo.applicationInfo == null) return false;
		// Rejects resolvers that are not system apps, and this app's own activities.
		if ((r.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0
				|| a.getPackageName().equals(r.activityInfo.packageName)) return false;
		// Pinning the resolved component stops any other activity from picking up the intent.
		c.setComponent(new ComponentName(r.activityInfo.packageName, r.activityInfo.name));
		c.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
				| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
		return true;
	}

	// --- instal·lar en sortir del joc ---
	// Enregistra el camí d'un APK que s'instal·larà quan el joc passi a
	// segon pla. path == "" o null l'anul·la.
	@UsedByGodot
	public void installOnLeave(String path) {
		// Null and "" both clear the pending path.
		onLeave = (path == null || path.isEmpty()) ? null : path;
		Log.i("PhUpdate", onLeave == null ? "no update for leaving" : "an update goes in when the game is left");
	}

	// El joc deixa de ser visible: si hi ha un APK pendent i es pot
	// instal·lar sense preguntar, s'instal·la.
	@Override
	public void onMainStop() {
		// The path is cleared before checking quiet(), so it is tried at most once; when quiet()
		// is false it is simply dropped.
		String p = onLeave;
		onLeave = null;
		if (p != null && quiet()) {
			Log.i("PhUpdate", "the game is left: its update goes in");
			installApk(p);
		}
	}

	// --- xarxa i paquet ---
	@UsedByGodot
	public boolean metered() {
		Activity a = getActivity();
		ConnectivityManager cm =
				(a == null) ? null : (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing activity or service counts as metered.
		return cm == null || cm.isActiveNetworkMetered();
	}

	@UsedByGodot
	public boolean quiet() {
		// instal·lació sense confirmació: cal API 31 i el permís d'instal·lar
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && canInstall();
	}

	// Comparteix un text amb el selector del sistema.
	@UsedByGodot
	public boolean share(String text, String title) {
		final Activity a = getActivity();
		if (a == null) return false;
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_TEXT, text);
		final Intent c = Intent.createChooser(i, title);
		c.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		a.runOnUiThread(() -> a.startActivity(c));
		return true;
	}

	@UsedByGodot
	public int versionCode() {
		Activity a = getActivity();
		if (a == null) return 0;
		try {
			PackageInfo p = a.getPackageManager().getPackageInfo(a.getPackageName(), 0);
			// The cast keeps only the low 32 bits, the version code without its major version.
			return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ? (int) p.getLongVersionCode() : p.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// 0 stands for an unknown version when the package lookup fails.
			return 0;
		}
	}

	@UsedByGodot
	public String packageName() {
		Activity a = getActivity();
		return (a == null) ? "" : a.getPackageName();
	}

	// --- paquet que ha instal·lat l'app ---
	@UsedByGodot
	public String installer() {
		Activity a = getActivity();
		if (a == null) return "";
		try {
			// From API 30 the install source info is used; earlier levels use
			// getInstallerPackageName.
			String p = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
					? a.getPackageManager().getInstallSourceInfo(a.getPackageName()).getInstallingPackageName()
					: a.getPackageManager().getInstallerPackageName(a.getPackageName());
			return (p == null) ? "" : p;
		} catch (Exception e) {
			return "";
		}
	}

	// --- Instal·lació d'APK ---
	@UsedByGodot
	public boolean canInstall() {
		Activity a = getActivity();
		if (a == null) return false;
		// Below API 26 there is no per-app install permission, so installing is allowed.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
				|| a.getPackageManager().canRequestPackageInstalls();
	}

	@UsedByGodot
	public void openInstallSettings() {
		final Activity a = getActivity();
		// The unknown-sources settings screen for a single app exists only from API 26.
		if (a == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
		final Intent s = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
				Uri.parse("package:" + a.getPackageName()));
		a.runOnUiThread(() -> a.startActivity(s));
	}

	@UsedByGodot
	public boolean installApk(String path) {
		final Activity a = getActivity();
		// false only for a missing activity or a path that is not a file; true means the attempt
		// started on a background thread, and its outcome arrives as a signal.
		if (a == null) return false;
		final File apk = new File(path);
		if (!apk.isFile()) return false;
		// Primer una sessió de PackageInstaller; si falla, l'instal·lador
		// clàssic via FileProvider.
		new Thread(() -> {
			try {
				session(a, apk);
			} catch (Exception e) {
				Log.w("PhUpdate", "the installer's session didn't start", e);
				// "failed" is emitted only when both the session and the FileProvider fallback
				// fail, carrying the session's error message.
				if (!openInstaller(a, apk))
					emitSignal("install_state", "failed", String.valueOf(e.getMessage()));
			}
		}).start();
		return true;
	}

	// Crea la sessió, hi escriu l'APK i la compromet (commit és assíncron;
	// el resultat torna a la pròpia activitat via l'intent STATUS).
	private void session(Activity a, File apk) throws Exception {
		PackageInstaller inst = a.getPackageManager().getPackageInstaller();
		PackageInstaller.SessionParams p = new PackageInstaller.SessionParams(
				PackageInstaller.SessionParams.MODE_FULL_INSTALL);
		// Limits the session to an update of this app's own package.
		p.setAppPackageName(a.getPackageName());
		p.setSize(apk.length());
		// Des d'API 31 es demana instal·lar sense confirmació de l'usuari.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			p.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
		// The session id also serves as the PendingIntent request code, so each session gets its
		// own callback intent.
		int id = inst.createSession(p);
		try (PackageInstaller.Session s = inst.openSession(id)) {
			try (InputStream in = new FileInputStream(apk);
			     OutputStream out = s.openWrite("base.apk", 0, apk.length())) {
				byte[] buf = new byte[262144];
				int n;
				while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
				// Flushes the written APK to disk before the session is committed.
				s.fsync(out);
			}
			// The callback relaunches this activity class with SINGLE_TOP so the result is
			// delivered to the running instance.
			Intent cb = new Intent(a, a.getClass()).setAction(STATUS).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// From API 31 the PendingIntent must be mutable so the installer can add its status
			// extras.
			int flags = PendingIntent.FLAG_UPDATE_CURRENT
					| ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? PendingIntent.FLAG_MUTABLE : 0);
			s.commit(PendingIntent.getActivity(a, id, cb, flags).getIntentSender());
		} catch (Exception e) {
			// A session that could not be filled or committed is dropped with its staged data.
			inst.abandonSession(id);
			// Rethrown so installApk falls back to the classic installer.
			throw e;
		}
	}

	// Alternativa: instal·lador clàssic via FileProvider.
	private boolean openInstaller(Activity a, File apk) {
		try {
			// If no provider matches this authority or path, getUriForFile throws and the method
			// returns false.
			Uri uri = FileProvider.getUriForFile(a, a.getPackageName() + ".fileprovider", apk);
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setDataAndType(uri, "application/vnd.android.package-archive");
			// The read grant lets the installer open the content URI; NEW_TASK allows the launch
			// outside the normal task flow.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			a.runOnUiThread(() -> a.startActivity(i));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	// --- In-App Update de Play ---
	private static final int PLAY_REQUEST = 4207;
	/**
	 * Created lazily by the first playCheck; playStart and playComplete do nothing useful before
	 * then.
	 */
	private AppUpdateManager play;
	/**
	 * Latest update info from playCheck, which playStart needs to start the flow.
	 */
	private AppUpdateInfo playInfo;
	private InstallStateUpdatedListener playListener;

	@UsedByGodot
	public void playCheck() {
		final Activity a = getActivity();
		if (a == null) return;
		if (play == null) {
			// The manager and listener are made only once; later calls reuse them and just query
			// again.
			play = AppUpdateManagerFactory.create(a);
			playListener = st -> {
				int s = st.installStatus();
				// For example, 3 MB of 10 MB downloaded emits ("downloading", 3145728, 10485760).
				if (s == InstallStatus.DOWNLOADING)
					emitSignal("play_state", "downloading", st.bytesDownloaded(), st.totalBytesToDownload());
				else if (s == InstallStatus.DOWNLOADED)
					emitSignal("play_state", "downloaded", st.totalBytesToDownload(), st.totalBytesToDownload());
				else if (s == InstallStatus.INSTALLING)
					emitSignal("play_state", "installing", 0L, 0L);
				else if (s == InstallStatus.FAILED || s == InstallStatus.CANCELED)
					emitSignal("play_state", "failed", 0L, 0L);
			};
			play.registerListener(playListener);
		}
		play.getAppUpdateInfo().addOnSuccessListener(info -> {
			playInfo = info;
			// An update that has already downloaded is reported before availability, so the game
			// can go straight to playComplete.
			if (info.installStatus() == InstallStatus.DOWNLOADED)
				emitSignal("play_state", "downloaded", 0L, 0L);
			else if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
					&& info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE))
				emitSignal("play_state", "available", 0L, 0L);
			else
				emitSignal("play_state", "none", 0L, 0L);
		}).addOnFailureListener(e -> emitSignal("play_state", "none", 0L, 0L));
	}

	@UsedByGodot
	public boolean playStart() {
		Activity a = getActivity();
		// Returns false until a playCheck has succeeded and stored update info.
		if (a == null || play == null || playInfo == null) return false;
		try {
			// Returns whether Play actually started the flexible update flow.
			return play.startUpdateFlowForResult(playInfo, a,
					AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build(), PLAY_REQUEST);
		} catch (Exception e) {
			return false;
		}
	}

	@UsedByGodot
	public void playComplete() {
		// Asks Play to install a downloaded flexible update; does nothing before the first
		// playCheck.
		if (play != null) play.completeUpdate();
	}
}
