package com.mirotor.signin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.activity.ComponentActivity;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;

import java.util.Collections;
import java.util.Set;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;

// =====================================================================
// PhSignin
//
// · Facebook: l'inici de sessió acaba amb el senyal facebook_done.
//
// · Pàgines web: s'obren amb Custom Tabs si n'hi ha, o si no amb el
//   navegador del sistema.
// =====================================================================

public class PhSignin extends GodotPlugin {

	static final String TAG = "PhSignin";

	private FacebookFlow facebook;

	public PhSignin(Godot godot) {
		super(godot);
		// prepare() also runs from onMainCreate. Whichever call first sees a ComponentActivity
		// builds the flow, and the facebook != null check turns later calls into no-ops.
		prepare(getActivity());
	}

	@Override
	public View onMainCreate(Activity activity) {
		prepare(activity);
		return null;
	}

	private void prepare(Activity activity) {
		// FacebookFlow needs a ComponentActivity. With any other activity, Facebook stays
		// unavailable.
		if (facebook != null || !(activity instanceof ComponentActivity)) {
			return;
		}
		// Without both the application id and the client token in the manifest meta-data, facebook
		// stays null and facebookReady() returns false.
		if (!facebookConfigured(activity)) {
			return;
		}
		try {
			facebook = new FacebookFlow(this, (ComponentActivity) activity);
		} catch (Throwable t) {
			Log.w(TAG, "Facebook's sign-in is not available", t);
			facebook = null;
		}
	}

	@Override
	public String getPluginName() {
		return "PhSignin";
	}

	@Override
	public Set<SignalInfo> getPluginSignals() {
		return Collections.singleton(
				new SignalInfo("facebook_done", String.class, String.class, String.class));
	}

	private static boolean facebookConfigured(Activity activity) {
		try {
			Bundle data = activity.getPackageManager()
					.getApplicationInfo(activity.getPackageName(), android.content.pm.PackageManager.GET_META_DATA)
					.metaData;
			return data != null
					&& data.getString("com.facebook.sdk.ApplicationId") != null
					&& data.getString("com.facebook.sdk.ClientToken") != null;
		} catch (Exception e) {
			// Any failure to read the meta-data counts as not configured.
			return false;
		}
	}

	// ───────────────────────────────────────────────────────── Facebook

	// Cert si l'inici de sessió amb Facebook està configurat i disponible.
	@UsedByGodot
	public boolean facebookReady() {
		return facebook != null;
	}

	// permissions: els permisos que demana, separats per comes.
	// Acaba amb facebook_done(state, access_token, error).
	@UsedByGodot
	public void facebookSignIn(String permissions) {
		final Activity activity = getActivity();
		// Unavailability is reported through the signal rather than a return value, so callers
		// always wait for facebook_done.
		if (facebook == null || activity == null) {
			facebookDone("error", "", "unavailable");
			return;
		}
		// The flow starts on the UI thread. facebookDone hands results back on the render thread.
		activity.runOnUiThread(() -> facebook.start(permissions));
	}

	void facebookDone(String state, String access, String error) {
		// Null token or error text becomes "", so the three String arguments are never null.
		runOnRenderThread(() -> emitSignal("facebook_done",
				state, access == null ? "" : access, error == null ? "" : error));
	}

	// ───────────────────────────────────────────────────────── pàgines web

	// Obre una adreça http o https amb Custom Tabs, o si no amb el
	// navegador del sistema. Torna "tab" si hi ha Custom Tabs, "browser"
	// si no, o "" si no hi ha activitat o l'adreça no és http(s).
	@UsedByGodot
	public String openPage(String url) {
		final Activity activity = getActivity();
		if (activity == null || url == null) {
			return "";
		}
		final Uri page = Uri.parse(url);
		String scheme = page.getScheme();
		// Only http and https are opened; any other scheme, or none, returns "".
		if (!"https".equals(scheme) && !"http".equals(scheme)) {
			return "";
		}
		String provider = null;
		try {
			// A null package means no Custom Tabs provider was found. A failed lookup is treated
			// the same way.
			provider = CustomTabsClient.getPackageName(activity, null);
		} catch (Exception ignored) {
		}
		final String tabProvider = provider;
		activity.runOnUiThread(() -> {
			try {
				if (tabProvider == null) {
					// Throwing here sends control to the system-browser fallback below.
					throw new IllegalStateException("no Custom Tabs");
				}
				CustomTabsIntent tab = new CustomTabsIntent.Builder()
						.setShowTitle(true)
						.setShareState(CustomTabsIntent.SHARE_STATE_OFF)
						.build();
				// The tab is pinned to the provider found earlier.
				tab.intent.setPackage(tabProvider);
				tab.launchUrl(activity, page);
			} catch (Exception e) {
				try {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, page));
				} catch (Exception e2) {
					Log.w(TAG, "no browser for the sign-in", e2);
				}
			}
		});
		// This is decided before the UI-thread launch runs. It tells which path was chosen, not
		// whether the page actually opened.
		return provider != null ? "tab" : "browser";
	}
}
