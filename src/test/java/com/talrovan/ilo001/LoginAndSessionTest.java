/*
 * Covers login and session handling under Robolectric: the login screen with its error label and
 * remembered username, the tab host opened after login, automatic refresh, network loss and idle
 * logout. Most tests go through the inherited logIn or typeLogin helpers and a stub server. They
 * drive time by advancing the main looper, so network checks and idle timers fire without real
 * waiting. The setNetwork helper swaps the shadow connectivity state for both Wi-Fi and mobile,
 * which the periodic network check then reacts to.
 */
package com.talrovan.ilo001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Switch;
import android.os.Looper;
import android.widget.TextView;

import com.talrovan.ilo001.model.Model;
import com.talrovan.ilo001.ui.activities.LocateTabActivity;
import com.talrovan.ilo001.ui.activities.LoginActivity;
import com.talrovan.ilo001.ui.activities.MainTabHostActivity;
import com.talrovan.ilo001.ui.activities.NetworkNotAvailableActivity;

import com.talrovan.ilo001.model.positions.Position;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class LoginAndSessionTest extends AppTestSupport {

	@Test
	public void rightPasswordOpensTheTabsOnLocate() throws Exception {
		MainTabHostActivity host = logIn();
		assertTrue(Model.getInstance().getLogin().isLoggedIn());
		// The tab host must land on the tab tagged "tabmap", whose content intent starts
		// LocateTabActivity.
		assertEquals("tabmap", host.getTabHost().getCurrentTabTag());
		assertEquals(LocateTabActivity.class.getName(), shadowOf(shadowOf(host.getTabHost()).getCurrentTabSpec())
				.getContentAsIntent().getComponent().getClassName());
		// The demo account has three locators.
		assertEquals(3, Model.getInstance().getLocators().getLocatorsById().size());
	}

	@Test
	public void oneEnterPressInThePasswordFieldLogsInOnce() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.LoginScreen_Username_Text)).setText("demo");
		EditText password = login.findViewById(R.id.LoginScreen_Password_Text);
		password.setText("demo1234");
		// Both the down and the up event are sent, so a handler acting on each would log in twice.
		password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		waitForOperations();
		assertEquals(MainTabHostActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// The first getNextStartedActivity call consumed the tab-host intent; a second started
		// activity would show up here.
		assertEquals(null, shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void wrongPasswordShowsTheErrorAndResetsTheModel() throws Exception {
		LoginActivity login = typeLogin("demo", "nope");
		TextView error = login.findViewById(R.id.LoginScreen_Error_Label);
		waitFor(() -> error.getText().length() > 0);
		assertEquals("Error! No such user or wrong password", error.getText().toString());
		// The error label is shown in red, and the model's login is reset to logged out.
		assertEquals(Color.RED, error.getCurrentTextColor());
		assertFalse(Model.getInstance().getLogin().isLoggedIn());
		assertEquals(null, shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void anUnreachableServerShowsItsErrorInsteadOfTheTabs() throws Exception {
		// With the stub server stopped, the login fails with a connection error, which must still
		// start with "Error! ".
		server.stop();
		LoginActivity login = typeLogin("demo", "demo1234");
		TextView error = login.findViewById(R.id.LoginScreen_Error_Label);
		waitFor(() -> error.getText().length() > 0);
		// The actual text is the assertion message, so a failure shows which error came back.
		assertTrue(error.getText().toString(), error.getText().toString().startsWith("Error! "));
		assertFalse(Model.getInstance().getLogin().isLoggedIn());
		assertEquals(null, shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void theRememberSwitchKeepsTheUsernameForTheNextStart() throws Exception {
		LoginActivity first = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) first.findViewById(R.id.LoginScreen_Username_Text)).setText("demo");
		((Switch) first.findViewById(R.id.LoginSwitch)).performClick();
		LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("demo", ((EditText) next.findViewById(R.id.LoginScreen_Username_Text)).getText().toString());
		assertTrue(((Switch) next.findViewById(R.id.LoginSwitch)).isChecked());

		((Switch) next.findViewById(R.id.LoginSwitch)).performClick();
		LoginActivity last = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("", ((EditText) last.findViewById(R.id.LoginScreen_Username_Text)).getText().toString());
	}

	@Test
	public void automaticRefreshShowsServerChangesAfterAStopAndStart() throws Exception {
		logIn();
		Map<Integer, Position> positions = Model.getInstance().getCurrentPositions().getCurrentPositionByLocatorId();
		// Leaving the tabs and coming back within the refresh period.
		tabsScreen.pause().resume();
		server.reportPosition(3, 45.61, -73.71);
		automaticRefreshPeriodPasses();
		// The stub server's new latitude must reach the map held from before the pause.
		waitFor(() -> positions.get(3).getPoint().latitude == 45.61);
	}

	@Test
	public void losingTheNetworkShowsTheNoNetworkScreenUntilItComesBack() throws Exception {
		MainTabHostActivity tabs = logIn();
		setNetwork(false);
		// Five simulated seconds let the periodic network check notice the loss and start the
		// no-network screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Intent next = shadowOf(tabs).getNextStartedActivity();
		assertEquals(NetworkNotAvailableActivity.class.getName(), next.getComponent().getClassName());

		// The no-network screen is built from the started intent and stays open while the network
		// is down.
		Activity noNetwork = Robolectric.buildActivity(NetworkNotAvailableActivity.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertFalse(noNetwork.isFinishing());
		setNetwork(true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(noNetwork.isFinishing());
	}

	@Test
	public void aWifiOnlyDeviceWhoseWifiIsNotConnectedShowsTheNoNetworkScreen() throws Exception {
		MainTabHostActivity tabs = logIn();
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null mobile entry models a device with no mobile radio, and the Wi-Fi entry is
		// available but not connected.
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(NetworkNotAvailableActivity.class.getName(),
				shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void thirtyIdleMinutesBringBackTheLoginScreenWithTheLoggedOutMessage() throws Exception {
		MainTabHostActivity tabs = logIn();
		// Activity at minute 29 resets the idle timer, so after 58 minutes in all, only 29 have
		// passed since the last interaction.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29));
		tabs.onUserInteraction();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29));
		assertFalse(tabs.isFinishing());
		// One more minute reaches 30 idle minutes and finishes the tabs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertTrue(tabs.isFinishing());

		// Resuming the kept login screen shows the logged-out message in red.
		loginScreen.start().resume();
		TextView error = loginScreen.get().findViewById(R.id.LoginScreen_Error_Label);
		assertEquals("You have been logged out.", error.getText().toString());
		assertEquals(Color.RED, error.getCurrentTextColor());
	}

	/**
	 * Sets Wi-Fi and mobile alike, with available and connected both following the flag.
	 */
	private static void setNetwork(boolean available) {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
			shadowOf(manager).setNetworkInfo(type, ShadowNetworkInfo.newInstance(available
					? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, available, available));
		}
	}
}
