package com.google.firebase;

/**
 * Stand-in for Firebase's options: a builder whose values nothing here reads, as no Firebase
 * server is reached.
 */
public final class FirebaseOptions {

	/**
	 * The setters drop their values and build needs none of them, unlike Firebase, whose build
	 * requires an application id.
	 */
	public static final class Builder {

		public Builder setApplicationId(String v) {
			return this;
		}

		public Builder setApiKey(String v) {
			return this;
		}

		public Builder setProjectId(String v) {
			return this;
		}

		public Builder setGcmSenderId(String v) {
			return this;
		}

		public FirebaseOptions build() {
			return new FirebaseOptions();
		}
	}
}
