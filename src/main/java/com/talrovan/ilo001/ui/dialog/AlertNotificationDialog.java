/*
 * Shows a dialog describing one alert (its name, time and locator name) together with a count of
 * new alerts, and lets the caller attach click handlers to its three buttons. The constructor
 * looks up the views before filling them. refreshLayout later switches the dialog to another alert
 * ID, or dismisses it when that ID is null. Alert and locator data are read from the shared model
 * each time the layout is refreshed.
 */
package com.talrovan.ilo001.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talrovan.ilo001.R;
import com.talrovan.ilo001.model.Model;
import com.talrovan.ilo001.model.alerts.Alert;
import com.talrovan.ilo001.model.locators.Locator;

public class AlertNotificationDialog extends Dialog
{	
	private Integer mCurrentAlertId;
	
	private Button mIgnoreButton;
	private Button mAcknowledgeButton;
	private Button mShowOnMapButton;
	
	private TextView mTxtAlertCount;
	private TextView mTxtAlertType;
	private TextView mTxtAlertTime;
	private TextView mTxtAlertLocator;
	
	public void setOnIgnoreButtonClickListener(View.OnClickListener l)
	{
		mIgnoreButton.setOnClickListener(l);
	}
	
	public void setOnAcknowledgeButtonClickListener(View.OnClickListener l)
	{
		mAcknowledgeButton.setOnClickListener(l);
	}
	
	public void setOnShowOnMapButtonClickListener(View.OnClickListener l)
	{
		mShowOnMapButton.setOnClickListener(l);
	}
	
	public Integer getCurentAlertId()
	{
		return mCurrentAlertId;
	}
	
	public AlertNotificationDialog(Context context, Integer alertId, int alertCount)
	{
		super(context);
		
		setTitle(R.string.NewAlertDialog_NewAlertsNotification);
		setContentView(R.layout.alert_notification_dialog);
		// Must run before refreshLayout and before any listener setter, since both use the fields
		// it fills.
		connectLayout();
		
		
		mCurrentAlertId = alertId;
		
		refreshLayout(alertCount);
	}
	
	public void refreshLayout(Integer alertId, int alertCount)
	{
		mCurrentAlertId = alertId;
		
		if (mCurrentAlertId == null)
		{
			// With a null ID there is nothing to look up, so the dialog closes instead.
			dismiss();
		}
		else
		{
			refreshLayout(alertCount);
		}
	}
	
	public void refreshLayout(int alertCount)
	{
		Alert alert = Model.getInstance().getAlerts().getAlertsById().get(mCurrentAlertId);
		// The alert must be in the model and its locator present too, as both are dereferenced
		// here.
		Locator locator = Model.getInstance().getLocators().getLocatorsById().get(alert.getLocatorId());
		
		configureLayout(alertCount, alert.getName(), alert.getTimeStampString(), locator.getName());
	}
	
	private void configureLayout(int alertCount, String alertName, String alertTime, String locatorName)
	{
		// A count of 3 reads as "3 " followed by the localized new-alerts text.
		mTxtAlertCount.setText(alertCount + " " + getContext().getString(R.string.NewAlertDialog_NewAlerts));
		mTxtAlertType.setText(alertName);
		mTxtAlertTime.setText(alertTime);
		mTxtAlertLocator.setText(locatorName);
	}
	
	private void connectLayout()
	{
		mIgnoreButton = (Button) findViewById(R.id.button_ignore);
		mAcknowledgeButton = (Button) findViewById(R.id.button_acknowledge);
		mShowOnMapButton = (Button) findViewById(R.id.button_show_on_map);
		
		mTxtAlertCount = (TextView) findViewById(R.id.alert_count);
		mTxtAlertType = (TextView) findViewById(R.id.current_alert_type);
		mTxtAlertTime = (TextView) findViewById(R.id.current_alert_time);
		mTxtAlertLocator = (TextView) findViewById(R.id.current_alert_locator);
	}
}
