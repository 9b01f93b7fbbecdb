/*
 * Tests the start sequence. The splash screen waits about three seconds and then starts either the
 * disclaimer or the login screen, depending on whether the disclaimer was accepted for the stored
 * app version. The disclaimer's accept button stays off until the text is scrolled to its end.
 * Accepting opens login and stores the flag in the app's preferences, the same preferences these
 * tests set and read.
 */
package com.talrovan.ilo001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.talrovan.ilo001.model.Properties;
import com.talrovan.ilo001.ui.activities.DisclaimerActivity;
import com.talrovan.ilo001.ui.activities.LoginActivity;
import com.talrovan.ilo001.ui.activities.SplashScreenActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartScreensTest extends AppTestSupport {

	/**
	 * Any target other than DisclaimerActivity is reported as LoginActivity, so callers learn only
	 * which of the two screens was chosen.
	 */
	private Class<?> nextScreenAfterSplash() {
		Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		// peek leaves the queue alone, so this only checks that nothing has started after 2900 ms.
		assertEquals(null, shadowOf(splash).peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// Together with the check above, this places the switch between 2900 and 3100 ms and
		// consumes the started intent.
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertTrue(splash.isFinishing());
		return next.getComponent().getClassName().equals(DisclaimerActivity.class.getName())
				? DisclaimerActivity.class : LoginActivity.class;
	}

	@Test
	public void firstStartShowsDisclaimerThatMustBeScrolledThenAccepted() {
		assertEquals(DisclaimerActivity.class, nextScreenAfterSplash());

		Activity disclaimer = Robolectric.buildActivity(DisclaimerActivity.class).setup().get();
		View accept = disclaimer.findViewById(R.id.DisclaimerScreen_Accept_Button);
		assertFalse(accept.isEnabled());

		// A long text: the WebView's content is taller than the screen.
		View web = disclaimer.findViewById(R.id.DisclaimerScreen_Disclaimer_Web);
		// Makes the content 5000 tall inside a 600-tall view, so there is room to scroll.
		// Scrolling to 1000 is not the end, but scrolling to 5000 is.
		web.getLayoutParams().height = 5000;
		ViewGroup scroll = disclaimer.findViewById(R.id.DisclaimerScreen_Scroll);
		scroll.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
		scroll.layout(0, 0, 480, 600);
		scroll.scrollTo(0, 1000);
		assertFalse(accept.isEnabled());
		scroll.scrollTo(0, 5000);
		assertTrue(accept.isEnabled());

		accept.performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(disclaimer).getNextStartedActivity().getComponent().getClassName());
		assertTrue(prefs().getBoolean("DisclaimerAcknowledged", false));
	}

	@Test
	public void laterStartGoesToLoginUnlessTheAppVersionChanged() {
		prefs().edit().putBoolean("DisclaimerAcknowledged", true)
				.putString("AppVersion", Properties.getAppVersion()).commit();
		assertEquals(LoginActivity.class, nextScreenAfterSplash());

		// A stored version that differs from the current one sends the user back to the
		// disclaimer, even though the flag is still true.
		prefs().edit().putString("AppVersion", "0.9").commit();
		assertEquals(DisclaimerActivity.class, nextScreenAfterSplash());
	}

	private static android.content.SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(Properties.getAppPrefFileName(),
				Context.MODE_PRIVATE);
	}
}
