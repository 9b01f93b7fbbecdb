package com.talrovan.ilo001.ui.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TimePicker;
import android.widget.Toast;

import com.quadario.model.beacons.BeaconSchedule;
import com.talrovan.ilo001.R;
import com.talrovan.ilo001.model.Model;
import com.talrovan.ilo001.utils.BrioTimeUtils;

/**
 * Adds, edits or deletes one schedule of a beacon. A schedule id of 0 means a new schedule. Days
 * are stored as the day names shown in the day pickers, and times as "HH:mm".
 */
@SuppressLint("NewApi")
public class BeaconAddSchedulesActivity extends Activity
{
	int scheduleId;
	int beaconId;
	String[] days;

	EditText scheduleNameTextBox;
	Button btnEditName;
	RadioGroup schedulesRadioGroup;
	NumberPicker dayPickerStart;
	TimePicker timePickerStart;
	NumberPicker dayPickerEnd;
	TimePicker timePickerEnd;
	Button btnSaveSchedule;
	Button btnDeleteSchedule;
	AlertDialog deleteDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Remove title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.beaconaddschedulesscreen);

		days = new String[] { getString(R.string.Monday), getString(R.string.Tuesday), getString(R.string.Wednesday),
				getString(R.string.Thursday), getString(R.string.Friday), getString(R.string.Saturday),
				getString(R.string.Sunday) };

		// Get the incoming schedule data
		Bundle extras = getIntent().getExtras();
		scheduleId = extras.getInt("ScheduleId");
		beaconId = extras.getInt("BeaconId");

		scheduleNameTextBox = (EditText) findViewById(R.id.scheduleNameTextBox);
		scheduleNameTextBox.setText(extras.getString("ScheduleName"));

		//Editing a schedule name
		btnEditName = (Button) findViewById(R.id.btn_edit_schedule_name);
		btnEditName.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				editScheduleName();
			}
		});

		//Day and time pickers, showing the schedule's values when it exists
		dayPickerStart = createDayPicker(R.id.dayPickerStart, extras.getString("StartDay"));
		dayPickerEnd = createDayPicker(R.id.dayPickerEnd, extras.getString("EndDay"));
		timePickerStart = createTimePicker(R.id.timePickerStart, extras.getString("StartTime"));
		timePickerEnd = createTimePicker(R.id.timePickerEnd, extras.getString("EndTime"));

		//Weekday, Weekend and Daily set the start and end days
		schedulesRadioGroup = (RadioGroup) findViewById(R.id.schedulesRadioGroup);
		schedulesRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				if (checkedId == R.id.radioWeekday)
				{
					dayPickerStart.setValue(0);
					dayPickerEnd.setValue(4);
				}
				else if (checkedId == R.id.radioWeekend)
				{
					dayPickerStart.setValue(5);
					dayPickerEnd.setValue(6);
				}
				else if (checkedId == R.id.radioDaily)
				{
					dayPickerStart.setValue(0);
					dayPickerEnd.setValue(6);
				}
			}
		});

		//Save the schedule, as a new one when it has no id yet
		btnSaveSchedule = (Button) findViewById(R.id.btn_save_schedule);
		btnSaveSchedule.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				saveSchedule();
			}
		});

		//Delete the schedule; only a saved schedule can be deleted
		btnDeleteSchedule = (Button) findViewById(R.id.btn_delete_schedule);
		btnDeleteSchedule.setVisibility(scheduleId == 0 ? View.INVISIBLE : View.VISIBLE);
		btnDeleteSchedule.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				deleteSchedule();
			}
		});
	}

	private NumberPicker createDayPicker(int id, String day)
	{
		NumberPicker picker = (NumberPicker) findViewById(id);
		picker.setMinValue(0);
		picker.setMaxValue(days.length - 1);
		picker.setDisplayedValues(days);

		for (int i = 0; i < days.length; i++)
		{
			if (days[i].equals(day))
			{
				picker.setValue(i);
			}
		}
		return picker;
	}

	private TimePicker createTimePicker(int id, String time)
	{
		TimePicker picker = (TimePicker) findViewById(id);
		picker.setIs24HourView(true);

		//Times are read back in the "HH:mm" form they are saved in
		if (time != null && time.matches("\\d{1,2}:\\d{2}"))
		{
			String[] parts = time.split(":");
			picker.setHour(Integer.parseInt(parts[0]));
			picker.setMinute(Integer.parseInt(parts[1]));
		}
		return picker;
	}

	public void editScheduleName()
	{
		//If the name is being edited, clicking the button again locks the text box
		if (scheduleNameTextBox.isEnabled())
		{
			scheduleNameTextBox.setEnabled(false);
			btnEditName.setText(R.string.StandardButton_Edit);
		}
		else
		{
			scheduleNameTextBox.setEnabled(true);
			btnEditName.setText(R.string.StandardButton_Done);
		}
	}

	private BeaconSchedule getSchedule()
	{
		return new BeaconSchedule(beaconId, scheduleId, scheduleNameTextBox.getText().toString(),
				days[dayPickerStart.getValue()],
				BrioTimeUtils.toTimeString(timePickerStart.getHour(), timePickerStart.getMinute()),
				days[dayPickerEnd.getValue()],
				BrioTimeUtils.toTimeString(timePickerEnd.getHour(), timePickerEnd.getMinute()));
	}

	public void saveSchedule()
	{
		//A schedule needs a name
		if (scheduleNameTextBox.getText().toString().trim().isEmpty())
		{
			Toast.makeText(this, getResources().getString(R.string.BeaconSchedules_CannotSave), Toast.LENGTH_SHORT).show();
			return;
		}

		Model.getInstance().getBeaconSchedules().saveBeaconSchedule(getBaseContext(), getSchedule());
		finish();
	}

	public void deleteSchedule()
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.BeaconSchedules_ConfirmDeleteTitle);
		alertDialogBuilder.setMessage(R.string.BeaconSchedules_ConfirmDeleteMessage).setCancelable(true)
			.setPositiveButton(R.string.StandardButton_Delete, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					Model.getInstance().getBeaconSchedules().deleteBeaconSchedule(getBaseContext(), getSchedule());
					finish();
				}
			}).setNegativeButton(R.string.StandardButton_Cancel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
				}
			});

		// create alert dialog
		deleteDialog = alertDialogBuilder.create();

		// show it
		deleteDialog.show();
	}
}
