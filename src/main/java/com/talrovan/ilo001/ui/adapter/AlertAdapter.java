package com.talrovan.ilo001.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talrovan.ilo001.R;
import com.talrovan.ilo001.model.Model;
import com.talrovan.ilo001.model.alerts.Alert;
import com.talrovan.ilo001.model.alerts.Alerts;
import com.talrovan.ilo001.model.locators.Locator;
import com.talrovan.ilo001.operations.Operation;
import com.talrovan.ilo001.operations.OperationCreator;
import com.talrovan.ilo001.operations.OperationDelegate;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Shows the model's alerts and keeps the list current by observing the Model, the Alerts
 * collection and each Alert. onDestroy() must be called, or the Model singleton keeps a reference
 * to this adapter and its activity.
 */
public class AlertAdapter extends BaseAdapter implements Observer
{
	private Activity mParentActivity;
	private List<Alert> mAlertListCopy;
	
	
	public AlertAdapter(Activity parentActivity)
	{
		super();
		
		mParentActivity = parentActivity;
		
		// Make a copy that will be used by display
		// The copy will be refreshed as soon as alerts are updated
		mAlertListCopy = new ArrayList<Alert>(Model.getInstance().getAlerts().getAlertList());
		
		Model.getInstance().addObserver(this);
		Model.getInstance().getAlerts().addObserver(this);
		
		// java.util.Observable ignores an observer it already holds, so registering again here or
		// in update() adds no duplicate calls.
		for (Alert alert : Model.getInstance().getAlerts().getAlertList())
		{
			alert.addObserver(this);
		}		
	}
	
	
	@Override
	public int getCount() 
	{		
		return mAlertListCopy.size();
	}

	
	@Override
	public Object getItem(int position) 
	{
		return mAlertListCopy.get(position);
	}

	
	@Override
	public long getItemId(int position) 
	{
		// We use the alert's ID, not its position in the adapter as the item's ID.
		
		return mAlertListCopy.get(position).getAlertId();
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Get the View for the current row
		View rowView = convertView;
		if (rowView == null)
		{
			LayoutInflater inflater = (LayoutInflater) mParentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.alertstabscreen_adapterrow, parent, false);
		}
		
		// Get each TextView			
		TextView alertNameTextView = (TextView) rowView.findViewById(R.id.alertTabScreen_AdapterRow_AlertName);
		TextView locatorNameTextView = (TextView) rowView.findViewById(R.id.alertTabScreen_AdapterRow_LocatorName);
		TextView timeTextView = (TextView) rowView.findViewById(R.id.alertTabScreen_AdapterRow_Time);
		TextView stateTextView = (TextView) rowView.findViewById(R.id.alertTabScreen_AdapterRow_State);
		
		// Set text in TextViews
		Alert alert = mAlertListCopy.get(position);
		// The alert's locator must be in the model, or locator.getName() below throws.
		Locator locator = Model.getInstance().getLocators().getLocatorsById().get(alert.getLocatorId());
		
		alertNameTextView.setText(alert.getName());
		locatorNameTextView.setText(locator.getName());
		timeTextView.setText(alert.getTimeStampString());
		stateTextView.setText(alert.getStateString(mParentActivity));
		
		// Highlight unacknowledged alerts
		if (alert.isAcknowledged() == false)
		{
			rowView.setBackgroundColor(0xFFFF2801);
		}
		else
		{
			rowView.setBackgroundColor(Color.BLACK);
		}
		
		
		return rowView;
	}

	
	@Override
	public void update(Observable observable, Object data)
	{
		if (observable instanceof Model)
		{
			// Alerts already observed are skipped by Observable, so only new ones gain this
			// observer.
			for (Alert alert : Model.getInstance().getAlerts().getAlertList())
			{
				alert.addObserver(this);
			}
			
			// Like the other branches, the copy is replaced and the list notified on the UI thread.
			// This branch does not return, so the Alerts check below is also evaluated.
			mParentActivity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					// Make a copy that will be used by display
					mAlertListCopy = new ArrayList<Alert>(Model.getInstance().getAlerts().getAlertList());

					notifyDataSetChanged();
				}
			});
		}
			
		if (observable instanceof Alerts)
		{
			Alerts alerts = (Alerts) observable;
			
			
			// Add observer for updates in case properties of the alert.
			for (Integer alertId : alerts.getAddedAlertIds())
			{
				Alert alert = alerts.getAlertsById().get(alertId);
				alert.addObserver(this);
				
			}
			
			// Remove observer since user does not need to see these updates.
			for (Alert alert : alerts.getRemovedAlerts())
			{
				alert.deleteObserver(this);
			}		

			
			
			// Observer callbacks may arrive off the UI thread, so the copy is replaced and the
			// list notified there.
			mParentActivity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					// Make a copy that will be used by display
					mAlertListCopy = new ArrayList<Alert>(Model.getInstance().getAlerts().getAlertList());

					notifyDataSetChanged();
				}
			});
			
			return;
		}
		
		if (observable instanceof Alert)
		{
			// The copy holds the same Alert objects, so a property change only needs a redraw, not
			// a new copy.
			mParentActivity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					notifyDataSetChanged();
				}
			});
		}
	}
	
	
	/**
	 * Acknowledge the alert at the given position in the adapter.
	 * @param position
	 */
	public void acknowledge(int position)
	{
		// The position is resolved against the rows shown.
		Alert alert = mAlertListCopy.get(position);

		alert.acknowledge(mParentActivity);
	}

	
	/**
	 * Acknowledge all the alerts currently in the adapter.
	 */
	public void acknowledgeAll()
	{
		// The size is read again on every pass.
		for (int i = 0; i < mAlertListCopy.size(); i++)
		{
			acknowledge(i);
		}
	}

	
	/**
	 * Clear all the alerts currently in the adapter.
	 */
	public void clearAll()
	{
		Model.getInstance().getAlerts().clearAll(mParentActivity, new OperationDelegate()
		{
			
			@Override
			public void operationDidFail(Operation operation, Throwable error)
			{
				// Nothing to do
				// The alert will not have been cleared in the model
				// and the list will not be refreshed with the alerts refresh.
			}
			
			
			@Override
			public void operationDidComplete(Operation operation, Boolean success)
			{
				// Runs whatever success holds. The refreshed Alerts then notify this adapter,
				// which rebuilds the list.
				Operation op = OperationCreator.createAlertsRefreshOperation(operation.getContext(), operation.getName());
				op.executeAsynchrone();
			}
		});
	}
	

	/**
	 * Clear the alert at the given position in the adapter.
	 * @param position
	 */
	public void clear(int position)
	{
		Alert alert = mAlertListCopy.get(position);
		
		alert.clear(mParentActivity, new OperationDelegate()
		{
			
			@Override
			public void operationDidFail(Operation operation, Throwable error)
			{
				// Nothing to do
				// The alert will not have been cleared in the model
				// and the list will not be refreshed with the alerts refresh.
			}
			
			
			@Override
			public void operationDidComplete(Operation operation, Boolean success)
			{
				Operation op = OperationCreator.createAlertsRefreshOperation(operation.getContext(), operation.getName());
				op.executeAsynchrone();
			}
		});
	}
	

	/**
	 * Unregisters this adapter from everything it observes. Call in the
	 * corresponding activity's method 'onDestroy()'.
	 */
	public void onDestroy()
	{
		Model.getInstance().deleteObserver(this);
		Model.getInstance().getAlerts().deleteObserver(this);
		
		// Only alerts still in the model are unregistered here.
		for (Alert alert : Model.getInstance().getAlerts().getAlertList())
		{
			alert.deleteObserver(this);
		}
	}
}
