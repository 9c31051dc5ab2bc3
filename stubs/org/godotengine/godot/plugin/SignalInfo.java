package org.godotengine.godot.plugin;

/**
 * Stand-in for the Godot engine's signal description: a name and its argument types.
 */
public final class SignalInfo {

	private final String name;
	private final Class<?>[] types;

	public SignalInfo(String name, Class<?>... types) {
		this.name = name;
		this.types = types;
	}

	boolean fits(String signal, Object[] args) {
		if (!name.equals(signal) || args.length != types.length) {
			return false;
		}
		for (int i = 0; i < args.length; i++) {
			if (!types[i].isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}
}
