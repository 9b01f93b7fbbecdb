/*
 * Shows one beacon's schedules, passed in as intent extras, in a pull-to-refresh list, and opens
 * the add-schedule screen to create a new schedule or edit a tapped one. Each resume or pull
 * starts a load: a progress dialog appears, a timer thread asks the shared model for the beacon's
 * schedules after 2000 ms, and the UI thread then rebuilds the list from the model's schedule list
 * and dismisses the dialog. onPause cancels that timer and dismisses the dialog.
 */
package com.talrovan.ilo001.ui.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import com.talrovan.ilo001.R;
import com.talrovan.ilo001.model.Model;
import com.quadario.model.beacons.Beacon;
import com.quadario.model.beacons.BeaconSchedule;

import eu.erikw.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class BeaconSchedulesActivity extends Activity
{
	PullToRefreshListView		schedulesListView;
	ArrayList<BeaconSchedule>	schedules;
	/**
	 * Built from the launching intent's extras and left null without them; the loader and
	 * openAddSchedulesActivity both read it, so this screen needs those extras.
	 */
	Beacon						selectedBeacon;
	EditText					scheduleNameTextBox;
	Button						btnEditName;

	TabHost						tabs;
	NumberPicker				dayPicker;
	ProgressDialog				dialog;
	Timer						scheduleTimer;

	/**
	 * Rows for the SimpleAdapter, one map per schedule whose "schedule" key holds its name;
	 * replaced by a new empty list at each load.
	 */
	List<Map<String, String>>	schedulesList;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.beaconschedulesscreen);

		Bundle bundle = this.getIntent().getExtras();

		if (bundle != null)
		{
			selectedBeacon = new Beacon(bundle.getInt("id"), bundle.getString("name"), bundle.getInt("battery"),
					bundle.getString("mac"), bundle.getBoolean("perimeter mode"), bundle.getBoolean("perimeter alert"),
					bundle.getString("communication range"), bundle.getBoolean("connectable"), bundle.getBoolean("known"),
					bundle.getString("latitude"), bundle.getString("longitude"), "");
		}

		tabs = (TabHost) findViewById(R.id.BeaconSchedules_TabHost);
		tabs.setup();

		TabHost.TabSpec spec = tabs.newTabSpec(this.getResources().getString(R.string.BeaconSchedules_Schedules));
		spec.setContent(R.id.BeaconSchedules_SchedulesListTab);
		spec.setIndicator(this.getResources().getString(R.string.BeaconSchedules_Schedules));
		tabs.addTab(spec);

		spec = tabs.newTabSpec(this.getResources().getString(R.string.BeaconSchedules_AddNew));
		spec.setContent(R.id.BeaconSchedules_AddScheduleTab);
		spec.setIndicator(this.getResources().getString(R.string.BeaconSchedules_AddNew));
		tabs.addTab(spec);
		tabs.setCurrentTab(0);

		tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener()
		{
			@Override
			public void onTabChanged(String tabId)
			{
				// The second tab acts only as a button: selecting it opens the add screen with an
				// empty name, meaning a new schedule, then switches straight back so the list tab
				// is current on return.
				if (tabs.getCurrentTab() == 1)
				{
					openAddSchedulesActivity("");
					tabs.setCurrentTab(0);
				}
			}
		});
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The pending load and its dialog end with the screen; onResume starts a new load.
		scheduleTimer.cancel();
		dialog.dismiss();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		this.createSchedulesListView();
	}

	public void createSchedulesListView()
	{
		schedulesList = new ArrayList<Map<String, String>>();
		// Each load gets a new list, progress dialog and timer, which onPause reaches through
		// these same fields.
		dialog = ProgressDialog.show(this, "", getResources().getString(R.string.BeaconSchedules_ProgressDialog), false);

		scheduleTimer = new Timer();
		// After 2000 ms the timer's thread fetches the schedules and waits for the reply, then the
		// list is built from them.
		scheduleTimer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				// Get the schedules associated with the beacon.
				Model.getInstance().getBeaconSchedules().getBeaconScheduleByBeaconId(getBaseContext(), selectedBeacon);
				// Run code here so that UI is updated. Required since timer
				// executes on a separate thread.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// Order matters: initList assigns schedulesListView, so onRefreshComplete
						// must follow it; on the first load the field is unset before this call.
						initList();
						dialog.dismiss();
						schedulesListView.onRefreshComplete();
					}
				});
			}
		}, 2000);
	}

	private void initList()
	{
		// fill list schedules
		schedules = Model.getInstance().getBeaconSchedules().getSchedules();

		// Reads the model's current schedule list, filled by the fetch in createSchedulesListView,
		// and adds one row map per schedule in list order.
		for (BeaconSchedule s : schedules)
		{
			Log.v("Name & count", s.getScheduleName() + String.format(" %d", schedules.size()));
			schedulesList.add(createschedule("schedule", s.getScheduleName()));

		}

		// Maps the "schedule" key of each row to the single text view of the platform's one-line
		// list item.
		SimpleAdapter simpleAdapter = new SimpleAdapter(this, schedulesList, android.R.layout.simple_list_item_1,
				new String[] { "schedule" }, new int[] { android.R.id.text1 });

		schedulesListView = (PullToRefreshListView) findViewById(R.id.SchedulesListView);
		schedulesListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				createSchedulesListView();
			}
		});

		schedulesListView.setAdapter(simpleAdapter);
		schedulesListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parentAdapter, View view, int position, long id)
			{
				// The root of simple_list_item_1 is a TextView, so the row's text, the schedule
				// name, identifies the tapped schedule.
				TextView clickedView = (TextView) view;
				openAddSchedulesActivity(clickedView.getText().toString());
			}
		});
	}

	private HashMap<String, String> createschedule(String key, String name)
	{
		HashMap<String, String> schedule = new HashMap<String, String>();
		schedule.put(key, name);
		return schedule;
	}

	public void openAddSchedulesActivity(String scheduleName)
	{
		Intent intent = new Intent(this.getBaseContext(), BeaconAddSchedulesActivity.class);
		int scheduleId = 0;
		int beaconId = selectedBeacon.getBeaconId();
		String startDay = "", startTime = "", endDay = "", endTime = "";

		// An empty name skips the lookup and sends schedule id 0 with empty day and time fields.
		// Otherwise every schedule is checked without stopping, so if two share a name the later
		// one's values win; with no match the defaults go out with the given name.
		if (scheduleName.length() != 0)
		{
			for (BeaconSchedule s : schedules)
			{
				if (scheduleName.equals(s.getScheduleName()))
				{
					scheduleId = s.getScheduleId();
					startDay = s.getStartDay();
					startTime = s.getStartTime();
					endDay = s.getEndDay();
					endTime = s.getEndTime();
				}
			}
		}

		intent.putExtra("ScheduleId", scheduleId);
		intent.putExtra("BeaconId", beaconId);
		intent.putExtra("ScheduleName", scheduleName);
		intent.putExtra("StartDay", startDay);
		intent.putExtra("StartTime", startTime);
		intent.putExtra("EndDay", endDay);
		intent.putExtra("EndTime", endTime);

		startActivity(intent);
	}
}
