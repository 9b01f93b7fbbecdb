/*
 * Robolectric tests of a beacon's schedule list and of the screen that adds, edits and deletes one
 * schedule. Before each test the app logs in and opens the schedules of the beacon named Home
 * through its setup screen. Robolectric only records the activities that are started, so each
 * screen is built by hand from the intent the previous screen started. After a save or a delete,
 * afterReturning waits for the app's operations and reopens the list so that it shows the server's
 * schedules.
 */
package com.talrovan.ilo001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import com.talrovan.ilo001.ui.activities.BeaconAddSchedulesActivity;
import com.talrovan.ilo001.ui.activities.BeaconSchedulesActivity;
import com.talrovan.ilo001.ui.activities.BeaconSetupActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import eu.erikw.PullToRefreshListView;

@RunWith(RobolectricTestRunner.class)
public class BeaconSchedulesTest extends AppTestSupport {

	private ActivityController<BeaconSchedulesActivity> schedulesScreen;
	private PullToRefreshListView list;

	/** Opens the schedules of the known perimeter beacon "Home" from its setup screen. */
	@Before
	public void openHomeSchedules() throws Exception {
		logIn();
		// The extras describe the known beacon with id 1 for which the setup screen is opened.
		Intent home = new Intent().putExtra("id", 1).putExtra("name", "Home").putExtra("battery", 80)
				.putExtra("mac", "00:1A:7D:DA:71:01").putExtra("perimeter mode", true).putExtra("perimeter alert", true)
				.putExtra("communication range", "Short").putExtra("connectable", false).putExtra("known", true)
				.putExtra("latitude", "45.5017").putExtra("longitude", "-73.5673");
		BeaconSetupActivity setup = Robolectric.buildActivity(BeaconSetupActivity.class, home).setup().get();
		setup.findViewById(R.id.btn_schedules).performClick();
		schedulesScreen = Robolectric.buildActivity(BeaconSchedulesActivity.class,
				shadowOf(setup).getNextStartedActivity()).setup();
		list = schedulesScreen.get().findViewById(R.id.SchedulesListView);
	}

