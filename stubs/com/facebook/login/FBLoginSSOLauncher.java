package com.facebook.login;

import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Facebook's one-tap sign-in sheet. It is offered only where the Facebook app is
 * installed, and answers the same callback as the classic login.
 */
public final class FBLoginSSOLauncher {

	static final String KATANA = "com.facebook.katana";

	private final ComponentActivity activity;
	private final ActivityResultLauncher<Intent> sheet;

	/** The flag is not used by this stand-in. */
	public FBLoginSSOLauncher(ComponentActivity activity, FacebookCallback<LoginResult> callback, boolean flag) {
		this.activity = activity;
		this.sheet = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
				r -> LoginManager.answer(callback, r));
	}

	/** False where the Facebook app is not installed, so the classic login runs. */
	public boolean launch(List<String> permissions) {
		try {
			activity.getPackageManager().getPackageInfo(KATANA, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		sheet.launch(new Intent("com.facebook.katana.SSO").setPackage(KATANA)
				.putStringArrayListExtra(LoginManager.PERMISSIONS, new ArrayList<>(permissions)));
		return true;
	}
}
