package com.google.android.play.core.install;

/**
 * Stand-in for Play's listener of an update's states.
 */
public interface InstallStateUpdatedListener {
	void onStateUpdate(InstallState state);
}
