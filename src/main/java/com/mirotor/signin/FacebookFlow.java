/*
 * Runs a Facebook sign-in and reports the outcome to PhSignin.facebookDone as a state ("ok",
 * "error" or "cancel"), an access token and an error message. The constructor tries to build the
 * one-tap launcher. Each start call builds the permission list, logs out, registers the shared
 * answer callback once, then tries the one-tap sheet. If that sheet is absent, throws or declines,
 * it falls back to LoginManager.logIn. Both paths report through the same answer callback, and any
 * throwable while starting is reported as "error".
 */
package com.mirotor.signin;

import android.util.Log;

import androidx.activity.ComponentActivity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.FBLoginSSOLauncher;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;

// =====================================================================
// FacebookFlow — inici de sessió amb Facebook: primer la fulla d'un sol
// toc (FBLoginSSOLauncher) i, si no s'hi pot, el LoginManager clàssic.
// El resultat torna a PhSignin amb el testimoni d'accés.
// =====================================================================

final class FacebookFlow {
	private final PhSignin owner;
	private final ComponentActivity activity;
	/**
	 * Null when the one-tap launcher could not be built; start then goes straight to LoginManager.
	 */
	private FBLoginSSOLauncher oneTap;
	/**
	 * Guards registration so repeated start calls attach answer to LoginManager only once.
	 */
	private boolean registered;
	private final CallbackManager callbacks = CallbackManager.Factory.create();

	private final FacebookCallback<LoginResult> answer = new FacebookCallback<LoginResult>() {
		@Override
		public void onSuccess(LoginResult result) {
			// A result without an access token gives an empty token, which is reported as "error"
			// rather than "ok".
			final String token = result.getAccessToken() != null
					? result.getAccessToken().getToken() : "";
			// Clears the SDK's login state before the token is handed to the owner.
			forget();
			owner.facebookDone(token.isEmpty() ? "error" : "ok", token, "");
		}

		@Override
		public void onCancel() {
			owner.facebookDone("cancel", "", "");
		}

		@Override
		public void onError(FacebookException error) {
			Log.w(PhSignin.TAG, "Facebook's sign-in: " + error.getMessage());
			// A null message reaches facebookDone as null, and facebookDone turns it into an empty
			// string.
			owner.facebookDone("error", "", error.getMessage());
		}
	};

	FacebookFlow(PhSignin owner, ComponentActivity activity) {
		this.owner = owner;
		this.activity = activity;
		try {
			// A failure here is caught so the classic LoginManager path in start still works.
			this.oneTap = new FBLoginSSOLauncher(activity, answer, false);
		} catch (Throwable t) {
			Log.w(PhSignin.TAG, "Facebook's one-tap sheet can't be offered here", t);
			this.oneTap = null;
		}
	}

	void start(String scope) {
		try {
			if (!FacebookSdk.isInitialized()) {
				FacebookSdk.sdkInitialize(activity.getApplicationContext());
			}
			List<String> permissions = new ArrayList<>();
			// For example, " email, ,user_friends" yields [email, user_friends].
			String wanted = scope == null ? "" : scope;
			// Blank entries are dropped and the rest trimmed. A null or blank scope falls back to
			// public_profile.
			for (String one : wanted.split(",")) {
				if (!one.trim().isEmpty()) {
					permissions.add(one.trim());
				}
			}
			if (permissions.isEmpty()) {
				permissions.add("public_profile");
			}
			LoginManager accounts = LoginManager.getInstance();
			// comença sense cap sessió anterior
			accounts.logOut();
			if (!registered) {
				accounts.registerCallback(callbacks, answer);
				registered = true;
			}
			// sentOn stays false if one-tap is absent, throws or returns false; only then does
			// logIn run, so one call starts at most one flow.
			boolean sentOn = false;
			if (oneTap != null) {
				try {
					sentOn = oneTap.launch(permissions);
				} catch (Throwable t) {
					Log.w(PhSignin.TAG, "Facebook's one-tap sheet failed", t);
				}
			}
			if (!sentOn) {
				accounts.logIn(activity, callbacks, permissions);
			}
		} catch (Throwable t) {
			Log.w(PhSignin.TAG, "Facebook's sign-in couldn't start", t);
			// String.valueOf turns a null message into the text "null" instead of an empty string.
			owner.facebookDone("error", "", String.valueOf(t.getMessage()));
		}
	}

	/**
	 * Errors from logOut are swallowed so they cannot stop the success report that follows.
	 */
	private void forget() {
		try {
			LoginManager.getInstance().logOut();
		} catch (Throwable ignored) {
		}
	}
}
