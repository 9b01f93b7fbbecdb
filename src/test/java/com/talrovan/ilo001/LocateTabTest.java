/*
 * Drives the locate tab under Robolectric: current-position markers, the startup find-all with its
 * progress countdown, the locator dialog and a single find-me. Helpers read marker titles sorted,
 * look up locators in the model and open the legend's locator dialog to return one locator's row.
 * Find-all and find-me results arrive through posted work and real-time timeouts. Tests therefore
 * mix advancing the looper clock, real sleeps and waitFor polling before they read state. One test
 * also checks that a destroyed tab unregisters the observers it added on the model.
 */
package com.talrovan.ilo001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.talrovan.ilo001.model.Model;
import com.talrovan.ilo001.model.locators.Locator;
import com.talrovan.ilo001.model.locators.Locators;
import com.talrovan.ilo001.model.positions.Position;
import com.talrovan.ilo001.ui.activities.LocateTabActivity;
import com.talrovan.ilo001.ui.dialog.LocatorDialogItem;
import com.talrovan.ilo001.ui.warning.HistoryWarning;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LocateTabTest extends AppTestSupport {

	private LocateTabActivity locate;

	/**
	 * Sorting with a null comparator uses natural String order, so tests can compare against fixed
	 * lists whatever order the map keeps its markers in.
	 */
	private List<String> markerTitles() {
		List<String> titles = new ArrayList<String>();
		for (Marker marker : ((MapView) locate.findViewById(R.id.Locate_MapView)).getMap().getMarkers()) {
			titles.add(marker.getTitle());
		}
		titles.sort(null);
		return titles;
	}

	private Locator locator(int id) {
		return Model.getInstance().getLocators().getLocatorsById().get(id);
	}

	/** Lets find-me polls (every 10 s, for 30 s at most) run until the find-all ends. */
	private void finishFindAll() throws InterruptedException {
		// The find-me timeout is measured in real time.
		Locators locators = Model.getInstance().getLocators();
		// Each round advances the simulated clock by one 10 s poll, sleeps 1 s of real time for
		// the timeout, then runs what that woke; 40 rounds bound the loop to about 40 s of real
		// sleep.
		for (int i = 0; i < 40 && locators.isFindAllInProgress(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			Thread.sleep(1000);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// After the loop, waitFor still has to see the end, since the last round may leave it
		// pending.
		waitFor(() -> !locators.isFindAllInProgress());
	}

	/**
	 * Opens the locator dialog from the legend's first child and returns the LocatorDialogItem
	 * holding a view whose text matches the locator's name; tests use its children by index.
	 */
	private LocatorDialogItem openLocatorDialogRow(int locatorId) {
		ViewGroup root = (ViewGroup) locate.findViewById(R.id.relativeLayout);
		((ViewGroup) root.findViewWithTag("Legend")).getChildAt(0).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ArrayList<View> rows = new ArrayList<View>();
		// Text search matches by containment and ignores case, so the parent check keeps only
		// rows, not other views showing the name.
		dialog.getWindow().getDecorView().findViewsWithText(rows, locator(locatorId).getName(),
				View.FIND_VIEWS_WITH_TEXT);
		for (View row : rows) {
			if (row.getParent() instanceof LocatorDialogItem) {
				return (LocatorDialogItem) row.getParent();
			}
		}
		// Thrown as an AssertionError so a missing row fails the test rather than erroring it.
		throw new AssertionError("no row for locator " + locatorId);
	}

	@Test
	public void openingShowsAMarkerPerLocatorAtItsCurrentPosition() throws Exception {
		locate = tab(logIn(), 0, LocateTabActivity.class);
		assertEquals(List.of("Alice / Home", "Bruno", "Chloe"), markerTitles());
		// Index 1 is taken as Bruno's marker and compared with locator 2's current position.
		Marker bruno = ((MapView) locate.findViewById(R.id.Locate_MapView)).getMap().getMarkers().get(1);
		assertEquals(Model.getInstance().getCurrentPositions().getCurrentPositionByLocatorId().get(2).getPoint(),
				bruno.getPosition());
	}

	@Test
	public void findAllCountsDownAndWarnsOfTheLocatorThatDidNotAnswer() throws Exception {
		locate = tab(logIn(), 0, LocateTabActivity.class);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertEquals("Waiting for 3 locator(s) to answer…", shadowOf(progress).getMessage().toString());

		// One simulated poll period lets two of the three locators answer, leaving one waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		waitFor(() -> Model.getInstance().getLocators().getFindAllWaitingLocatorCount() == 1);
		waitFor(() -> shadowOf(progress).getMessage().toString().equals("Waiting for 1 locator(s) to answer…"));

		finishFindAll();
		waitFor(() -> !progress.isShowing());
		assertTrue(locator(1).getFindMe().isUpToDate());
		assertTrue(locator(2).getFindMe().isUpToDate());
		assertFalse(locator(3).getFindMe().isUpToDate());
		// Markers are redrawn once the find-all ends, so their icons are read only after all three
		// are back.
		waitFor(() -> markerTitles().size() == 3);
		// The answered locators show the locate icon, the other one its normal icon.
		Map<String, Integer> icons = new HashMap<String, Integer>();
		for (Marker marker : ((MapView) locate.findViewById(R.id.Locate_MapView)).getMap().getMarkers()) {
			icons.put(marker.getTitle(), marker.getIcon().getResourceId());
		}
		// The two locators that answered get their locate variants; Chloe, who did not, keeps her
		// plain icon.
		assertEquals(Map.of("Alice", R.drawable.ilocmanbrownlocate, "Bruno", R.drawable.ilocmanbluelocate,
				"Chloe", R.drawable.ilocmanpurple), icons);
		HistoryWarning warning = null;
		ViewGroup root = (ViewGroup) locate.findViewById(R.id.relativeLayout);
		for (int i = 0; i < root.getChildCount(); i++) {
			// Keeps the last HistoryWarning among the root's children; if none exists the next
			// line throws and the test fails.
			warning = root.getChildAt(i) instanceof HistoryWarning ? (HistoryWarning) root.getChildAt(i) : warning;
		}
		assertTrue(((TextView) warning.getChildAt(1)).getText().toString().startsWith("1 locator(s) not responding"));
	}

	@Test
	public void theLocatorDialogShowsAndHidesLocatorsButKeepsTheLastOne() throws Exception {
		locate = tab(logIn(), 0, LocateTabActivity.class);
		// The row's first child is its visibility checkbox; clicking Bruno's hides his marker.
		openLocatorDialogRow(2).getChildAt(0).performClick();
		waitFor(() -> markerTitles().equals(List.of("Alice / Home", "Chloe")));
		// This reference is kept and clicked again later, so it must still act on the model after
		// the dialog is reopened.
		CheckBox chloe = (CheckBox) openLocatorDialogRow(3).getChildAt(0);
		chloe.performClick();
		waitFor(() -> markerTitles().equals(List.of("Alice / Home")));
		// With Alice the only locator shown, her checkbox is disabled so the last visible one
		// cannot be hidden.
		assertFalse(openLocatorDialogRow(1).getChildAt(0).isEnabled());
		chloe.performClick();
		waitFor(() -> markerTitles().equals(List.of("Alice / Home", "Chloe")));
		assertTrue(openLocatorDialogRow(1).getChildAt(0).isEnabled());
	}

	@Test
	public void aClosedLocateTabIsNoLongerNotified() throws Exception {
		logIn();
		// Baseline counts are taken after login but before the tab exists, so only the tab's own
		// registrations are measured.
		int watchingPositions = Model.getInstance().getCurrentPositions().countObservers();
		int watchingBruno = locator(2).countObservers();
		ActivityController<LocateTabActivity> screen = Robolectric.buildActivity(LocateTabActivity.class).setup();
		assertTrue(locator(2).countObservers() > watchingBruno);
		screen.pause().stop().destroy();
		assertEquals(watchingPositions, Model.getInstance().getCurrentPositions().countObservers());
		assertEquals(watchingBruno, locator(2).countObservers());
	}

	@Test
	public void theLegendKeepsOnePlaceholderWhileNoLocatorIsActive() throws Exception {
		locate = tab(logIn(), 0, LocateTabActivity.class);
		// Resetting twice checks that a second reset does not add a second placeholder to the
		// legend.
		Model.getInstance().resetAll();
		Model.getInstance().resetAll();
		ViewGroup legend = ((ViewGroup) locate.findViewById(R.id.relativeLayout)).findViewWithTag("Legend");
		assertEquals(1, legend.getChildCount());
	}

	@Test
	public void findMeAsksOneLocatorAndItsNewPositionReplacesItsMarker() throws Exception {
		locate = tab(logIn(), 0, LocateTabActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// The find-all must be down to one waiting locator before the find-me starts.
		waitFor(() -> Model.getInstance().getLocators().getFindAllWaitingLocatorCount() == 1);
		// Stopping the refresh keeps Bruno's position at the recorded latitude until the find-me
		// has finished.
		Model.getInstance().stopAutomaticRefresh();
		double latitude = Model.getInstance().getCurrentPositions().getCurrentPositionByLocatorId().get(2)
				.getPoint().latitude;

		// The row's fourth child is its find-me control.
		View findMe = openLocatorDialogRow(2).getChildAt(3);
		findMe.performClick();
		assertTrue(locator(2).getFindMe().isInProgress());
		waitFor(() -> true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		waitFor(() -> !locator(2).getFindMe().isInProgress());
		assertTrue(locator(2).getFindMe().isUpToDate());

		// The next automatic refresh brings the new position.
		Model.getInstance().startAutomaticRefresh(locate, true);
		// The map is fetched once and read again in waitFor, so the test expects the model to
		// update this same map.
		Map<Integer, Position> positions = Model.getInstance().getCurrentPositions().getCurrentPositionByLocatorId();
		waitFor(() -> positions.get(2).getPoint().latitude > latitude);
		// One marker for Bruno, at the new position.
		waitFor(() -> markerTitles().equals(List.of("Alice", "Bruno", "Chloe")));
		for (Marker marker : ((MapView) locate.findViewById(R.id.Locate_MapView)).getMap().getMarkers()) {
			if (marker.getTitle().equals("Bruno")) {
				assertEquals(positions.get(2).getPoint(), marker.getPosition());
			}
		}
	}
}
