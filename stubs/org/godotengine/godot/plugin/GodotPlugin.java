package org.godotengine.godot.plugin;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import java.util.Collections;
import java.util.Set;

import org.godotengine.godot.Godot;

/**
 * Stand-in for the Godot engine's plugin base class, with the members the plugins use. A signal
 * reaches the game only if the plugin registered it with matching argument types.
 */
public abstract class GodotPlugin {

	private final Godot godot;

	public GodotPlugin(Godot godot) {
		this.godot = godot;
	}

	protected Activity getActivity() {
		return godot.getActivity();
	}

	public abstract String getPluginName();

	public Set<SignalInfo> getPluginSignals() {
		return Collections.emptySet();
	}

	public View onMainCreate(Activity activity) {
		return null;
	}

	public void onMainResume() {
	}

	public void onMainPause() {
	}

	public void onMainStop() {
	}

	public void onMainRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}

	/** There is no render thread here: the action runs at once. */
	protected void runOnRenderThread(Runnable action) {
		action.run();
	}

	protected void emitSignal(String name, Object... args) {
		for (SignalInfo s : getPluginSignals()) {
			if (s.fits(name, args)) {
				godot.signal(getPluginName(), name, args);
				return;
			}
		}
		Log.e("godot", "signal " + name + " is not registered with those arguments by " + getPluginName());
	}
}
