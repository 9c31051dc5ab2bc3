package com.google.android.play.core.appupdate;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play's in-app update manager, an app store that can't be had here. The store offers
 * no update unless a test's own call offers one ({@link #offer}) and moves its download along
 * ({@link #move}); registered listeners hear each state.
 */
public final class AppUpdateManager {

	private final List<InstallStateUpdatedListener> listeners = new ArrayList<>();
	private int availability = UpdateAvailability.UPDATE_NOT_AVAILABLE;
	private int type = -1;
	private int status = InstallStatus.UNKNOWN;

	AppUpdateManager() {
	}

	public Task<AppUpdateInfo> getAppUpdateInfo() {
		return Tasks.forResult(new AppUpdateInfo(availability, type, status));
	}

	public void registerListener(InstallStateUpdatedListener l) {
		listeners.add(l);
	}

	/** The flow starts only for an offered update of an allowed type. */
	public boolean startUpdateFlowForResult(AppUpdateInfo info, Activity a, AppUpdateOptions options, int requestCode) {
		// The activity and request code are ignored: no Play screen opens and no activity result
		// comes back, and the state moves to PENDING at once.
		if (info.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE
				|| !info.isUpdateTypeAllowed(options.appUpdateType())) {
			return false;
		}
		move(InstallStatus.PENDING, 0, 0);
		return true;
	}

	/** Installs a downloaded update. */
	public void completeUpdate() {
		// No restart follows here, unlike Play, whose completeUpdate restarts the app to install
		// it.
		if (status == InstallStatus.DOWNLOADED) {
			move(InstallStatus.INSTALLING, 0, 0);
			availability = UpdateAvailability.UPDATE_NOT_AVAILABLE;
			move(InstallStatus.INSTALLED, 0, 0);
		}
	}

	/** A test's own call: the store offers an update of this kind. */
	public void offer(int type) {
		availability = UpdateAvailability.UPDATE_AVAILABLE;
		this.type = type;
	}

	/** A test's own call: the offered update's download and install move to this state. */
	public void move(int status, long bytes, long total) {
		this.status = status;
		for (InstallStateUpdatedListener l : listeners) {
			l.onStateUpdate(new InstallState(status, bytes, total));
		}
	}
}
