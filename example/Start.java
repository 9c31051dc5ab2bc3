/*
 * Runs a text script of plugin calls against the engine's activity under Robolectric and prints
 * each result and each new signal. The config provider is set up first, and then the activity is
 * built from the launch intent and carried through setup. Each script line is either an activity
 * lifecycle step or a call. After each line the main looper is drained, so posted work and signals
 * land before the signal list is printed. The count of signals already printed is carried from one
 * print to the next, so each signal shows once.
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.mirotor.notify.InviteConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.godotengine.godot.Godot;
import org.godotengine.godot.GodotActivity;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: does the engine's part under Robolectric, the Android host. It creates InviteConfig
 * as Android does at app start, starts the engine's activity, which loads the four plugins, then
 * plays a game script: one call a line, "Plugin.method [json arguments]", or pause, resume, stop.
 * Each return value and each signal is printed as it arrives. -Dscript=FILE names the script.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void play() throws Exception {
		// Comes before the activity is built, as at a real launch, so the plugins the activity
		// loads find the provider's set-up already done.
		Robolectric.setupContentProvider(InviteConfig.class);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		ActivityController<GodotActivity> game = Robolectric.buildActivity(GodotActivity.class, launch).setup();
		Godot godot = game.get().getGodot();
		System.out.println("loaded " + godot.plugins.keySet());
		// Prints the signals raised while the plugins loaded; seen is the index of the first
		// signal not yet printed.
		int seen = print(godot, 0);
		for (String line : Files.readAllLines(Path.of(System.getProperty("script", "example/game.txt")))) {
			line = line.strip();
			// Blank lines and lines starting with # are skipped.
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			System.out.println("> " + line);
			switch (line) {
				case "pause" -> game.pause();
				case "resume" -> game.resume();
				case "stop" -> game.stop();
				default -> {
					// Splits at the first space: PhInvite.inviteBind ["ann"] gives the call
					// PhInvite.inviteBind and the arguments ["ann"]. A line with no space parses
					// "[]" and calls with no arguments.
					int space = line.indexOf(' ');
					String call = space < 0 ? line : line.substring(0, space);
					JSONArray json = new JSONArray(space < 0 ? "[]" : line.substring(space + 1));
					Object[] args = new Object[json.length()];
					for (int i = 0; i < args.length; i++) {
						// JSONArray.get keeps the JSON types, so true arrives as a Boolean and
						// "ann" as a String.
						args[i] = json.get(i);
					}
					// Splits at the first dot into plugin and method; with no dot, indexOf gives
					// -1, substring throws and the run ends.
					int dot = call.indexOf('.');
					Object r = godot.call(call.substring(0, dot), call.substring(dot + 1), args);
					System.out.println("= " + r);
				}
			}
			// Drains the main looper so that callbacks posted by the call or the lifecycle step
			// have run before the signals are read.
			shadowOf(Looper.getMainLooper()).idle();
			seen = print(godot, seen);
		}
	}

	/**
	 * Prints the heard entries from index seen to the end and returns the new end, so the next
	 * print starts where this one stopped; the list is never cleared here.
	 */
	private static int print(Godot godot, int seen) {
		List<String> heard = godot.heard;
		for (; seen < heard.size(); seen++) {
			System.out.println("signal " + heard.get(seen));
		}
		return seen;
	}
}
