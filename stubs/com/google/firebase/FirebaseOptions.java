package com.google.firebase;

/**
 * Stand-in for Firebase's options: keeps what its builder is given.
 */
public final class FirebaseOptions {

	String applicationId;
	String apiKey;
	String projectId;
	String gcmSenderId;

	public static final class Builder {

		private final FirebaseOptions o = new FirebaseOptions();

		public Builder setApplicationId(String v) {
			o.applicationId = v;
			return this;
		}

		public Builder setApiKey(String v) {
			o.apiKey = v;
			return this;
		}

		public Builder setProjectId(String v) {
			o.projectId = v;
			return this;
		}

		public Builder setGcmSenderId(String v) {
			o.gcmSenderId = v;
			return this;
		}

		public FirebaseOptions build() {
			return o;
		}
	}
}
