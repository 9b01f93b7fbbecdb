/*
 * Drives the history tab under Robolectric against the demo data reached through the
 * AppTestSupport helpers. Each test logs in, opens the tab and, where needed, picks a new range
 * start or end through the real date and time picker dialogs. It then checks what the model and
 * the map show. The map() and warning() helpers read the drawn markers, polylines and warning text
 * back out of the activity's views. Before each assertion, the main looper is idled or waitFor
 * polls, because the dialogs and redraws are posted rather than run in place.
 */
package com.talrovan.ilo001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Polyline;
import com.talrovan.ilo001.model.Model;
import com.talrovan.ilo001.model.positions.Position;
import com.talrovan.ilo001.ui.activities.HistoryTabActivity;
import com.talrovan.ilo001.ui.warning.HistoryWarning;

import java.util.Calendar;
import java.util.NavigableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HistoryTabTest extends AppTestSupport {

	private HistoryTabActivity history;

	/**
	 * Reads the map out of the tab's MapView on each call, so callers always see the current
	 * markers and polylines.
	 */
	private GoogleMap map() {
		return ((MapView) history.findViewById(R.id.History_MapView)).getMap();
	}

	/**
	 * Scans only the direct children of the root layout and reads the second child of the first
	 * HistoryWarning as its text; returns null while no warning is shown.
	 */
	private String warning() {
		ViewGroup root = (ViewGroup) history.findViewById(R.id.relativeLayout);
		for (int i = 0; i < root.getChildCount(); i++) {
			if (root.getChildAt(i) instanceof HistoryWarning) {
				return ((TextView) ((HistoryWarning) root.getChildAt(i)).getChildAt(1)).getText().toString();
			}
		}
		return null;
	}

	/** Picks a date then a time in the date and time pickers that the button opens. */
	private void pick(int button, Calendar time) {
		history.findViewById(button).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// DatePickerDialog is itself an AlertDialog, so it is excluded by name; only the From
		// button opens the date picker directly.
		if (dialog instanceof AlertDialog && !(dialog instanceof DatePickerDialog)) {
			// The To button first asks for the current time or a specified one.
			((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			// The next dialog is posted, so the looper must run before the latest dialog is the
			// date picker.
			shadowOf(Looper.getMainLooper()).idle();
			dialog = ShadowDialog.getLatestDialog();
		}
		DatePickerDialog date = (DatePickerDialog) dialog;
		// Calendar months and the picker's months both start at 0, so the fields pass through
		// unchanged.
		date.updateDate(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH));
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Each confirm posts the next step, so the looper is idled after the date and after the
		// time before anything reads the result.
		shadowOf(Looper.getMainLooper()).idle();
		TimePickerDialog clock = (TimePickerDialog) ShadowDialog.getLatestDialog();
		clock.updateTime(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
		clock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A negative count moves the time forward, as in hoursAgo(-24) for this time tomorrow.
	 */
	private static Calendar hoursAgo(int hours) {
		Calendar time = Calendar.getInstance();
		time.add(Calendar.HOUR_OF_DAY, -hours);
		return time;
	}

	@Test
	public void theLastHourIsDrawnWithAPathBetweenEachTwoPositions() throws Exception {
		history = tab(logIn(), 1, HistoryTabActivity.class);
		int positions = 0;
		for (NavigableMap<Calendar, Position> locatorPositions : Model.getInstance().getPositionHistory()
				.getPositionsByLocatorId().values()) {
			positions += locatorPositions.size();
			for (Position position : locatorPositions.values()) {
				// Every loaded position must lie strictly after the range start.
				assertTrue(position.getTime().after(Model.getInstance().getPositionHistory().getFromDate()));
			}
		}
		// Alice every 10 minutes, Bruno every 15, Chloe every 20.
		assertEquals(6 + 4 + 3, positions);
		// One marker per position, 6 + 4 + 3 = 13.
		waitFor(() -> map().getMarkers().size() == 13);
		// Each locator's n positions are joined by n - 1 segments: 5 + 3 + 2 = 10, that is, 13
		// positions minus 3 locators.
		assertEquals(13 - 3, map().getPolylines().size());
		int alicePaths = 0;
		for (Polyline line : map().getPolylines()) {
			// Paths are attributed to Alice by locator 1's colour, so her 6 positions should give
			// 5 segments.
			alicePaths += line.getColor() == Model.getInstance().getLocators().getLocatorsById().get(1).getColor() ? 1 : 0;
		}
		assertEquals(5, alicePaths);
	}

	@Test
	public void aFromADayBackDrawsTheNewRangeAndWarnsOfTooManyPositions() throws Exception {
		history = tab(logIn(), 1, HistoryTabActivity.class);
		pick(R.id.HistoryTabScreen_FromTimeButton, hoursAgo(24));
		// Alice has 72 positions in the range, of which the newest 50 come back.
		waitFor(() -> map().getMarkers().size() == 50 + 40 + 30);
		assertEquals(50, Model.getInstance().getPositionHistory().getPositionsByLocatorId().get(1).size());
		// String.valueOf turns a missing warning into "null", so the poll keeps waiting instead of
		// failing on a null.
		waitFor(() -> String.valueOf(warning()).startsWith("Too many positions"));
	}

	@Test
	public void aFromAfterTheToShowsTheErrorAndKeepsTheRange() throws Exception {
		history = tab(logIn(), 1, HistoryTabActivity.class);
		// An accepted pick first: later picks must still not reach the model before the check.
		pick(R.id.HistoryTabScreen_FromTimeButton, hoursAgo(2));
		// Cloned, so the later comparison holds even if the model changes this same Calendar in
		// place.
		Calendar from = (Calendar) Model.getInstance().getPositionHistory().getFromDate().clone();
		Calendar tomorrow = hoursAgo(-24);
		pick(R.id.HistoryTabScreen_FromTimeButton, tomorrow);
		// The rejected pick leaves an error alert as the latest dialog instead of a loading one.
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(error.isShowing());
		assertEquals("The start of the range must be before its end.",
				((TextView) error.findViewById(android.R.id.message)).getText().toString());
		assertEquals(from, Model.getInstance().getPositionHistory().getFromDate());
	}

	@Test
	public void currentTimeAfterASpecifiedToLetsALaterFromThrough() throws Exception {
		history = tab(logIn(), 1, HistoryTabActivity.class);
		pick(R.id.HistoryTabScreen_FromTimeButton, hoursAgo(72));
		// The range is now 72 to 48 hours ago, so a From 25 hours ago would fall after the To.
		pick(R.id.HistoryTabScreen_ToTimeButton, hoursAgo(48));
		history.findViewById(R.id.HistoryTabScreen_ToTimeButton).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// An hour other than the last From's, which the reused time picker already shows.
		Calendar yesterday = hoursAgo(25);
		pick(R.id.HistoryTabScreen_FromTimeButton, yesterday);
		// A progress dialog as the latest dialog shows the pick was accepted and a load started,
		// not the range error.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		Calendar from = Model.getInstance().getPositionHistory().getFromDate();
		// Only day, hour and minute are compared, because seconds come from the clock, not from
		// the pickers.
		assertEquals(yesterday.get(Calendar.DAY_OF_YEAR), from.get(Calendar.DAY_OF_YEAR));
		assertEquals(yesterday.get(Calendar.HOUR_OF_DAY), from.get(Calendar.HOUR_OF_DAY));
		assertEquals(yesterday.get(Calendar.MINUTE), from.get(Calendar.MINUTE));
	}

	@Test
	public void aRangeWithNoPositionShowsTheNoPositionWarning() throws Exception {
		history = tab(logIn(), 1, HistoryTabActivity.class);
		// The first draw must finish first, so the later empty check cannot pass before anything
		// was drawn.
		waitFor(() -> map().getMarkers().size() == 13);
		pick(R.id.HistoryTabScreen_FromTimeButton, hoursAgo(72));
		pick(R.id.HistoryTabScreen_ToTimeButton, hoursAgo(48));
		// The range from 72 to 48 hours ago holds no demo positions, so every marker is removed.
		waitFor(() -> map().getMarkers().isEmpty());
		waitFor(() -> "No position in this time range".equals(warning()));
	}
}
