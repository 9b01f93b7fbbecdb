/*
 * Lists alerts through an AlertAdapter and lets the user acknowledge or clear them one at a time
 * or all together, each action behind a confirmation dialog. Tapping a row records the alert and
 * its position, then opens the acknowledge dialog if the alert is unacknowledged or the clear
 * dialog if it already is. Dialogs go through the activity's managed showDialog, onCreateDialog
 * and onPrepareDialog calls, and a positive button hands the stored position, or the whole list,
 * to the adapter.
 */
package com.talrovan.ilo001.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.talrovan.ilo001.R;
import com.talrovan.ilo001.model.alerts.Alert;
import com.talrovan.ilo001.ui.adapter.AlertAdapter;

public class AlertsTabActivity extends Activity
{

	// /////////////////////////////////////////////////////
	// Constants
	// /////////////////////////////////////////////////////
	static final int ACKNOWLEDGE_DIALOG_ID = 0;
	static final int CLEAR_DIALOG_ID = 1;
	static final int ACKNOWLEDGE_ALL_DIALOG_ID = 2;
	static final int CLEAR_ALL_DIALOG_ID = 3;

	// /////////////////////////////////////////////////////
	// Variables
	// /////////////////////////////////////////////////////
	private ListView mListView;
	private AlertAdapter mAlertAdapter;
	private Button mBtnAckAll;
	private Button mBtnClrAll;

	/**
	 * Both are set by the row click just before a single-alert dialog is shown; the dialog
	 * builders read the name and the button actions pass the position, so both must be set before
	 * either single dialog appears.
	 */
	private Alert mSelectedAlarm;
	private int mSelectedAlarmPosition;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.alertstabscreen);

		// Retrieve the list view from the layout
		mListView = (ListView) findViewById(R.id.alertTabScreen_List);
		mAlertAdapter = new AlertAdapter(this);
		mListView.setAdapter(mAlertAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				mSelectedAlarmPosition = position;
				// The alert is read back from the adapter at the tapped position; its acknowledged
				// flag decides which single dialog opens, so an acknowledged alert can only be
				// cleared here.
				mSelectedAlarm = (Alert) ((AlertAdapter) mListView.getAdapter()).getItem(position);
				if (mSelectedAlarm.isAcknowledged())
					AlertsTabActivity.this.showDialog(CLEAR_DIALOG_ID);
				else
					AlertsTabActivity.this.showDialog(ACKNOWLEDGE_DIALOG_ID);
			}
		});

		mBtnAckAll = (Button) findViewById(R.id.alertTabScreen_AckAllButton);
		mBtnAckAll.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				AlertsTabActivity.this.showDialog(ACKNOWLEDGE_ALL_DIALOG_ID);
			}
		});

		mBtnClrAll = (Button) findViewById(R.id.alertTabScreen_ClearAllButton);
		mBtnClrAll.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				AlertsTabActivity.this.showDialog(CLEAR_ALL_DIALOG_ID);
			}
		});
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The adapter was created in onCreate, so the activity passes its own teardown on to it.
		mAlertAdapter.onDestroy();
	}

	/**
	 * Runs only the first time each id is shown; the dialog is then kept and reused, so anything
	 * that changes between showings, such as the selected alert's name, must be refreshed in
	 * onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		switch (id)
		{
			case ACKNOWLEDGE_DIALOG_ID:

				builder.setCancelable(true);
				builder.setTitle(mSelectedAlarm.getName());
				builder.setMessage(R.string.AlertTabScreen_Dialog_AcknowledgeMessage);
				builder.setPositiveButton(R.string.StandardButton_Acknowledge, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						AlertsTabActivity.this.acknowledgeCurrentAlarm();
					}
				});
				builder.setNegativeButton(R.string.StandardButton_Cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						// Cancel closes the dialog without touching the adapter; the stored
						// selection stays until the next row tap.
						dialog.cancel();
					}
				});
				dialog = builder.create();
				break;

			case CLEAR_DIALOG_ID:

				builder.setTitle(mSelectedAlarm.getName());
				builder.setMessage(R.string.AlertTabScreen_Dialog_ClearMessage);
				builder.setPositiveButton(R.string.StandardButton_Clear, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						AlertsTabActivity.this.clearCurrentAlarm();
					}
				});
				builder.setNegativeButton(R.string.StandardButton_Cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				});
				dialog = builder.create();
				break;

			case ACKNOWLEDGE_ALL_DIALOG_ID:

				builder.setTitle(R.string.AlertTabScreen_AcknowledgeAll);
				builder.setMessage(R.string.AlertTabScreen_Dialog_AcknowledgeAllMessage);
				builder.setPositiveButton(R.string.StandardButton_Yes, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						AlertsTabActivity.this.acknowledgeAllAlarms();
					}
				});
				builder.setNegativeButton(R.string.StandardButton_No, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				});
				dialog = builder.create();
				break;

			case CLEAR_ALL_DIALOG_ID:

				builder.setTitle(R.string.AlertTabScreen_ClearAll);
				builder.setMessage(R.string.AlertTabScreen_Dialog_ClearAllMessage);
				builder.setPositiveButton(R.string.StandardButton_Yes, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						AlertsTabActivity.this.clearAllAlarms();
					}
				});
				builder.setNegativeButton(R.string.StandardButton_No, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				});
				dialog = builder.create();
				break;

			default:
				dialog = null;
		}
		return dialog;
	}

	/**
	 * Runs before every showing of a managed dialog; only the two single-alert dialogs carry
	 * per-selection text, so only their titles are reset. For example, acknowledging alert A and
	 * then tapping unacknowledged B reuses the same dialog, now titled with B's name.
	 */
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		switch (id)
		{
			case ACKNOWLEDGE_DIALOG_ID:
				((AlertDialog) dialog).setTitle(mSelectedAlarm.getName());
				break;
			case CLEAR_DIALOG_ID:
				((AlertDialog) dialog).setTitle(mSelectedAlarm.getName());
				break;
		}
	}

	// /////////////////////////////////////////////////////
	// Alarm actions
	// /////////////////////////////////////////////////////

	private void acknowledgeCurrentAlarm()
	{
		((AlertAdapter) mListView.getAdapter()).acknowledge(mSelectedAlarmPosition);
	}

	/**
	 * The all-alarm actions go through the list view's adapter, the same object as mAlertAdapter,
	 * and use no selection.
	 */
	private void acknowledgeAllAlarms()
	{
		((AlertAdapter) mListView.getAdapter()).acknowledgeAll();
	}

	/**
	 * Acts on the position stored at tap time, so the adapter resolves which entry sits at that
	 * index when Clear is pressed.
	 */
	protected void clearCurrentAlarm()
	{
		((AlertAdapter) mListView.getAdapter()).clear(mSelectedAlarmPosition);
	}

	protected void clearAllAlarms()
	{
		((AlertAdapter) mListView.getAdapter()).clearAll();
	}

}
