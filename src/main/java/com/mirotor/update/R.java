package com.mirotor.update;

public final class R {
	private R() {
	}

	public static final class string {
		public static int ph_site_statements = 2131624012;

		private string() {
		}
	}
}
