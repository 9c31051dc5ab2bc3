package com.mirotor.notify;

/**
 * Resource ids for the notification plugin.
 */
public final class R {
	private R() {}
	public static final class drawable { private drawable() {}
		public static int ph_notify_small = 0x7f07008c;
	}

	public static final class string {
		public static int invite_channel = 2131689566;
		public static int invite_classic = 2131689567;
		public static int invite_decline = 2131689568;
		public static int invite_fee = 2131689569;
		public static int invite_free = 2131689570;
		public static int invite_freestyle = 2131689571;
		public static int invite_game = 2131689572;
		public static int invite_join = 2131689573;
		public static int invite_left = 2131689574;
		public static int invite_noqueen = 2131689575;
		public static int invite_queenlast = 2131689576;
		public static int invite_quick = 2131689577;
		public static int invite_title = 2131689578;

		private string() {
		}
	}
}
