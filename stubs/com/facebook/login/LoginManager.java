package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.contract.ActivityResultContracts;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for Facebook's sign-in service: it starts the sign-in screen for a result through the
 * activity's result registry and hands the screen's answer to the registered callback. The answer
 * is OK with extra "access_token", cancelled, or carries an "error" message. No session is kept.
 */
public final class LoginManager {

	static final String PERMISSIONS = "permissions";

	private static final LoginManager ONE = new LoginManager();

	private final Map<CallbackManager, FacebookCallback<LoginResult>> callbacks = new WeakHashMap<>();

	private LoginManager() {
	}

	public static LoginManager getInstance() {
		return ONE;
	}

	/**
	 * Does nothing here, as no session is kept; Facebook's logOut clears the current access token
	 * and profile.
	 */
	public void logOut() {
	}

	public void registerCallback(CallbackManager manager, FacebookCallback<LoginResult> callback) {
		callbacks.put(manager, callback);
	}

	public void logIn(ComponentActivity activity, CallbackManager manager, Collection<String> permissions) {
		FacebookCallback<LoginResult> to = callbacks.get(manager);
		activity.getActivityResultRegistry()
				.register("facebook_login", new ActivityResultContracts.StartActivityForResult(), r -> answer(to, r))
				.launch(new Intent("com.facebook.login.LOGIN").putStringArrayListExtra(PERMISSIONS, new ArrayList<>(permissions)));
	}

	static void answer(FacebookCallback<LoginResult> to, ActivityResult r) {
		Intent d = r.getData();
		String error = d == null ? null : d.getStringExtra("error");
		String token = d == null ? null : d.getStringExtra("access_token");
		if (error != null) {
			to.onError(new FacebookException(error));
		} else if (r.getResultCode() == Activity.RESULT_OK) {
			to.onSuccess(new LoginResult(token == null ? null : new AccessToken(token)));
		} else {
			to.onCancel();
		}
	}
}
