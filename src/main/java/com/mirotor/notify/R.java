package com.mirotor.notify;

/**
 * Resource ids for the notification plugin.
 */
public final class R {
	private R() {}
	public static final class drawable { private drawable() {}
		public static int ph_notify_small = 0x7f07008c;
	}
}
