/*
 * Wraps one run of the engine's activity for the tests. It builds the activity from a launch
 * intent and keeps its Godot instance. It drains the main looper after each call, so posted
 * results and signals are in place before a test reads them. Signals collect in the engine's heard
 * list, which heard() joins and then clears.
 */
package com.mirotor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.godotengine.godot.Godot;
import org.godotengine.godot.GodotActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The game as the engine runs it: the engine's activity started from the launcher, the plugins it
 * loaded, the game's calls and the signals it heard.
 */
public final class Game {

	public final Application app = RuntimeEnvironment.getApplication();
	public final ActivityController<GodotActivity> screen;
	public final GodotActivity activity;
	public final Godot godot;

	/**
	 * Uses the launcher intent of the app's own package, as a home-screen launch would.
	 */
	public Game() {
		this(RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
	}

	public Game(Intent launch) {
		screen = Robolectric.buildActivity(GodotActivity.class, launch).setup();
		activity = screen.get();
		godot = activity.getGodot();
		// Signals raised while the activity started are dropped, so a test's first heard() shows
		// only what its own calls caused.
		godot.heard.clear();
	}

	public Object call(String plugin, String method, Object... args) {
		Object r = godot.call(plugin, method, args);
		idle();
		return r;
	}

	/** The signals heard so far, forgotten once read. */
	public String heard() {
		idle();
		// For example, the entries "A [x]" and "B []" give "A [x]; B []", and no entries give an
		// empty string.
		String s = String.join("; ", godot.heard);
		godot.heard.clear();
		return s;
	}

	/** The next activity the app started. */
	public Intent started() {
		idle();
		// Each call takes the next started activity off the shadow's queue, so a second call
		// returns a later activity or null.
		return shadowOf(app).getNextStartedActivity();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
