/*
 * Robolectric tests of the alerts tab and the new-alert popup, each starting from a logged-in
 * session. A test reads the list through its adapter and answers confirmation dialogs with their
 * positive button. It checks each outcome both on screen and on the server, by running a new
 * alerts refresh into the Model. The app's operations answer on their own threads, so the checks
 * wait with waitFor.
 */
package com.talrovan.ilo001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.talrovan.ilo001.model.Model;
import com.talrovan.ilo001.model.alerts.Alert;
import com.talrovan.ilo001.operations.OperationCreator;
import com.talrovan.ilo001.ui.activities.AlertsTabActivity;
import com.talrovan.ilo001.ui.activities.MainTabHostActivity;
import com.talrovan.ilo001.ui.dialog.AlertNotificationDialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest extends AppTestSupport {

	private ListView list;

	/** Each row's alert name, locator, time and state, as the list shows them. */
	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			android.view.View row = list.getAdapter().getView(i, null, list);
			// getView is given no recycled view, so each row is built new from the adapter's
			// current data. The text is the name, locator and state joined by " / ".
			rows.add(((TextView) row.findViewById(R.id.alertTabScreen_AdapterRow_AlertName)).getText() + " / "
					+ ((TextView) row.findViewById(R.id.alertTabScreen_AdapterRow_LocatorName)).getText() + " / "
					+ ((TextView) row.findViewById(R.id.alertTabScreen_AdapterRow_State)).getText());
		}
		return rows;
	}

	private void tapRowAndAnswer(int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position,
				list.getAdapter().getItemId(position));
		// Tapping a row brings up a confirmation dialog, which answerYes confirms.
		answerYes();
	}

	private static void answerYes() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the click posted before the caller checks anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The server's alerts, as a fresh refresh reads them into the model. */
	private static List<String> serverAlerts(MainTabHostActivity host) {
		// The refresh is run with executeSynchrone before the Model's list is read. Acknowledged
		// alerts get an " ack" suffix, so their state can be compared as plain strings.
		OperationCreator.createAlertsRefreshOperation(host).executeSynchrone();
		List<String> alerts = new ArrayList<String>();
		for (Alert alert : Model.getInstance().getAlerts().getAlertList()) {
			alerts.add(alert.getName() + (alert.isAcknowledged() ? " ack" : ""));
		}
		return alerts;
	}

	@Test
	public void tappingAnActiveAlertAcknowledgesIt() throws Exception {
		MainTabHostActivity host = logIn();
		list = tab(host, 2, AlertsTabActivity.class).findViewById(R.id.alertTabScreen_List);
		assertEquals(List.of("SOS / Alice / Active", "Over speed / Bruno / Acknowledged", "Low battery / Alice / Active"),
				rows());
		tapRowAndAnswer(0);
		// The acknowledgement is answered on another thread, so waitFor keeps polling the rows
		// until the first one changes.
		waitFor(() -> rows().get(0).equals("SOS / Alice / Acknowledged"));
		assertEquals(List.of("SOS ack", "Over speed ack", "Low battery"), serverAlerts(host));
	}

	@Test
	public void tappingAnAcknowledgedAlertClearsIt() throws Exception {
		MainTabHostActivity host = logIn();
		list = tab(host, 2, AlertsTabActivity.class).findViewById(R.id.alertTabScreen_List);
		// Row 1 is already acknowledged, so confirming it removes the alert from the list and from
		// the server instead of acknowledging it again.
		tapRowAndAnswer(1);
		waitFor(() -> rows().size() == 2);
		assertEquals(List.of("SOS / Alice / Active", "Low battery / Alice / Active"), rows());
		assertEquals(List.of("SOS", "Low battery"), serverAlerts(host));
	}

	@Test
	public void acknowledgeAllThenClearAllEmptiesTheList() throws Exception {
		MainTabHostActivity host = logIn();
		AlertsTabActivity alerts = tab(host, 2, AlertsTabActivity.class);
		list = alerts.findViewById(R.id.alertTabScreen_List);
		alerts.findViewById(R.id.alertTabScreen_AckAllButton).performClick();
		answerYes();
		// Clear all is pressed only after no row is Active, so it acts on a list of acknowledged
		// alerts only.
		waitFor(() -> !rows().toString().contains("Active"));
		alerts.findViewById(R.id.alertTabScreen_ClearAllButton).performClick();
		answerYes();
		waitFor(() -> rows().isEmpty());
		assertEquals(List.of(), serverAlerts(host));
	}

	@Test
	public void aNewAlertBringsThePopupWhoseButtonsIgnoreAcknowledgeAndShowOnMap() throws Exception {
		MainTabHostActivity host = logIn();
		server.raiseAlert(2, 2, "Left the school zone");
		server.raiseAlert(3, 5, "SOS button pressed");
		server.raiseAlert(3, 1, "Battery at 4%");
		// Interrupting the refresh thread ends its wait at once, so the three raised alerts are
		// fetched without waiting out the period.
		automaticRefreshPeriodPasses();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertNotificationDialog);
		AlertNotificationDialog popup = (AlertNotificationDialog) ShadowDialog.getLatestDialog();
		TextView count = popup.findViewById(R.id.alert_count);
		assertEquals("3 new alert(s)", count.getText().toString());
		assertFalse(shadowOf(popup).isCancelable());

		// Each button moves the popup on to another alert, so the current alert id is read before
		// every click.
		Alert ignored = Model.getInstance().getAlerts().getAlertsById().get(popup.getCurentAlertId());
		popup.findViewById(R.id.button_ignore).performClick();
		assertEquals("2 new alert(s)", count.getText().toString());

		Alert acknowledged = Model.getInstance().getAlerts().getAlertsById().get(popup.getCurentAlertId());
		assertEquals(acknowledged.getName(), ((TextView) popup.findViewById(R.id.current_alert_type)).getText());
		popup.findViewById(R.id.button_acknowledge).performClick();
		waitFor(acknowledged::isAcknowledged);
		// Ignoring only moves on: the count drops from 3 to 2, but the ignored alert stays
		// unacknowledged.
		assertFalse(ignored.isAcknowledged());

		Alert shown = Model.getInstance().getAlerts().getAlertsById().get(popup.getCurentAlertId());
		host.getTabHost().setCurrentTab(3);
		// Show on map is pressed from tab 3 to prove that it switches to tab 0. Afterwards only
		// the shown alert's own locator is active.
		popup.findViewById(R.id.button_show_on_map).performClick();
		waitFor(shown::isAcknowledged);
		assertEquals(0, host.getTabHost().getCurrentTab());
		for (Integer locatorId : Model.getInstance().getLocators().getLocatorsById().keySet()) {
			assertEquals(locatorId.equals(shown.getLocatorId()),
					Model.getInstance().getLocators().getLocatorsById().get(locatorId).isActive());
		}
		assertFalse(popup.isShowing());
		assertTrue(serverAlerts(host).containsAll(List.of(acknowledged.getName() + " ack", shown.getName() + " ack")));
	}
}
