package com.talrovan.ilo001;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.talrovan.ilo001.model.Model;
import com.talrovan.ilo001.model.Reachability;
import com.talrovan.ilo001.ui.activities.LoginActivity;
import com.talrovan.ilo001.ui.activities.MainTabHostActivity;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import trackerserver.TrackerServer;

/**
 * Each test gets a fresh stand-in server and a fresh Model pointed at it, as the start does.
 */
public abstract class AppTestSupport {

	protected TrackerServer server;
	protected ActivityController<LoginActivity> loginScreen;
	protected ActivityController<MainTabHostActivity> tabsScreen;

	@Before
	public void startServer() throws Exception {
		server = new TrackerServer();
		System.setProperty("tracker.server.address", server.getBaseAddress());
		Field instance = Model.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		Model.getInstance().setReachability(new Reachability(RuntimeEnvironment.getApplication(), null, true));
	}

	@After
	public void stopServer() throws InterruptedException {
		Model.getInstance().stopAutomaticRefresh();
		// An operation still running would post its reply into the next test's main looper.
		waitForOperations();
		server.stop();
	}

	/** Lets the app's threads and the main looper run until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Waits until every operation thread of the app has ended, its posts answered. */
	protected static void waitForOperations() throws InterruptedException {
		waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(thread -> thread.getName().startsWith("Opertaion.") && thread.isAlive()));
	}

	/** Thirty seconds pass: the sleeping automatic refresh wakes and refreshes everything. */
	protected static void automaticRefreshPeriodPasses() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("Automatic_Refresh")) {
				thread.interrupt();
			}
		}
	}

	protected LoginActivity typeLogin(String username, String password) {
		loginScreen = Robolectric.buildActivity(LoginActivity.class).setup();
		LoginActivity login = loginScreen.get();
		((EditText) login.findViewById(R.id.LoginScreen_Username_Text)).setText(username);
		((EditText) login.findViewById(R.id.LoginScreen_Password_Text)).setText(password);
		login.findViewById(R.id.LoginScreen_Login_Button).performClick();
		return login;
	}

	/** Logs in with the seeded account and opens the tabs the login screen starts. */
	protected MainTabHostActivity logIn() throws InterruptedException {
		LoginActivity login = typeLogin("demo", "demo1234");
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent intent = shadowOf(login).getNextStartedActivity();
		loginScreen.pause().stop();
		tabsScreen = Robolectric.buildActivity(MainTabHostActivity.class, intent).setup();
		return tabsScreen.get();
	}

	/**
	 * Selects a tab and starts the activity of its content intent (Robolectric's tab host keeps the
	 * tabs but starts no content).
	 */
	protected static <T extends Activity> T tab(MainTabHostActivity host, int index, Class<T> type) {
		host.getTabHost().setCurrentTab(index);
		Intent content = shadowOf(shadowOf(host.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		T activity = Robolectric.buildActivity(type, content).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}
}
