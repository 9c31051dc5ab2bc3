package org.godotengine.godot;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.ComponentActivity;

import org.godotengine.godot.plugin.GodotPlugin;

/**
 * Stand-in for the Godot engine's activity: it loads the plugins named in the manifest and passes
 * its lifecycle, permission results and new intents on to them. It shows no view of its own.
 */
public class GodotActivity extends ComponentActivity {

	private Godot godot;

	public Godot getGodot() {
		return godot;
	}

	@Override
	protected void onCreate(Bundle saved) {
		super.onCreate(saved);
		godot = new Godot(this);
		for (GodotPlugin p : godot.plugins.values()) {
			// The view a plugin returns is dropped here, while the engine adds it to its own view
			// hierarchy.
			p.onMainCreate(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		for (GodotPlugin p : godot.plugins.values()) {
			p.onMainResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		for (GodotPlugin p : godot.plugins.values()) {
			p.onMainPause();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		for (GodotPlugin p : godot.plugins.values()) {
			p.onMainStop();
		}
	}

	@Override
	public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
		super.onRequestPermissionsResult(code, permissions, results);
		for (GodotPlugin p : godot.plugins.values()) {
			p.onMainRequestPermissionsResult(code, permissions, results);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A tap or an installer's answer that reaches the running game becomes its intent.
		setIntent(intent);
	}
}
