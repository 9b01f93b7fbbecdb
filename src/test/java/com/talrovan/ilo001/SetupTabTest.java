/*
 * Robolectric tests for the Setup tab, where each locator's operating mode and alert settings are
 * loaded from the server. A change is proved to be stored by switching to another locator and
 * back, which reloads the settings. The shared field setup is set by openSetup, and every helper
 * reads it, so each test calls openSetup first. The helpers wait for the latest dialog to close,
 * so no view is read while a load is still running.
 */
package com.talrovan.ilo001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.talrovan.ilo001.ui.activities.BeaconDetailsActivity;
import com.talrovan.ilo001.ui.activities.SetupTabActivity;
import com.talrovan.ilo001.ui.settings.OverSpeedAlertSettingView;
import com.talrovan.ilo001.ui.settings.SOSButtonAlertSettingView;
import com.talrovan.ilo001.ui.settings.SimpleAlertSettingView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SetupTabTest extends AppTestSupport {

	private SetupTabActivity setup;

	private SetupTabActivity openSetup() throws Exception {
		setup = tab(logIn(), 3, SetupTabActivity.class);
		// Returns once the most recent dialog is no longer showing, so the first locator's
		// settings have loaded.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		return setup;
	}

	/** Chooses a locator in the spinner and waits for its settings to come from the server. */
	private void chooseLocator(int position) throws InterruptedException {
		((Spinner) setup.findViewById(R.id.setupTabScreen_LocatorSpinner)).setSelection(position);
		// Runs the selection work posted to the main looper before waiting for the load it starts.
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	private RadioGroup modes() {
		return setup.findViewById(R.id.setupTabScreen_ModeSettingsRadioGroup);
	}

	/**
	 * Searches only the direct children of the alert settings root. A child matches when it has
	 * the given type and contains a view whose text includes alertName, ignoring case, and the
	 * first match in child order wins. If no child matches, an AssertionError fails the test.
	 */
	private <T extends View> T row(Class<T> type, String alertName) {
		ViewGroup root = setup.findViewById(R.id.setupTabScreen_AlertSettingsRoot);
		for (int i = 0; i < root.getChildCount(); i++) {
			View row = root.getChildAt(i);
			ArrayList<View> found = new ArrayList<View>();
			row.findViewsWithText(found, alertName, View.FIND_VIEWS_WITH_TEXT);
			if (type.isInstance(row) && !found.isEmpty()) {
				return type.cast(row);
			}
		}
		throw new AssertionError("no row " + alertName);
	}

	private boolean enabled(String alertName) {
		ViewGroup row = row(ViewGroup.class, alertName);
		// The over speed and SOS rows start with the plain row.
		ViewGroup simple = row instanceof SimpleAlertSettingView ? row : (ViewGroup) row.getChildAt(0);
		return ((CheckBox) simple.getChildAt(0)).isChecked();
	}

	@Test
	public void choosingALocatorShowsItsSettingsFromTheServer() throws Exception {
		openSetup();
		List<String> names = new ArrayList<String>();
		// Each mode is written as its text, plus " (off)" when disabled and " [x]" when checked,
		// so the list below shows all three things in one compare.
		for (int i = 0; i < modes().getChildCount(); i++) {
			RadioButton mode = (RadioButton) modes().getChildAt(i);
			names.add(mode.getText() + (mode.isEnabled() ? "" : " (off)") + (mode.isChecked() ? " [x]" : ""));
		}
		assertEquals(List.of("Normal [x]", "Power saving", "Sport", "*Factory test (off)", "Airplane"), names);
		// Always-on types get no row.
		assertEquals(4, ((ViewGroup) setup.findViewById(R.id.setupTabScreen_AlertSettingsRoot)).getChildCount());
		assertTrue(enabled("Low battery"));
		assertFalse(enabled("Geofence exit"));

		chooseLocator(1);
		assertEquals(2, modes().getCheckedRadioButtonId());
		assertTrue(enabled("Low battery"));
		assertFalse(enabled("SOS"));
		// In the over speed row, the second child holds the threshold spinner at index 1 and the
		// unit label at index 2.
		Spinner speed = (Spinner) ((ViewGroup) row(OverSpeedAlertSettingView.class, "Over speed").getChildAt(1)).getChildAt(1);
		assertEquals(70, speed.getSelectedItem());
		assertEquals("km/h", ((TextView) ((ViewGroup) row(OverSpeedAlertSettingView.class, "Over speed")
				.getChildAt(1)).getChildAt(2)).getText().toString());
		ViewGroup sos = row(SOSButtonAlertSettingView.class, "SOS");
		// The first view in the SOS row's third child is the listen-in checkbox.
		assertTrue(((CheckBox) ((ViewGroup) sos.getChildAt(2)).getChildAt(0)).isChecked());
	}

	@Test
	public void aNewOperatingModeIsStoredOnTheServerAndAirplaneAsksFirst() throws Exception {
		openSetup();
		chooseLocator(1);
		((RadioButton) modes().findViewById(3)).performClick();
		chooseLocator(0);
		chooseLocator(1);
		assertEquals(3, modes().getCheckedRadioButtonId());

		((RadioButton) modes().findViewById(5)).performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// Declining the airplane prompt must leave mode 3 both on screen and, after a reload, on
		// the server.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, modes().getCheckedRadioButtonId());
		chooseLocator(0);
		chooseLocator(1);
		assertEquals(3, modes().getCheckedRadioButtonId());

		((RadioButton) modes().findViewById(5)).performClick();
		// confirm is the dialog captured at the first airplane tap, and the test relies on the
		// second tap showing that same dialog again.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Once airplane mode is accepted, the first mode can no longer be chosen, and after a
		// reload the mode with id 1 stays disabled.
		assertFalse(modes().getChildAt(0).isEnabled());
		chooseLocator(0);
		chooseLocator(1);
		assertEquals(5, modes().getCheckedRadioButtonId());
		assertFalse(modes().findViewById(1).isEnabled());
	}

	@Test
	public void enablingAnAlertTypeIsStoredOnTheServer() throws Exception {
		openSetup();
		row(SimpleAlertSettingView.class, "Geofence exit").getChildAt(0).performClick();
		chooseLocator(1);
		assertFalse(enabled("Geofence exit"));
		chooseLocator(0);
		// Polls rather than asserting at once, because the saved value may appear only after the
		// reload ends.
		waitFor(() -> enabled("Geofence exit"));
		assertTrue(enabled("Low battery"));
	}

	@Test
	public void theOverSpeedThresholdIsStoredOnTheServer() throws Exception {
		openSetup();
		Spinner speed = (Spinner) ((ViewGroup) row(OverSpeedAlertSettingView.class, "Over speed").getChildAt(1)).getChildAt(1);
		assertEquals(90, speed.getSelectedItem());
		// Position 4 holds 50, so this changes locator 0 from 90 to 50, and the reload below must
		// bring back 50.
		speed.setSelection(4);
		shadowOf(Looper.getMainLooper()).idle();
		chooseLocator(1);
		assertEquals(70, speed.getSelectedItem());
		chooseLocator(0);
		assertEquals(50, speed.getSelectedItem());
	}

	@Test
	public void theSosContactAndListenInAreStoredOnTheServer() throws Exception {
		openSetup();
		ViewGroup sos = row(SOSButtonAlertSettingView.class, "SOS");
		Spinner contact = (Spinner) ((ViewGroup) sos.getChildAt(1)).getChildAt(1);
		CheckBox listenIn = (CheckBox) ((ViewGroup) sos.getChildAt(2)).getChildAt(0);
		assertEquals(1, contact.getSelectedItem());
		assertFalse(listenIn.isChecked());
		// "No one", Mom, Dad.
		assertEquals(3, contact.getAdapter().getCount());
		contact.setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		listenIn.performClick();
		// Locator 2 is used here, and it has listen-in off, so the later return to locator 0 must
		// restore the checked state from the server.
		chooseLocator(2);
		assertFalse(listenIn.isChecked());
		chooseLocator(0);
		assertEquals(2, contact.getSelectedItem());
		assertTrue(listenIn.isChecked());
	}

	@Test
	public void withBluetoothLeTheBeaconButtonOpensTheBeaconScreen() throws Exception {
		// The feature must be set before the tab opens, because the beacon button's visibility is
		// checked right after.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		openSetup();
		View beacons = setup.findViewById(R.id.setupTabScreen_BeaconSetupButton);
		assertEquals(View.VISIBLE, beacons.getVisibility());
		beacons.performClick();
		assertEquals(BeaconDetailsActivity.class.getName(),
				shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
	}
}