	/** The list's schedule names once the screen has loaded them (it asks 2 s after opening). */
	private List<String> listed() throws InterruptedException {
		// The list counts as loaded once an adapter is set and the latest dialog is no longer
		// showing. Each item is a map whose "schedule" entry is the schedule's name.
		waitFor(() -> list.getAdapter() != null && !ShadowDialog.getLatestDialog().isShowing());
		List<String> names = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(((Map<?, ?>) adapter.getItem(i)).get("schedule").toString());
		}
		return names;
	}

	private BeaconAddSchedulesActivity open(String name) throws InterruptedException {
		int position = listed().indexOf(name);
		// The position also serves as the item id passed to the click.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		return Robolectric.buildActivity(BeaconAddSchedulesActivity.class,
				shadowOf(schedulesScreen.get()).getNextStartedActivity()).setup().get();
	}

	/** Back on the list after the schedule screen has finished and its post is answered. */
	private List<String> afterReturning(BeaconAddSchedulesActivity edit) throws InterruptedException {
		assertTrue(edit.isFinishing());
		waitForOperations();
		// Clearing the adapter makes listed wait for the adapter the reload sets, not the old one.
		// Pausing and resuming the screen makes it load the schedules again.
		list.setAdapter(null);
		schedulesScreen.pause().resume();
		return listed();
	}

	@Test
	public void theBeaconsSchedulesAreListedAndAPullReloadsThem() throws Exception {
		assertEquals(List.of("Nights", "Weekend"), listed());
		long now = SystemClock.uptimeMillis();
		list.setAdapter(null);
		// A drag from y 10 down to y 300 pulls the list by 290 pixels, which starts a refresh. The
		// adapter was cleared first, so listed waits for the reloaded one.
		list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 10, 0));
		list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 50, 300, 0));
		assertTrue(list.isRefreshing());
		assertEquals(List.of("Nights", "Weekend"), listed());
		waitFor(() -> !list.isRefreshing());
	}

	@Test
	public void aScheduleAddedOnTheAddNewTabIsListed() throws Exception {
		listed();
		schedulesScreen.get().<android.widget.TabHost>findViewById(R.id.BeaconSchedules_TabHost).setCurrentTab(1);
		Intent intent = shadowOf(schedulesScreen.get()).getNextStartedActivity();
		// Opening the Add New tab starts the schedule screen with ScheduleId 0, the id that marks
		// a new schedule.
		assertEquals(0, intent.getIntExtra("ScheduleId", -1));
		BeaconAddSchedulesActivity add = Robolectric.buildActivity(BeaconAddSchedulesActivity.class, intent).setup().get();
		add.findViewById(R.id.btn_save_schedule).performClick();
		// Saving with an empty name is refused, and the screen stays open.
		assertFalse(add.isFinishing());

		// The edit button toggles whether the name box accepts input.
		add.findViewById(R.id.btn_edit_schedule_name).performClick();
		((EditText) add.findViewById(R.id.scheduleNameTextBox)).setText("School");
		// Weekday sets the day pickers to 0 and 4, which the reopened schedule must show again.
		add.findViewById(R.id.radioWeekday).performClick();
		((TimePicker) add.findViewById(R.id.timePickerStart)).setHour(8);
		((TimePicker) add.findViewById(R.id.timePickerStart)).setMinute(0);
		((TimePicker) add.findViewById(R.id.timePickerEnd)).setHour(15);
		((TimePicker) add.findViewById(R.id.timePickerEnd)).setMinute(30);
		add.findViewById(R.id.btn_save_schedule).performClick();
		assertEquals(List.of("Nights", "Weekend", "School"), afterReturning(add));

		BeaconAddSchedulesActivity school = open("School");
		TimePicker start = school.findViewById(R.id.timePickerStart);
		TimePicker end = school.findViewById(R.id.timePickerEnd);
		// The times come back through their "HH:mm" form, so 8:00 and 15:30 prove that both hours
		// and minutes survive the save.
		assertEquals(List.of(8, 0, 15, 30), List.of(start.getHour(), start.getMinute(), end.getHour(), end.getMinute()));
		assertEquals(0, ((NumberPicker) school.findViewById(R.id.dayPickerStart)).getValue());
		assertEquals(4, ((NumberPicker) school.findViewById(R.id.dayPickerEnd)).getValue());
	}

	@Test
	public void anEditedScheduleKeepsItsNewEndTime() throws Exception {
		BeaconAddSchedulesActivity nights = open("Nights");
		// It opens with its own values.
		assertEquals(22, ((TimePicker) nights.findViewById(R.id.timePickerStart)).getHour());
		// Nights opens with its saved start hour of 22 and its end day index of 1, taken from the
		// extras the list passes.
		assertEquals(1, ((NumberPicker) nights.findViewById(R.id.dayPickerEnd)).getValue());
		((TimePicker) nights.findViewById(R.id.timePickerEnd)).setHour(6);
		((TimePicker) nights.findViewById(R.id.timePickerEnd)).setMinute(45);
		nights.findViewById(R.id.btn_save_schedule).performClick();
		// The edit keeps the same name, so the list is unchanged; only the reopened schedule shows
		// the new end time of 6:45.
		assertEquals(List.of("Nights", "Weekend"), afterReturning(nights));
		assertEquals(6, ((TimePicker) open("Nights").findViewById(R.id.timePickerEnd)).getHour());
		assertEquals(45, ((TimePicker) open("Nights").findViewById(R.id.timePickerEnd)).getMinute());
	}

	@Test
	public void aDeletedScheduleLeavesTheListAfterItsConfirmation() throws Exception {
		BeaconAddSchedulesActivity weekend = open("Weekend");
		// Delete asks for confirmation first; only the dialog's positive button removes the
		// schedule.
		weekend.findViewById(R.id.btn_delete_schedule).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("Nights"), afterReturning(weekend));
	}
}
