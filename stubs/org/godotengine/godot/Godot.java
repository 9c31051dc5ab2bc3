package org.godotengine.godot;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;

/**
 * Stand-in for the Godot engine, whose plugin API calls native code that can't load here. It does
 * the engine's part as host and no more: it loads the plugins the manifest names, makes the game's
 * calls of their {@link UsedByGodot} methods, and keeps the signals that reach the game.
 */
public class Godot {

	static final String PLUGIN = "org.godotengine.plugin.v2.";

	private final Activity activity;
	/** The loaded plugins by name. */
	public final Map<String, GodotPlugin> plugins = new LinkedHashMap<>();
	/** Every signal that reached the game, as "Plugin.signal [args]", in order. */
	public final List<String> heard = Collections.synchronizedList(new ArrayList<>());

	public Godot(Activity activity) {
		this.activity = activity;
		try {
			Bundle meta = activity.getPackageManager()
					.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
			for (String key : meta == null ? Collections.<String>emptySet() : meta.keySet()) {
				if (key.startsWith(PLUGIN)) {
					GodotPlugin p = (GodotPlugin) Class.forName(meta.getString(key))
							.getConstructor(Godot.class).newInstance(this);
					plugins.put(p.getPluginName(), p);
				}
			}
		} catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("a plugin can't be loaded", e);
		}
	}

	public Activity getActivity() {
		return activity;
	}

	/** A signal that its plugin registered reaches the game. */
	public void signal(String plugin, String name, Object[] args) {
		// The signal is only recorded here as text, while the engine passes it on to the game's
		// scripts.
		heard.add(plugin + "." + name + " " + Arrays.toString(args));
	}

	/**
	 * The game calls a plugin's method. Only {@link UsedByGodot} methods can be reached; numbers
	 * are fitted to the parameter's type, as the engine does with its variants.
	 */
	public Object call(String plugin, String method, Object... args) {
		GodotPlugin p = plugins.get(plugin);
		for (Method m : p == null ? new Method[0] : p.getClass().getMethods()) {
			Class<?>[] types = m.getParameterTypes();
			if (!m.getName().equals(method) || types.length != args.length || !m.isAnnotationPresent(UsedByGodot.class)) {
				continue;
			}
			Object[] fit = new Object[args.length];
			for (int i = 0; i < args.length; i++) {
				fit[i] = fit(types[i], args[i]);
			}
			try {
				return m.invoke(p, fit);
			} catch (InvocationTargetException e) {
				throw new RuntimeException(e.getCause());
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new IllegalArgumentException(plugin + "." + method + " with " + args.length + " arguments is not open to the game");
	}

	private static Object fit(Class<?> type, Object v) {
		if (!(v instanceof Number n)) {
			return v;
		}
		if (type == int.class) {
			return n.intValue();
		}
		if (type == long.class) {
			return n.longValue();
		}
		if (type == float.class) {
			return n.floatValue();
		}
		return type == double.class ? n.doubleValue() : v;
	}
}
