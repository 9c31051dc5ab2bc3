package com.facebook.login;

import com.facebook.AccessToken;

/**
 * Stand-in for Facebook's sign-in result.
 */
public final class LoginResult {

	/**
	 * Only the token is kept, unlike Facebook's result, which also carries the granted and denied
	 * permissions.
	 */
	private final AccessToken token;

	LoginResult(AccessToken token) {
		this.token = token;
	}

	public AccessToken getAccessToken() {
		return token;
	}
}
