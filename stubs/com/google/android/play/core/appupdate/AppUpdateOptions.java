/*
 * Holds only the update kind, lacking Play's asset-pack deletion flag.
 */
package com.google.android.play.core.appupdate;

/**
 * Stand-in for Play's options of an update flow: its kind.
 */
public final class AppUpdateOptions {

	private final int type;

	private AppUpdateOptions(int type) {
		this.type = type;
	}

	public int appUpdateType() {
		return type;
	}

	public static Builder newBuilder(int type) {
		return new Builder(type);
	}

	public static final class Builder {

		private final int type;

		private Builder(int type) {
			this.type = type;
		}

		public AppUpdateOptions build() {
			return new AppUpdateOptions(type);
		}
	}
}
