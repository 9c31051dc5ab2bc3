/*
 * Tests the sign-in plugin. facebookSignIn starts an activity for a result, and the test answers
 * it through the activity shadow. The outcome comes back as one facebook_done signal carrying a
 * status, a token and an error. answer() must follow a call that started an activity for a result,
 * since it takes the next such start off the shadow's queue. openPage is checked for a scheme it
 * refuses and for the two ways it opens a web page.
 */
package com.mirotor.signin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.mirotor.Game;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class PhSigninTest {

	private Game game;

	/** The sign-in screen that the flow started answers, as the sign-in service would. */
	private Intent answer(int code, Intent data) {
		// receiveResult finds the request by this intent, so the answer reaches the request code
		// the plugin used.
		IntentForResult asked = shadowOf(game.activity).getNextStartedActivityForResult();
		shadowOf(game.activity).receiveResult(asked.intent, code, data);
		return asked.intent;
	}

	private String signIn(String permissions, int code, Intent data) {
		game.call("PhSignin", "facebookSignIn", permissions);
		answer(code, data);
		return game.heard();
	}

	@Test
	public void readyWithTheManifestsMetaDataOnly() {
		game = new Game();
		assertEquals(true, game.call("PhSignin", "facebookReady"));

		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("com.mirotor.carrom").applicationInfo.metaData.remove("com.facebook.sdk.ClientToken");
		game = new Game();
		assertEquals(false, game.call("PhSignin", "facebookReady"));
		game.call("PhSignin", "facebookSignIn", "email");
		// Signing in while not ready ends with the error unavailable.
		assertEquals("PhSignin.facebook_done [error, , unavailable]", game.heard());
	}

	@Test
	public void signInThroughTheClassicLoginOrTheOneTapSheet() {
		game = new Game();
		// The permissions are split at commas and trimmed, and empty items are dropped: " email,
		// ,user_friends " becomes [email, user_friends].
		game.call("PhSignin", "facebookSignIn", " email, ,user_friends ");
		Intent asked = answer(Activity.RESULT_OK, new Intent().putExtra("access_token", "tok"));
		assertEquals(List.of("email", "user_friends"), asked.getStringArrayListExtra("permissions"));
		// With no other app installed, the request names no package.
		assertEquals(null, asked.getPackage());
		assertEquals("PhSignin.facebook_done [ok, tok, ]", game.heard());

		PackageInfo katana = new PackageInfo();
		katana.packageName = "com.facebook.katana";
		shadowOf(game.app.getPackageManager()).installPackage(katana);
		// Once the katana package is installed the request is sent to it, and an empty permission
		// string becomes public_profile.
		game.call("PhSignin", "facebookSignIn", "");
		asked = answer(Activity.RESULT_OK, new Intent().putExtra("access_token", "tok2"));
		assertEquals("com.facebook.katana", asked.getPackage());
		assertEquals(List.of("public_profile"), asked.getStringArrayListExtra("permissions"));
		assertEquals("PhSignin.facebook_done [ok, tok2, ]", game.heard());
	}

	@Test
	public void outcomesOfOneSignIn() {
		game = new Game();
		// RESULT_OK with no access_token is an error with empty fields; a cancel with no data is
		// cancel; a cancel with an error extra is an error that carries it.
		assertEquals("PhSignin.facebook_done [error, , ]", signIn("email", Activity.RESULT_OK, new Intent()));
		assertEquals("PhSignin.facebook_done [cancel, , ]", signIn("email", Activity.RESULT_CANCELED, null));
		assertEquals("PhSignin.facebook_done [error, , denied]",
				signIn("email", Activity.RESULT_CANCELED, new Intent().putExtra("error", "denied")));
	}

	@Test
	public void openPageInATabTheBrowserOrNot() {
		game = new Game();
		// A mailto address opens nothing and returns an empty string.
		assertEquals("", game.call("PhSignin", "openPage", "mailto:a@b.c"));
		assertEquals("browser", game.call("PhSignin", "openPage", "https://example.org/a"));
		Intent i = game.started();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(Uri.parse("https://example.org/a"), i.getData());

		// A browser that offers Custom Tabs.
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "org.browser";
		browser.activityInfo.name = "org.browser.Main";
		// A browser that handles a plain http view and also has a service with the tab action
		// makes openPage open a tab in that browser.
		shadowOf(game.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://")), browser);
		ComponentName tabs = new ComponentName("org.browser", "org.browser.Tabs");
		shadowOf(game.app.getPackageManager()).addServiceIfNotPresent(tabs);
		shadowOf(game.app.getPackageManager()).addIntentFilterForService(tabs,
				new IntentFilter("android.support.customtabs.action.CustomTabsService"));
		assertEquals("tab", game.call("PhSignin", "openPage", "http://example.org/b"));
		i = game.started();
		assertEquals("org.browser", i.getPackage());
		assertEquals(Uri.parse("http://example.org/b"), i.getData());
	}
}
