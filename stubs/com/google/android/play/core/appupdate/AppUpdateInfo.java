package com.google.android.play.core.appupdate;

/**
 * Stand-in for Play's answer about this app's update.
 */
public final class AppUpdateInfo {

	private final int availability;
	private final int type;
	private final int status;

	AppUpdateInfo(int availability, int type, int status) {
		this.availability = availability;
		this.type = type;
		this.status = status;
	}

	public int updateAvailability() {
		return availability;
	}

	public int installStatus() {
		return status;
	}

	/**
	 * Only the one type given to offer is ever allowed here, while Play can allow both kinds at
	 * once.
	 */
	public boolean isUpdateTypeAllowed(int t) {
		return type == t;
	}
}
