/*
 * Builds a setup screen for one locator at a time: a spinner of locator ids from the model, one
 * radio button per operating mode, and one alert setting row per alert type that is not always on.
 * Picking another locator, and every resume, runs an asynchronous refresh operation behind a
 * non-cancelable progress dialog. On completion the mode buttons and alert rows are updated on the
 * UI thread and the dialog is dismissed. A chosen mode is saved to the locator at once, except
 * airplane mode, which needs confirmation first; confirming disables all mode buttons, and
 * cancelling re-checks the previous mode. mSelectedLocatorId and mSelectedOperatingModeId are
 * shared by all of these callbacks.
 */
package com.talrovan.ilo001.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.talrovan.ilo001.R;
import com.talrovan.ilo001.model.Model;
import com.talrovan.ilo001.model.alerts.AlertType;
import com.talrovan.ilo001.model.locators.Locator;
import com.talrovan.ilo001.model.operatingmode.OperatingMode;
import com.talrovan.ilo001.operations.Operation;
import com.talrovan.ilo001.operations.OperationCreator;
import com.talrovan.ilo001.operations.OperationDelegate;
import com.talrovan.ilo001.ui.adapter.LocatorAdapter;
import com.talrovan.ilo001.ui.settings.AlertSettingView;
import com.talrovan.ilo001.ui.settings.OverSpeedAlertSettingView;
import com.talrovan.ilo001.ui.settings.SOSButtonAlertSettingView;
import com.talrovan.ilo001.ui.settings.SimpleAlertSettingView;

import java.util.ArrayList;
import java.util.Map;

public class SetupTabActivity extends Activity
{
    /**
     * Ids passed to showDialog; onCreateDialog builds the matching dialog for each.
     */
    private static final int PROGRESS_DIALOG_ID = 0;
    private static final int AIRPLANE_CONFIRM_DIALOG_ID = 1;

    /**
     * Pixel margins for the alert rows, computed in onCreate from the dp constants below.
     */
    private int mHorizontalMarginPx;
    private int mVerticalMarginPx;
    private static final int HORIZONTAL_MARGIN_DP = 16;
    private static final int VERTICAL_MARGIN_DP = 8;

    private LocatorAdapter mLocatorAdapter;
    private RadioGroup mModeSettingsRoot;
    private LinearLayout mAlertSettingsRoot;

    private Spinner mSpnLocators;
    /**
     * Spinner position last acted on; onItemSelected compares against it so that re-selecting the
     * same position starts no refresh.
     */
    private int mLastSelectedLocatorIndex;

    /**
     * Id of the locator shown on screen; the mode listener and the airplane dialog use it to find
     * the locator to update.
     */
    private Integer mSelectedLocatorId;
    /**
     * Mode id currently applied to the locator; the radio group listener compares new checks
     * against it, and cancelling the airplane dialog re-checks it.
     */
    private Integer mSelectedOperatingModeId;

