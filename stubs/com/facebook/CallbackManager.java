package com.facebook;

/**
 * Stand-in for Facebook's callback manager: a handle that LoginManager keeps the callback under.
 */
public interface CallbackManager {

	final class Factory {

		private Factory() {
		}

		public static CallbackManager create() {
			return new CallbackManager() {
			};
		}
	}
}
