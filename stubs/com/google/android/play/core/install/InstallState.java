package com.google.android.play.core.install;

/**
 * Stand-in for Play's state of an update's download and install.
 */
public final class InstallState {

	/**
	 * No error code or package name is carried, unlike Play's state, which has both.
	 */
	private final int status;
	private final long bytes;
	private final long total;

	public InstallState(int status, long bytes, long total) {
		this.status = status;
		this.bytes = bytes;
		this.total = total;
	}

	public int installStatus() {
		return status;
	}

	public long bytesDownloaded() {
		return bytes;
	}

	public long totalBytesToDownload() {
		return total;
	}
}