    // LifeCycle methods
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.setuptabscreen);

        // Get DensityPixel factor
        float density = getResources().getDisplayMetrics ().density;
        // Truncating cast; for example, density 2.0 gives 32 px horizontally and 16 px vertically.
        mHorizontalMarginPx = (int)(density * HORIZONTAL_MARGIN_DP);
        mVerticalMarginPx = (int)(density * VERTICAL_MARGIN_DP);

        // Create the Locators spinner
        mLocatorAdapter = new LocatorAdapter(this, new ArrayList<Integer>(Model.getInstance().getLocators().getLocatorsById().keySet()));
        mSpnLocators = (Spinner)findViewById(R.id.setupTabScreen_LocatorSpinner);
        mSpnLocators.setAdapter(mLocatorAdapter);
        // Position 0 is selected and recorded as already handled, so the initial onItemSelected
        // callback from the spinner does not start a second refresh beside the one in onResume.
        mSpnLocators.setSelection(0);
        mLastSelectedLocatorIndex = 0;
        mSelectedLocatorId = (Integer)mLocatorAdapter.getItem(0);

        // Register a listener to it
        mSpnLocators.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                                               {
                                                   @Override
                                                   public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                                                   {
                                                       // Only a new position updates the selected locator
                                                       // and starts a refresh.
                                                       if(mLastSelectedLocatorIndex != position)
                                                       {
                                                           mLastSelectedLocatorIndex = position;
                                                           mSelectedLocatorId = (Integer)mLocatorAdapter.getItem(position);
                                                           changeRefreshLocator(mSelectedLocatorId);
                                                       }
                                                   }
                                                   
                                                   @Override
                                                   public void onNothingSelected(AdapterView<?> parent)
                                                   {
                                                   }
                                               }
        );

        // The initially selected locator, whose current mode decides which radio button starts
        // checked.
        Locator locator = Model.getInstance().getLocators().getLocatorsById().get(mSelectedLocatorId);

        // Create the mode selection settings
        mModeSettingsRoot = (RadioGroup)findViewById(R.id.setupTabScreen_ModeSettingsRadioGroup);

        Map<Integer, OperatingMode> operatingModes = Model.getInstance().getOperatingModes().getOperatingModesById();
        // If the locator is currently in airplane mode, every mode button is created disabled.
        boolean isAirplaneModeCurrent = operatingModes.get(locator.getSelectedOperatingMode().getOperatingModeId()).isAirplaneMode();

        for(Integer key : operatingModes.keySet())
        {
            OperatingMode operatingMode = operatingModes.get(key);
            RadioButton btnOperatingMode = new RadioButton(this);
            btnOperatingMode.setText(operatingMode.getDisplayName());
            // The button id is the mode id, so checkedId in the listener maps straight back into
            // the operating mode map.
            btnOperatingMode.setId(key);
            btnOperatingMode.setEnabled(operatingMode.isSelectable() && !isAirplaneModeCurrent); // Disable every mode while the locator is in Airplane mode.
            if(key.equals(locator.getSelectedOperatingMode().getOperatingModeId()))
            {
                btnOperatingMode.setChecked(true);
                mSelectedOperatingModeId = key;
            }


            mModeSettingsRoot.addView(btnOperatingMode);
        }

        // Register a listener to it
        mModeSettingsRoot.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
                                                     {
                                                         @Override
                                                         public void onCheckedChanged(RadioGroup group, int checkedId)
                                                         {
                                                             // Programmatic re-checks of the applied mode, from
                                                             // showLocatorChangeResults or the dialog's cancel
                                                             // handler, arrive here with checkedId equal to it
                                                             // and are ignored.
                                                             if(mSelectedOperatingModeId != checkedId)
                                                             {
                                                                 Map<Integer, OperatingMode> operatingModes = Model.getInstance().getOperatingModes().getOperatingModesById();

                                                                 OperatingMode selectedOperatingMode = operatingModes.get(checkedId);
                                                                 // Airplane mode is not applied here: its button
                                                                 // stays checked while the dialog asks, and
                                                                 // mSelectedOperatingModeId keeps the previous mode
                                                                 // until the user confirms.
                                                                 if(selectedOperatingMode.isAirplaneMode())
                                                                 {
                                                                     showDialog(AIRPLANE_CONFIRM_DIALOG_ID);
                                                                 }
                                                                 else
                                                                         {
                                                                             mSelectedOperatingModeId = checkedId;
                                                                             Locator locator = Model.getInstance().getLocators().getLocatorsById().get(mSelectedLocatorId);
                                                                             // Non-airplane modes are saved to the selected
                                                                             // locator at once.
                                                                             locator.getSelectedOperatingMode().setOperatingModeId(getApplicationContext(), mSelectedOperatingModeId);
                                                                         }
                                                             }
                                                         }
                                                     }
        );

        // Create the alert settings
        mAlertSettingsRoot = (LinearLayout) findViewById(R.id.setupTabScreen_AlertSettingsRoot);

        AlertSettingView alertSetting = null;
        LinearLayout.LayoutParams layoutParams = null;

        Map<Integer, AlertType> alertTypes = Model.getInstance().getAlertTypes().getAlertTypesById();

        for(Integer key:alertTypes.keySet())
        {
            AlertType alertType = alertTypes.get(key);
            // Always-on alerts get no setting row.
            if(alertType.isAlwaysOn())
            {
                continue;
            }

            // Threshold is checked before contact, so a type that has both gets the over-speed
            // row.
            if(alertType.hasThreshold())
            {
                // Each row starts bound to the spinner's selected locator;
                // showLocatorChangeResults repoints rows when the locator changes.
                alertSetting = new OverSpeedAlertSettingView(this, key, (Integer)mSpnLocators.getSelectedItem());
            }
            else if(alertType.hasContact())
            {
                alertSetting = new SOSButtonAlertSettingView(this, key, (Integer)mSpnLocators.getSelectedItem());
            }
            else
            {
                alertSetting = new SimpleAlertSettingView(this, key, (Integer)mSpnLocators.getSelectedItem());
            }

            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Pixel margins from onCreate are applied on all four sides of each row.
            layoutParams.setMargins(mHorizontalMarginPx, mVerticalMarginPx, mHorizontalMarginPx, mVerticalMarginPx);

            mAlertSettingsRoot.addView(alertSetting, layoutParams);
        }

        // Make the Beacon button visible only if Bluetooth Low Energy is supported
        PackageManager packageManager = getPackageManager();
        // The beacon button is shown and wired only when the device reports Bluetooth Low Energy
        // support.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
        {
            Button btnBeaconSetup = (Button) findViewById(R.id.setupTabScreen_BeaconSetupButton);
            btnBeaconSetup.setVisibility(View.VISIBLE);
            btnBeaconSetup.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View arg0)
                {
                    // Open the Beacon Details Activity
                    Intent intent = new Intent(SetupTabActivity.this, BeaconDetailsActivity.class);
                    startActivity(intent);
                }
            });
        }
    }

    @Override
    public void onResume()
    {
        // Every resume refreshes the locator selected in the spinner, including the first one
        // after onCreate.
        super.onResume();
        // Refresh the rows corresponding to the currently selected Locator
        changeRefreshLocator((Integer)mSpnLocators.getSelectedItem());
    }

    // Operation methods
    private void changeRefreshLocator(final Integer locatorId)
    {
        // The progress dialog is dismissed in showLocatorChangeResults, which this operation's
        // completion callback calls.
        showDialog(PROGRESS_DIALOG_ID);
        Operation op = OperationCreator.createRefreshLocatorWithCompleteOperation(this, Model.getInstance().getLocators().getLocatorsById().get(locatorId));

        // The failure callback only logs the exception.
        op.setOperationDelegate(new OperationDelegate()
        {
            @Override
            public void operationDidFail(Operation operation, Throwable exception)
            {
                Log.v("Error reason", exception.toString());
            }

            @Override
            public void operationDidComplete(Operation operation, Boolean result)
            {
                showLocatorChangeResults(locatorId);
            }
        });

        // Runs asynchronously, so this method returns before the refresh finishes.
        op.executeAsynchrone();
    }

    /**
     * Re-reads the refreshed locator from the model, re-syncs the mode buttons' checked and
     * enabled state, points every alert row at locatorId, and closes the progress dialog, all on
     * the UI thread.
     */
    private void showLocatorChangeResults(final Integer locatorId)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Locator locator = Model.getInstance().getLocators().getLocatorsById().get(mSelectedLocatorId);
                // The refreshed mode is stored before buttons are re-checked, so the group
                // listener sees a matching checkedId and does not save it again.
                mSelectedOperatingModeId = locator.getSelectedOperatingMode().getOperatingModeId();

                Map<Integer, OperatingMode> operatingModes = Model.getInstance().getOperatingModes().getOperatingModesById();
                boolean isAirplaneModeCurrent = operatingModes.get(locator.getSelectedOperatingMode().getOperatingModeId()).isAirplaneMode();

                for(int i=0; i<mModeSettingsRoot.getChildCount(); i++)
                {
                    RadioButton btnOperatingMode = (RadioButton)mModeSettingsRoot.getChildAt(i);
                    Integer key = btnOperatingMode.getId();

                    OperatingMode operatingMode = operatingModes.get(key);
                    // Enabled state is recomputed from the refreshed mode, so leaving airplane
                    // mode re-enables the selectable buttons.
                    btnOperatingMode.setEnabled(operatingMode.isSelectable() && !isAirplaneModeCurrent); // Disable every mode while the locator is in Airplane mode.

                    if(key.equals(mSelectedOperatingModeId))
                    {
                        btnOperatingMode.setChecked(true);
                        mSelectedOperatingModeId = key;
                    }
                }

                for(int i=0; i<mAlertSettingsRoot.getChildCount(); i++)
                {
                    View view = mAlertSettingsRoot.getChildAt(i);
                    // Only AlertSettingView children are repointed; any other child view is
                    // skipped.
                    if(view instanceof AlertSettingView)
                    {
                        ((AlertSettingView)view).setLocatorId(locatorId);
                    }
                }

                // Closes the dialog opened in changeRefreshLocator.
                dismissDialog(PROGRESS_DIALOG_ID);
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        // showDialog calls this once per id; later calls show the same dialog instance again,
        // since onPrepareDialog resets nothing.
        switch(id)
        {
            case PROGRESS_DIALOG_ID:
                dialog = new ProgressDialog(this);
                // Not cancelable, so the user cannot dismiss it while the refresh runs.
                dialog.setCancelable(false);
                ((ProgressDialog)dialog).setMessage(getString(R.string.SetupTabScreen_Dialog_ProgressTitle));
                break;
            case AIRPLANE_CONFIRM_DIALOG_ID:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setTitle(R.string.SetupTabScreen_Dialog_AirplaneWarningTitle);
                builder.setMessage(R.string.SetupTabScreen_Dialog_AirplaneWarningMsg);
                builder.setPositiveButton(R.string.StandardButton_Confirm, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Confirm network
                        for(int i=0; i<mModeSettingsRoot.getChildCount(); i++)
                        {
                            RadioButton btnOperatingMode = (RadioButton)mModeSettingsRoot.getChildAt(i);

                            if(btnOperatingMode.isChecked())
                            {
                                mSelectedOperatingModeId = btnOperatingMode.getId();
                            }

                            // Disable every single button because if we chose Airplane mode,
                            // none of the other choices could be done after.
                            btnOperatingMode.setEnabled(false);
                        }
                        // The confirmed airplane mode is saved to the selected locator.
                        Locator locator = Model.getInstance().getLocators().getLocatorsById().get(mSelectedLocatorId);
                        locator.getSelectedOperatingMode().setOperatingModeId(getApplicationContext(), mSelectedOperatingModeId);
                    }
                });
                builder.setNegativeButton(R.string.StandardButton_Cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // cancel() fires the OnCancelListener below, so both Cancel and the back
                        // key restore the previous selection.
                        dialog.cancel();
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        for(int i=0; i<mModeSettingsRoot.getChildCount(); i++)
                        {
                            RadioButton btnOperatingMode = (RadioButton)mModeSettingsRoot.getChildAt(i);
                            // Re-checks the last applied mode; the group listener ignores it
                            // because the id matches. Returns at the first match.
                            if(btnOperatingMode.getId() == mSelectedOperatingModeId)
                            {
                                btnOperatingMode.setChecked(true);
                                return;
                            }
                        }
                    }
                });
                dialog = builder.create();
                break;
        }

        return dialog;
    }

    /**
     * Nothing is prepared per show, so both dialogs appear as first created.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
    }
}
