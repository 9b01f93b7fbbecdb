/*
 * Drives the screen where one beacon's name, perimeter mode, perimeter alert and communication
 * range are edited, then saved to the app's model and written to the beacon over Bluetooth LE.
 * Saving first gets a location through Google Play services, or from a typed address turned into
 * coordinates, then hands the beacon to the model. The static callbacks serverDidRefresh and
 * deleteCompleted close the progress dialog, and that dialog's dismiss listener starts the
 * Bluetooth stage. That stage scans for the beacon's MAC address, connects, discovers services and
 * writes the security, factory mode, power level and perimeter mode characteristics in a chain of
 * GATT callbacks, with 15-second timers guarding the connection and discovery steps. Static fields
 * hold the edited beacon, an unedited copy used to revert, the progress dialog and the mode flags
 * these steps share; a failure reverts the model to the copy and closes the screen.
 */
package com.talrovan.ilo001.ui.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.talrovan.ilo001.R;
import com.talrovan.ilo001.model.Model;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.quadario.model.beacons.Beacon;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 1. Connect to Gatt
 * 2. Discover Services
 * 3. Write Security Key
 * 4. Read Factory Mode
 * 5. Write Power Level
 * 6. Write Perimeter Mode
 */

@SuppressLint("NewApi")
public class BeaconSetupActivity extends Activity implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener{

	/**
	 * Static so the static callbacks serverDidRefresh and deleteCompleted can reach this screen
	 * for toasts, UI updates and the setupInProgress flag; set in onCreate.
	 */
	static Activity activity;
	PopupWindow addressPopup;
	LocationClient locationClient;

	/**
	 * These mirror the framework constants and must stay above connectionState, since instance
	 * field initialisers run in textual order and connectionState reads STATE_DISCONNECTED.
	 */
	int STATE_DISCONNECTED = BluetoothProfile.STATE_DISCONNECTED;
	int STATE_CONNECTED = BluetoothProfile.STATE_CONNECTED;
	/*
	BEACON SETUP
	*/
	static Button btnSchedules;
	EditText beaconNameTextBox;
	Button btnEditName;
	static Switch perimeterModeSwitch;
	static CheckBox perimeterAlertCheckbox;
	RelativeLayout alertsLayout;
	TextView communicationRangeLabel;
	RadioGroup communicationRangeRadioGroup;
	Button btnSaveSetup;
	Button btnDeleteSetup;
	/**
	 * The beacon being edited; every UI handler on this screen writes into this instance.
	 */
	static Beacon selectedBeacon;
	/**
	 * Built separately from the same extras and left unedited, so problemSettingUpBeacon can save
	 * it back if setup fails; beaconSetupComplete copies every field of selectedBeacon into it
	 * once setup succeeds.
	 */
	static Beacon selectedBeaconCopy;
	AlertDialog saveDialog;
	AlertDialog deleteDialog;
	/**
	 * True from the delete confirmation until the delete completes or fails; it removes the dialog
	 * title, changes the bytes written to the beacon and makes a revert mark the copy as unknown.
	 */
	static boolean deletingBeaconSetup;
	/**
	 * While true, deleteCompleted leaves the progress dialog open and beaconSetupComplete does
	 * nothing; problemSettingUpBeacon holds it true for the span of its revert.
	 */
	static boolean revertingSetup;
	/**
	 * Set true on the delete path and cleared when the flow ends; serverDidRefresh takes a
	 * parameter with the same name, which shadows this field inside that method.
	 */
	static boolean sendSetupToBeacon;
	/**
	 * Shared by instance and static code; the dismiss listener attached in createProgressDialog is
	 * what moves a save or delete from the model stage to the Bluetooth stage. onDestroy sets it
	 * to null, and the static callbacks skip it when null.
	 */
	static ProgressDialog progressDialog = null;

	/*
	BLUETOOTH SETUP
    */
    Timer timer;
    boolean scanning;
    String bluetoothDeviceAddress;
    BluetoothDevice bluetoothDevice;
    BluetoothGatt bluetoothGatt;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Devices already seen in the current scan, so each device is handled once; created in
     * onResume and emptied whenever scanning stops.
     */
    ArrayList<BluetoothDevice> scanResults;
    Timer connectionTimer;
    /**
     * Cleared when a new device is seen and set when the GATT link reports connected; the
     * connection timer and the connect runnable both test it.
     */
    boolean gattConnected;
    int connectionState = STATE_DISCONNECTED;
    /**
     * Tells the progress dialog's dismiss listener which stage just ended: false means the model
     * stage, so the Bluetooth stage starts; true means the Bluetooth stage or a failure ended, so
     * the flags are reset.
     */
    boolean setupInProgress;
    /**
     * Set by onServicesDiscovered; the services timer fails the setup if it is still false after
     * 15 seconds.
     */
    boolean servicesDiscovered;
    Timer servicesTimer;

    List<BluetoothGattCharacteristic> btCharacteristics;
    List<BluetoothGattService> btServices;

    /**
     * Filled in by onServicesDiscovered and compared in the read and write callbacks to decide the
     * next step of the chain.
     */
    BluetoothGattCharacteristic securityCharacteristic;
    BluetoothGattCharacteristic factoryModeCharacteristic;
    BluetoothGattCharacteristic powerLevelCharacteristic;
    BluetoothGattCharacteristic perimeterModeCharacteristic;

    /**
     * Guards problemSettingUpBeacon so its revert runs at most once per setup; cleared again when
     * a Bluetooth stage starts.
     */
    boolean setupComplete;
    
    /**
     * Set once the last setting is written, so a connection that drops before then is a failure.
     */
    boolean settingsWritten;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.beaconsetupscreen);
		
		activity = this;

		// Get the incoming Beacon data
    	Bundle extras = getIntent().getExtras(); 
    	if(extras != null)
    	{
	    	// Two separate instances from the same extras, so edits to selectedBeacon leave
	    	// selectedBeaconCopy with the values the screen opened with.
	    	selectedBeacon = new Beacon(extras.getInt("id"), extras.getString("name"), extras.getInt("battery"), extras.getString("mac"),
	    	extras.getBoolean("perimeter mode"), extras.getBoolean("perimeter alert"), extras.getString("communication range"), extras.getBoolean("connectable"),
    		extras.getBoolean("known"), extras.getString("latitude"), extras.getString("longitude"), "");

			selectedBeaconCopy = new Beacon(extras.getInt("id"), extras.getString("name"), extras.getInt("battery"), extras.getString("mac"),
		    	extras.getBoolean("perimeter mode"), extras.getBoolean("perimeter alert"), extras.getString("communication range"), extras.getBoolean("connectable"),
	    		extras.getBoolean("known"), extras.getString("latitude"), extras.getString("longitude"), "");
    	}

		//Make the 'Clear Setup' button visible
    	btnDeleteSetup = (Button) findViewById(R.id.btn_delete_setup);
    	btnDeleteSetup.setVisibility(View.VISIBLE);

    	beaconNameTextBox = (EditText) findViewById(R.id.beaconNameTextBox);
    	beaconNameTextBox.setText(selectedBeacon.getBeaconName());

		//Detect when the enter key is pressed when editing a name
    	beaconNameTextBox.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) 
			{
		    	switch (keyCode)
		    	{
		    		//Enter key
		    		case KeyEvent.KEYCODE_ENTER:
			    		editBeaconName();
		    		break;
		    	}
				
				// Returning false leaves the key event unconsumed, so the text box still receives
				// it.
				return false;
			}
		});

		//Editing a beacon name
		btnEditName = (Button) findViewById(R.id.btn_edit_name);
		btnEditName.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				editBeaconName();
			}
		});

		//Go to the Beacon Schedules screen
		btnSchedules = (Button) findViewById(R.id.btn_schedules);
		btnSchedules.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
		    	// The beacon is passed on under the same extra keys this screen reads in onCreate,
		    	// so the next screen can rebuild it the same way.
		    	Intent intent = new Intent(getBaseContext(), BeaconSchedulesActivity.class);

		    	//Send the beacon through to the next screen
				if(selectedBeacon != null)
				{
			        intent.putExtra("id", selectedBeacon.getBeaconId());
			        intent.putExtra("name", selectedBeacon.getBeaconName());
			        intent.putExtra("battery", selectedBeacon.getBatteryLevel());
			        intent.putExtra("mac", selectedBeacon.getMACAddress());
			        intent.putExtra("perimeter mode", selectedBeacon.getPerimeterMode());
			        intent.putExtra("perimeter alert", selectedBeacon.getPerimeterAlert());
			        intent.putExtra("communication range", selectedBeacon.getCommunicationRange());
			        intent.putExtra("connectable", selectedBeacon.isConnectable());
			        intent.putExtra("known", selectedBeacon.isKnown());
			        intent.putExtra("latitude", selectedBeacon.getLatitude());
			        intent.putExtra("longitude", selectedBeacon.getLongitude());
			    	startActivity(intent);
				}
			}
		});

		//Perimeter Mode
        perimeterModeSwitch = (Switch) findViewById(R.id.perimeterModeSwitch);
        // The switch, the alert checkbox and the range radio button are all set before their
        // listeners are attached below, so restoring the saved state fires no handler and triggers
        // no save.
        perimeterModeSwitch.setChecked(selectedBeacon.getPerimeterMode());
        if(perimeterModeSwitch.isChecked())
        {
        	btnSchedules.setVisibility(View.VISIBLE);
        }
        
        //Alerts Layout - Perimeter Alert Checkbox
        alertsLayout = (RelativeLayout) findViewById(R.id.alertsLayout);
        perimeterAlertCheckbox = (CheckBox) findViewById(R.id.perimeterAlertCheckbox);
        if(selectedBeacon.getPerimeterMode())
        {
        	alertsLayout.setVisibility(View.VISIBLE);
        }
        perimeterAlertCheckbox.setChecked(selectedBeacon.getPerimeterAlert());
        
        //Communication Range
        communicationRangeLabel = (TextView) findViewById(R.id.communicationRangeTextView);
        communicationRangeRadioGroup = (RadioGroup) findViewById(R.id.communicationRangeRadioGroup);
		
        // Checks the radio button whose label text equals the stored range string; if none
        // matches, no button is checked.
        for(int i = 0; i < communicationRangeRadioGroup.getChildCount(); i++)
		{
			View o = communicationRangeRadioGroup.getChildAt(i);
			if (o instanceof RadioButton) 
			{
				if(((RadioButton) o).getText().equals(selectedBeacon.getCommunicationRange()))
				{
			 		((RadioButton)o).setChecked(true);
				}
			}
		}   
		
		communicationRangeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() 
		{
		    @Override
		    public void onCheckedChanged(RadioGroup communicationRangeRadioGroup, int checkedId) 
		    {
		        if (checkedId == R.id.shortRadioButton) 
		        {
		        	// The stored range is the localised label text, the same string the initial
		        	// radio selection above compares with.
		        	selectedBeacon.setCommunicationRange(getResources().getString(R.string.BeaconDetails_Short));
		        }
		        else if (checkedId == R.id.mediumRadioButton)
		        {
		        	selectedBeacon.setCommunicationRange(getResources().getString(R.string.BeaconDetails_Medium));
		        }
		        else if (checkedId == R.id.longRadioButton)
		        {
 		        	selectedBeacon.setCommunicationRange(getResources().getString(R.string.BeaconDetails_Long));
		        }

		        //If perimeter mode checkbox was checked then uncheck it and remove value from beacon
		        if(perimeterModeSwitch.isChecked() && checkedId != R.id.shortRadioButton)
		        {
		        	perimeterModeSwitch.setChecked(false);
		        	selectedBeacon.setPerimeterMode(false);
		        }
		    }
		});
		
		perimeterModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{          
		    @Override
		    public void onCheckedChanged(CompoundButton view, boolean isChecked) 
		    {

		    	//When this checkbox is set then the communication range radio buttons must be
		    	//removed and turned to the Short option
		        if(isChecked) 
		        {
		            selectedBeacon.setPerimeterMode(true);
		            alertsLayout.setVisibility(View.VISIBLE);

		            //Set the communication range radio button to Short
					for(int i = 0; i < communicationRangeRadioGroup.getChildCount(); i++)
					{
						// Checking the Short button fires the range listener with the Short id,
						// which stores Short and, because the id is Short, leaves perimeter mode
						// on; the explicit set below stores the same value.
						View o = communicationRangeRadioGroup.getChildAt(i);
						if (o instanceof RadioButton) 
						{
							if(((RadioButton) o).getText().equals(getResources().getString(R.string.BeaconDetails_Short)))
							{
						 		((RadioButton)o).setChecked(true);
						 		
						 		selectedBeacon.setCommunicationRange(getResources().getString(R.string.BeaconDetails_Short));
							}
						}
					}
		    		
					//Make the communication range group unclickable while in perimeter mode
		    		communicationRangeRadioGroup.setClickable(false);
		        }
		        else 
		        {
		        	selectedBeacon.setPerimeterMode(false);
		        	alertsLayout.setVisibility(View.GONE);
		        	communicationRangeRadioGroup.setClickable(true);

		        	// Turning perimeter mode on here does not show Schedules again;
		        	// serverDidRefresh sets its visibility from the switch after a save.
		        	btnSchedules.setVisibility(View.INVISIBLE);
		        }       
		    }
		});

		perimeterAlertCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{          
		    @Override
		    public void onCheckedChanged(CompoundButton view, boolean isChecked) 
		    {
		        if(isChecked) 
		        {
		            selectedBeacon.setPerimeterAlert(true);
		        }
		        else 
		        {
		        	selectedBeacon.setPerimeterAlert(false);
		        }

		        // The alert setting is saved at once for a known beacon, with no Save press and no
		        // Bluetooth write; for an unknown beacon it stays in memory until the setup is
		        // saved.
		        if (selectedBeacon.isKnown())
					Model.getInstance().getBeacons().saveBeacon(getBaseContext(), selectedBeacon, selectedBeaconCopy, false);
		    }
		});
		
		//Buttons
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		//Save the beacon as a known beacon and send the Bluetooth data to the beacon
		btnSaveSetup = (Button) findViewById(R.id.btn_save_setup);
		btnSaveSetup.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				saveBeaconSetup();
			}
		});
		
		//Revert the beacon back to it's default setting
		btnDeleteSetup = (Button) findViewById(R.id.btn_delete_setup);
		btnDeleteSetup.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				deleteBeaconSetup();
			}
		});

		//If beacon is not connectable, then disable the whole screen
		if(selectedBeacon.isConnectable() == false)
		{
			// A non-connectable beacon can still be renamed and have its alert toggled, but range,
			// perimeter mode, save and delete are disabled.
			TextView messageToUser = (TextView) findViewById(R.id.messageToUserTextView);
			messageToUser.setVisibility(View.VISIBLE);
			
			perimeterModeSwitch.setEnabled(false);

	        for(int i = 0; i < communicationRangeRadioGroup.getChildCount(); i++)
			{
				View o = communicationRangeRadioGroup.getChildAt(i);
				if (o instanceof RadioButton) 
				{
					((RadioButton)o).setEnabled(false);
				}
			}
			
			btnSaveSetup.setEnabled(false);
			btnDeleteSetup.setEnabled(false);
		}

		sendSetupToBeacon = false;
	}

	/************************************************************************
	 * Beacon Setup
	 ***********************************************************************/
	
	public void editBeaconName()
	{

		//If the name is being edited, clicking the button again saves it and locks the text box
		if(beaconNameTextBox.isEnabled())
		{
			
			//Make sure the beacon name has changed
			if(!beaconNameTextBox.getText().toString().equals(selectedBeacon.getBeaconName()))
			{

				//Set the beacon name
				selectedBeacon.setBeaconName(beaconNameTextBox.getText().toString());

		    	//Save this name to the database
		    	if(selectedBeacon.isKnown())
		    	{
					// A known beacon is saved at once; an unknown one keeps the name in memory
					// until the whole setup is saved, which is why its button reads Done rather
					// than Save.
					Model.getInstance().getBeacons().saveBeacon(getBaseContext(), selectedBeacon, selectedBeaconCopy, false);
		    	}
             }            

			beaconNameTextBox.setEnabled(false);
			btnEditName.setText(R.string.StandardButton_Edit);
		}
		else
		{
			// After unlocking, the next press of the same button, or Enter, takes the save branch
			// above.
			beaconNameTextBox.setEnabled(true);
			
	        if(selectedBeacon.isKnown())
	        {
	        	btnEditName.setText(R.string.StandardButton_Save);
	        }
	        else
	        {
	        	btnEditName.setText(R.string.StandardButton_Done);
	        }
		}
	}
	
    /**
     * Replaces the static progressDialog with a new indeterminate one and attaches the listener
     * that chains the stages. Example for a save: serverDidRefresh dismisses the server dialog
     * with setupInProgress false, so the listener sets it true, opens the sending-to-beacon dialog
     * and starts the scan; when stopSetup later cancels that dialog, its listener finds
     * setupInProgress true and resets both flags.
     */
    public void createProgressDialog(String message) 
    {
    	//No title when deleting the setup
    	if(deletingBeaconSetup)
    	{
    		// Deleting shows no title; every other use is titled as saving.
    		progressDialog = ProgressDialog.show(BeaconSetupActivity.this, "", message, true);

    	}
    	else
    	{
    		progressDialog = ProgressDialog.show(BeaconSetupActivity.this, getResources().getString(R.string.BeaconSetup_SavingSetup), message, true);
    	}
    	
	    progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
	    {
			@Override
			public void onDismiss(DialogInterface dialog) 
			{
				// A non-connectable beacon never reaches the Bluetooth stage, so closing its
				// dialog only resets the flags.
				if(setupInProgress == false && selectedBeacon.isConnectable())
				{
					setupInProgress = true;
			        setupComplete = false;
			        
			        //Clear existing settings
			        if(deletingBeaconSetup)
					{
			        	sendSetupToBeacon = true;
			        	createProgressDialog(getResources().getString(R.string.BeaconSetup_DeletingBeacon));
					}
			        else
			        {
			        	createProgressDialog(getResources().getString(R.string.BeaconSetup_SendingDataBeacon));
			        }
			        
			        // Starts the scan; the rest of the Bluetooth stage continues in the scan and
			        // GATT callbacks.
			        sendSetupToBeacon();
				}
				else
				{
					setupInProgress = false;
					sendSetupToBeacon = false;
				}
			}
		}); 
    }
	
	/**
	 * Asks for confirmation, then either saves a non-connectable known beacon straight to the
	 * model or connects the location client, whose onConnected callback continues the save. A new
	 * LocationClient is made on every call.
	 */
	public void saveBeaconSetup()
	{     
		revertingSetup = false;
		locationClient = new LocationClient(this, this, this);
		
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.BeaconSetup_BeginSaveTitle);
        alertDialogBuilder.setMessage(R.string.BeaconSetup_BeginSaveMessage).setCancelable(true).setIcon(getResources().getDrawable(R.drawable.beacon_button))
          .setPositiveButton(R.string.StandardButton_Save, new DialogInterface.OnClickListener() 
          {
              public void onClick(DialogInterface dialog, int id) 
              {
                  //A beacon that can't be connected to is only saved, and only if it is known
                  if(!selectedBeacon.isConnectable())
                  {
            		  //If the beacon is known then save it
            		  if(selectedBeacon.isKnown())
            		  {
            			// Nothing is written to the beacon in this branch, and an unknown
            			// non-connectable beacon is not saved at all.
            			Model.getInstance().getBeacons().saveBeacon(getBaseContext(), selectedBeacon, selectedBeaconCopy, false);
            		  }
                  }
                  else
                  {
                	  // Continues in onConnected; onConnectionFailed does nothing.
                	  locationClient.connect();
                  }
                	  
              }
          }).setNegativeButton(R.string.StandardButton_Cancel,new DialogInterface.OnClickListener() 
          {
              public void onClick(DialogInterface dialog, int id) 
              {
                  dialog.cancel();
              }
          });
        

        // create alert dialog
        saveDialog = alertDialogBuilder.create();

        // show it
        saveDialog.show();
	}
	
	/**
	 * Only a known beacon can be cleared. After confirmation it marks the delete path, opens the
	 * deleting dialog and asks the model to delete; deleteCompleted then closes that dialog, whose
	 * listener starts the Bluetooth stage that writes the default values.
	 */
	public void deleteBeaconSetup()
	{    
		//Make sure the beacon has actually been setup
		if(selectedBeacon.isKnown() == true)
		{
	        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
	        alertDialogBuilder.setTitle(R.string.BeaconSetup_ConfirmDeleteTitle);
	        alertDialogBuilder.setMessage(R.string.BeaconSetup_ConfirmDeleteMessage).setCancelable(true).setIcon(getResources().getDrawable(R.drawable.beacon_button))
	          .setPositiveButton(R.string.StandardButton_Delete, new DialogInterface.OnClickListener() 
	          {
	              public void onClick(DialogInterface dialog, int id) 
	              {
	            	    revertingSetup = false;
	    	            
	                    //Set the data package to delete settings
	                    sendSetupToBeacon = true;
	                    deletingBeaconSetup = true;
	                    
				        createProgressDialog(getResources().getString(R.string.BeaconSetup_DeletingBeacon));

	                    //Delete the Beacon
	            		Model.getInstance().getBeacons().deleteBeacon(getBaseContext(), selectedBeacon, selectedBeaconCopy);
	              }
	          }).setNegativeButton(R.string.StandardButton_Cancel,new DialogInterface.OnClickListener() 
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
        //Tell the user the beacon has not been setup
		else
		{
			Toast.makeText(activity, getResources().getString(R.string.BeaconSetup_BeaconNotSetup), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Static result handler for a model save; it reaches the screen only through static fields. On
	 * success it adopts the returned beacon, if any, and closes the dialog, which starts the
	 * Bluetooth stage through the dismiss listener; on failure it makes that listener reset
	 * instead and shows an error. Either way the Schedules button is then matched to the switch.
	 */
	public static void serverDidRefresh(boolean success, final Beacon beacon, final Beacon beaconOriginalCopy, boolean sendSetupToBeacon)
	{
		if(success)
		{
			//Save the beacon name locally
			if(beacon != null)
			{
				// selectedBeacon now refers to the passed object; the copy keeps its own values
				// apart from the name, so a later revert does not undo a rename the save accepted.
				selectedBeacon = beacon;
				
				//Save the beacon name to the original copy in case it fails later
				selectedBeaconCopy.setBeaconName(beacon.getBeaconName());
			}

			//Hide the progress dialog
			if(progressDialog != null)
			{

				//Cancel the dialog only if no setup is being sent to the beacon
				if(sendSetupToBeacon == false)
				{
		            // Cancelling first only adds a cancel event; both paths close the dialog and
		            // run its dismiss listener.
		            if (progressDialog.isShowing()) 
		            {
		            	progressDialog.cancel();
		            }
				}
			
				//Hide the progress dialog
				progressDialog.dismiss();
            }
		}
		else
		{
			if(progressDialog != null)
			{
				// Closing the dialog then resets the flags instead of starting the Bluetooth stage.
				((BeaconSetupActivity) activity).setupInProgress |= progressDialog.isShowing();
				progressDialog.cancel();
			}
			
			//Tell the user an error occurred
			activity.runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					//Tell the user an error occurred
					if(Locale.getDefault().getDisplayLanguage().startsWith("fr"))
					{
						Toast.makeText(activity, "Erreur.", Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(activity, "Error during save. Please try again.", Toast.LENGTH_SHORT).show();
					}
				}
			});	
		}
		
		//Update the UI
		activity.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				if(perimeterModeSwitch.isChecked())
				{
					btnSchedules.setVisibility(View.VISIBLE);
				}
				else
				{
					btnSchedules.setVisibility(View.INVISIBLE);
				}
			}
		});	
	}
	
	/**
	 * Static result handler for a model delete. It adopts both passed beacons even on failure;
	 * success closes the deleting dialog unless a revert is running, which starts the Bluetooth
	 * stage, and failure leaves the delete path and closes the dialog without starting it.
	 */
	public static void deleteCompleted(boolean success, final Beacon beacon, final Beacon beaconCopy)
	{
		selectedBeacon = beacon;
		selectedBeaconCopy = beaconCopy;
		
		if(success)
		{
			//Hide the progress dialog if this isn't from revert setup
			if(revertingSetup == false)
			{
				if(progressDialog != null)
				{
					//Hide the progress dialog
					progressDialog.dismiss();
				}
			}
		}
		else
		{
			deletingBeaconSetup = false;
			
			if(progressDialog != null)
			{
				// As after a failed save, closing the dialog starts no Bluetooth stage.
				((BeaconSetupActivity) activity).setupInProgress |= progressDialog.isShowing();
				progressDialog.dismiss();
			}
			
			//Tell the user an error occurred
			activity.runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					//Tell the user an error occurred
					if(Locale.getDefault().getDisplayLanguage().startsWith("fr"))
					{
						Toast.makeText(activity, "Erreur.", Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(activity, "Error deleting BlueBeacon", Toast.LENGTH_SHORT).show();
					}
				}
			});	
		}
	}
	
	/************************************************************************
	 * Bluetooth Delegates
	 ***********************************************************************/

    public void sendSetupToBeacon()
    {
	   	// Emptying the seen list lets the target match again even if an earlier scan saw it; the
	   	// list exists only after onResume.
	   	scanResults.clear();
    	scanLeDevice(true);
    }

	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
	}

	/**
	 * Continues a save once the location client connects. A usable last location overwrites the
	 * coordinates on both beacons; with no location and a stored latitude of zero, the user is
	 * asked for an address and the save stops here. The model save runs only while the stored
	 * latitude is non-zero. Example: no location but a stored latitude of "45.5" skips the prompt
	 * and saves with the old coordinates.
	 */
	@Override
	public void onConnected(Bundle arg0) {
		Location currentLocation = locationClient.getLastLocation();		
		
		if(currentLocation != null)
		{
			locationClient.disconnect();
					
			// A reading of exactly 0.0 on either axis is treated as no location, and the stored
			// coordinates stay.
			if(currentLocation.getLatitude() != 0.0 && currentLocation.getLongitude() != 0.0)
			{
				String latitudeString = String.valueOf(currentLocation.getLatitude());
				String longitudeString = String.valueOf(currentLocation.getLongitude());

				selectedBeacon.setLatitude(latitudeString);
				selectedBeacon.setLongitude(longitudeString);
				selectedBeaconCopy.setLatitude(latitudeString);
				selectedBeaconCopy.setLongitude(longitudeString);
			}
		}
		else
		{
			locationClient.disconnect();
			
			// Only a beacon with no stored position prompts; the address path ends by pressing
			// Save again.
			if(Double.parseDouble(selectedBeacon.getLatitude()) == 0.0)
			{
				Log.v("", "Location services disabled");
				
		        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		        alertDialogBuilder.setTitle(R.string.BeaconSetup_LocationServicesDisabledTitle);
		 
		        alertDialogBuilder.setMessage(R.string.BeaconSetup_LocationServicesDisabledMessage).setCancelable(true)
		        .setPositiveButton(R.string.LocationServicesButton_EnterAddress, new DialogInterface.OnClickListener() 
		        {
		            public void onClick(DialogInterface dialog, int id) 
		            {
		            	askUserForAddress();
		            }
		        }).setNegativeButton(R.string.StandardButton_Cancel, new DialogInterface.OnClickListener() 
		        {
		            public void onClick(DialogInterface dialog, int id) 
		            {
		                dialog.cancel();
		            }
		        });

		        AlertDialog alertDialog = alertDialogBuilder.create();
		        alertDialog.show();
			}
		}

        Log.v("Latitude", selectedBeacon.getLatitude());
		
	    if(Double.parseDouble(selectedBeacon.getLatitude()) != 0.0)
	    {
	    	createProgressDialog(getResources().getString(R.string.BeaconSetup_SendingDataServer));
	    	
			Model.getInstance().getBeacons().saveBeacon(getBaseContext(), selectedBeacon, selectedBeaconCopy, true);
	    }
	}
	
    /**
     * Opens a popup the size of the display with street, city and country fields; Confirm geocodes
     * them through checkForGPSCoords, Cancel hides the keyboard and closes the popup.
     */
    public void askUserForAddress()
    {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int screenWidth = displaymetrics.widthPixels;
        int screenHeight = displaymetrics.heightPixels;


        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupLayout = inflater.inflate(R.layout.beaconaddressscreen,(ViewGroup) findViewById(R.id.address_popup));
        
        //Create the popup
        addressPopup = new PopupWindow(popupLayout, screenWidth, screenHeight, true);
		final LinearLayout dataLayout, buttonLayout;
		
		addressPopup.setAnimationStyle(R.style.SlideAnimation);
		
		// display the popup at the specified location
	    addressPopup.showAtLocation(popupLayout, Gravity.FILL_HORIZONTAL, 0, 0);

	    //Load elements of the address screen
		dataLayout = (LinearLayout) popupLayout.findViewById(R.id.address_data);
	    final EditText street = (EditText) dataLayout.findViewById(R.id.street);
	    final EditText city = (EditText) dataLayout.findViewById(R.id.city);
	    final EditText country = (EditText) dataLayout.findViewById(R.id.country);
	    
	    //Make the keyboard visible
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	    
	    buttonLayout = (LinearLayout) popupLayout.findViewById(R.id.addressButtonLayout);

        //Confirm button
        Button btnConfirm = (Button) buttonLayout.findViewById(R.id.btn_confirm);

        Button btnCancel = (Button) buttonLayout.findViewById(R.id.btn_cancel);

        /*
         * Button click listeners
         */

		btnConfirm.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// Fields are joined with single spaces, so "a", "b" and "c" give "a b c"; empty
				// fields still add their space.
				String address = street.getText() + " " + city.getText() + " " + country.getText();
				
				checkForGPSCoords(address);
			}
		});

		/**
         * Cancel button event
         */
		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{     
				activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

				//Close the popup
				addressPopup.dismiss();
			}
		});
    }
    
    /**
     * Turns the typed address into coordinates with the platform Geocoder, taking at most one
     * match. A match stores the coordinates on selectedBeacon only, closes the popup and presses
     * Save again, so saveBeaconSetup and onConnected run with a non-zero latitude; no match, or an
     * IOException, shows the invalid address dialog and leaves the popup open.
     */
    public void checkForGPSCoords(String address)
    {
    	//Convert address to GPS coordinates
		Geocoder geocoder = new Geocoder(getBaseContext());
		List<Address> addresses = null;

		try 
		{
			// Getting at most one Address that matches the input text
			addresses = geocoder.getFromLocationName(address, 1);
		} 
		catch (IOException e) 
		{
			Log.v("Geocoder IOException", e.getMessage());
		}

		//If an address is returned...
		if (addresses != null && addresses.size()>0)
		{
			if(Locale.getDefault().getDisplayLanguage().startsWith("fr"))
	      	{
				// "%s" formats the boxed double with Double.toString, so 45.5 becomes "45.5" with
				// a point rather than a French comma.
				String latitudeString = String.format("%s", addresses.get(0).getLatitude()); 
				String longitudeString = String.format("%s", addresses.get(0).getLongitude());

				selectedBeacon.setLatitude(latitudeString);
				selectedBeacon.setLongitude(longitudeString);
	      	}
			else
			{
				double latitude = addresses.get(0).getLatitude();
				double longitude = addresses.get(0).getLongitude();
	
				// "%f" keeps six decimals, so 45.5 is stored as "45.500000", with a point in any locale.
				selectedBeacon.setLatitude(String.format(Locale.US, "%f",latitude));
				selectedBeacon.setLongitude(String.format(Locale.US, "%f",longitude));
			}
			
			//Close the popup
			addressPopup.dismiss();
			
			// Re-enters saveBeaconSetup, which asks for confirmation again before the save
			// continues.
			btnSaveSetup.performClick();
		}
		else
		{
	        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
	        alertDialogBuilder.setTitle(R.string.BeaconSetup_NotValidAddressTitle);
	        alertDialogBuilder.setMessage(R.string.BeaconSetup_NotValidAddressMessage).setCancelable(true).setNegativeButton(R.string.StandardButton_Ok,new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	                dialog.cancel();
	            }
	        });
	 
	        AlertDialog alertDialog = alertDialogBuilder.create();
	        alertDialog.show();
		}
    }

	@Override
	public void onDisconnected() {
	}
    
    /************************************************************************
      * Bluetooth Functions
      ***********************************************************************/


    
    
    /**
     * The closure for receiving scan data
     */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback()
	{
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) 
        {
            // Each device is handled once per scan; the first time the beacon's MAC shows up,
            // scanning stops and the GATT connection is made on the UI thread.
            if(!scanResults.contains(device)) 
            {
            	// Any newly seen device clears the connected flag, so the connect runnable below
            	// goes ahead.
            	gattConnected = false;
            	
                scanResults.add(device);

                if(device.getAddress().equals(selectedBeacon.getMACAddress()))
                {
                	// Stopping the scan also empties scanResults.
                	scanLeDevice(false);
                	
            		runOnUiThread(new Runnable() 
            		{
            			public void run() 
            			{	
                			if(!gattConnected)
                			{
		                		bluetoothDevice = device;
		                		bluetoothAdapter.cancelDiscovery();
		                		// autoConnect is false, so this is a direct connection attempt;
		                		// results arrive in mGattCallback while the connection timer from
		                		// scanLeDevice is still running.
		                		bluetoothGatt = bluetoothDevice.connectGatt(getBaseContext(), false, mGattCallback);
		                		Log.v("", "Connect to Gatt");
                			}
            			}
            		});
                }
            }
        }
    };
    
    
    // Various callback methods defined by the BLE API.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() 
    {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) 
        {
            Log.v("", String.format("OnConnectionStateChange %d", status));
            
            bluetoothGatt = gatt;
            
            if (newState == BluetoothProfile.STATE_CONNECTED) 
            {
                // On connect the connection timer is cancelled and settingsWritten cleared, so
                // only this link's perimeter write can mark success.
                connectionState = STATE_CONNECTED;
                gattConnected = true;
                settingsWritten = false;
                
                //Cancel the scan timer if this device connects
                connectionTimer.cancel();
                
                Log.v("", "Connected - Trying to discover services");
                
        		// Discovery runs next under its own 15-second timer; if onServicesDiscovered has
        		// not run by then, the setup is stopped and reverted.
        		runOnUiThread(new Runnable() 
        		{
        			public void run() 
        			{
	                    bluetoothGatt.discoverServices();
        			}
        		});
        		
        		
        		
        		//Create a timer to ensure services are discovered in the allotted time
        		servicesDiscovered = false;
        		servicesTimer = new Timer();
        		servicesTimer.schedule(new TimerTask()
        		{
					@Override
					public void run() 
					{
						runOnUiThread(new Runnable() 
						{
							public void run()
							{
								if(!servicesDiscovered)
				                {
				                	Log.v("", "servicesTimer stopping setup");
				                	
				                	servicesTimer.cancel();
				                	
				                	stopSetup();
				                	
				            		problemSettingUpBeacon();
				                }
       				 
							}
						}); 
					}
        			 
        		 }, 15000);
	        
            } 
            else if (newState == BluetoothProfile.STATE_DISCONNECTED) 
            {
                // A disconnect ends the Bluetooth stage: after the perimeter write it counts as
                // success, before it, including a drop in the middle of the chain, as failure,
                // which reverts and closes the screen.
                connectionState = STATE_DISCONNECTED;
                Log.v("", "Disconnected");
                
                //Hide the progress dialog
                if(progressDialog.isShowing())
                {
                	progressDialog.cancel();
                }
           		
           		if(settingsWritten)
           		{
           			beaconSetupComplete();
           		}
           		else
           		{
           			runOnUiThread(new Runnable() 
           			{
           				public void run() 
           				{
           					stopSetup();
           					problemSettingUpBeacon();
           				}
           			});
           		}
            }
        }

        @Override
        // New services discovered
        public void onServicesDiscovered(BluetoothGatt gatt, int status) 
        {
        	// Cancelling the services timer here keeps it from failing a setup that has moved on.
        	servicesDiscovered = true;
        	
        	servicesTimer.cancel();
        	
            //Browse for services, then find the characteristics used for the setup
            btServices = bluetoothGatt.getServices();
                        
            // Two services are matched by UUID string. One holds factory mode, perimeter mode and
            // the security characteristic and is walked twice, the second pass writing the
            // security value; the other holds power level. That security write starts the chain in
            // onCharacteristicWrite.
            for (BluetoothGattService s: btServices) 
            {
            	//Factory mode and perimeter mode are located on this service
            	if(s.getUuid().toString().equals("0000fff0-0000-1000-8000-00805f9b34fb"))
            	{
            		btCharacteristics = s.getCharacteristics();
            		for(BluetoothGattCharacteristic c: btCharacteristics)
            		{
            			if(c.getUuid().toString().equals("0000fffa-0000-1000-8000-00805f9b34fb"))
            			{
            				factoryModeCharacteristic = c;     				
            			}
            			
            			if(c.getUuid().toString().equals("0000fff1-0000-1000-8000-00805f9b34fb"))
            			{
            				perimeterModeCharacteristic = c;
            			}
            		}
            	}
            	

            	//Power level service
            	if(s.getUuid().toString().equals("00001804-0000-1000-8000-00805f9b34fb"))
            	{
            		btCharacteristics = s.getCharacteristics();
            		for(BluetoothGattCharacteristic c: btCharacteristics)
            		{
            			//Power level
            			if(c.getUuid().toString().equals("00002a07-0000-1000-8000-00805f9b34fb"))
            			{
            				powerLevelCharacteristic = c;	          			
            			}
            		}
            	}
            	
            	//Set up the security key
            	if(s.getUuid().toString().equals("0000fff0-0000-1000-8000-00805f9b34fb"))
            	{
            		btCharacteristics = s.getCharacteristics();
            		for(BluetoothGattCharacteristic c: btCharacteristics)
            		{
            			if(c.getUuid().toString().equals("0000fffc-0000-1000-8000-00805f9b34fb"))
            			{
            				securityCharacteristic = c;
            				securityCharacteristic.setValue(new byte[] { (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00 });
            				Log.v("", "Writing to security characteristic");
   				
            				bluetoothGatt.writeCharacteristic(securityCharacteristic);
            			}
            		}
            	}
            }   
        }

        @Override
        // Result of a characteristic read operation
        public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) 
        {
        	// Only the factory mode read, requested after the security write, is acted on.
        	Log.v("onCharacteristicRead()", characteristic.getUuid().toString());
        	
        	//If the beacon is in setup mode we must move it out of factory mode
        	if(characteristic.equals(factoryModeCharacteristic))
         	{
        		//Check if the setup bit is enabled
        		if(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0) == 1 || deletingBeaconSetup)
        		{
                    // A first byte of 1 or the delete path leads to a factory mode write of 1 when
                    // deleting and 0 otherwise, whose write callback goes on to the power level;
                    // otherwise the power level is written straight away.
                    factoryModeCharacteristic.setValue(prepareWriteToCharacteristics(0));
                    Log.v("", "Writing to factory mode");
                    bluetoothGatt.writeCharacteristic(factoryModeCharacteristic);
        		}
        		else
        		{
        			writePowerLevel();
        		}

         	}
        }
        
        // Writes the one-byte value from prepareWriteToCharacteristics(1); its write callback
        // continues with perimeter mode.
        public void writePowerLevel()
        {
            powerLevelCharacteristic.setValue(prepareWriteToCharacteristics(1));
            Log.v("", "Writing to power level");
            bluetoothGatt.writeCharacteristic(powerLevelCharacteristic);
        }

        @Override
        // Result of a characteristic write operation
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,int status)
        {
        	Log.v("onCharacteristicWrite()", characteristic.getUuid().toString());
        	
            // Each successful write starts the next step, in the order security, factory mode read
            // and maybe write, power level, perimeter mode, disconnect; a write with any other
            // status starts no next step.
            if(status == BluetoothGatt.GATT_SUCCESS) 
            {
            	if(characteristic.equals(securityCharacteristic))
            	{
            		bluetoothGatt.readCharacteristic(factoryModeCharacteristic);
            	}
            	
            	if(characteristic.equals(factoryModeCharacteristic))
            	{
                    writePowerLevel();
            	}
            	
            	if(characteristic.equals(powerLevelCharacteristic))
            	{
                    perimeterModeCharacteristic.setValue(prepareWriteToCharacteristics(2));
                    Log.v("", "Writing to perimeter mode");
                    bluetoothGatt.writeCharacteristic(perimeterModeCharacteristic);
            	}
            	
            	if(characteristic.equals(perimeterModeCharacteristic))
            	{
            		Log.v("", "Setup Complete");
            		// Set before disconnecting so the disconnect callback treats the link loss as
            		// the end of a finished setup.
            		settingsWritten = true;
            		bluetoothGatt.disconnect();
            	}
            }
        }
    };


	/************************************************************************
	 * Bluetooth Methods
	 ***********************************************************************/
	
	
    private void scanLeDevice(final boolean enable) 
    {    
    	// The adapter is fetched on every call from the manager created in onResume.
    	bluetoothAdapter = bluetoothManager.getAdapter(); 
    	
        if (enable) 
        {
        	//Start scanning
        	bluetoothAdapter.startLeScan(mLeScanCallback);    
        	
        	//Create a timer to ensure that a connection or discovery is made in the allotted time
        	connectionTimer = new Timer();
        	// If no GATT connection is reported within 15 seconds of the scan starting, the scan
        	// is stopped, any link dropped and the setup reverted; once connected,
        	// onConnectionStateChange cancels this timer.
        	connectionTimer.schedule(new TimerTask()
   		 	{
			 	@Override
				 	public void run() 
			 	{	
			 		runOnUiThread(new Runnable() 
			 		{
					 	public void run() 
					 	{
		                    if(!gattConnected)
		                    {
		                    	Log.v("", "connectionTimer stopping setup");
		                    	
		                    	//Ensure setup is disconnected
		                    	if(bluetoothGatt != null)
		                    	{
		                    		bluetoothGatt.disconnect();
		                    	}
		                    	
		                        bluetoothAdapter.cancelDiscovery();

		                    	connectionTimer.cancel();
		                    	
		                    	stopSetup();
		                    	
		                		problemSettingUpBeacon();
		                    }
			 		 	}
			 		}); 
			 	}
   		 	 }, 15000);
        	
            scanning = true;
        } 
        else 
        {
        	//Stop scanning
            bluetoothAdapter.stopLeScan(mLeScanCallback);        	
            scanning = false;

            scanResults.clear();
        }        
    }
    
    /**
     * Builds the one-byte value for step 0 (factory mode), 1 (power level) or 2 (perimeter mode).
     * The delete path gives 1, 0xE9 and 0; otherwise factory mode gets 0, power level follows the
     * stored range and perimeter mode gets 1 or 0. Example: range "Medium" gives (byte)0xFA, which
     * is -6 as an int, logged as -6 and written as the byte 0xFA.
     */
    public byte[] prepareWriteToCharacteristics(int characteristic)
    {
    	int value = 0;
    	byte[] valueToWrite = null;
    	
    	//Send the data to the beacon
    	
    	//Factory setting
    	if(deletingBeaconSetup)
    	{
    		if(characteristic == 0)
    		{
    			value = 1;
    		}
    		
    		if(characteristic == 1)
    		{
                // The cast gives a signed byte, so value holds -23. The narrowing below turns it
                // back into the single byte 0xE9.
                value = (byte)0xE9;
    		}
    		else if(characteristic == 2)
    		{
    			value = 0;
    		}
    	}
    	else
    	{
			//Factory Mode
	    	if(characteristic == 0)
			{
	    		value = 0;
			}
	    	else if(characteristic == 1)
			{
	    		
		        // The range is compared with these exact literals; any other text leaves value at
		        // 0, the same byte as Long.
		        if(selectedBeacon.getCommunicationRange().equals("Short"))
		        {
		        	value = (byte)0xE9;
		        }
		        else if(selectedBeacon.getCommunicationRange().equals("Medium"))
		        {
		        	value = (byte)0xFA;
		        }
		        else if(selectedBeacon.getCommunicationRange().equals("Long"))
		        {
		        	value = 0;
		        }
			}
	    	else if(characteristic == 2)
			{
		        if(selectedBeacon.getPerimeterMode())
		        {
		        	value = 1;
		        }  
		        //If the beacon is removed from perimeter mode
		        else
		        {
		        	value = 0;
		        }
			}      
    	}

        Log.v("VALUE:", String.format("%d", value));
    	
        try
        {
        	// Narrowing keeps the low eight bits, so the signed values above come back as the
        	// intended single bytes.
        	byte byteVal = (byte) value;
			valueToWrite = new byte[1];
			valueToWrite[0] = byteVal;
        }
        catch(Exception e)
        {
        	Log.v("Exception", e.getLocalizedMessage());
        }
        
        return valueToWrite;
    }

    
    /**
     * Stops scanning, empties the seen list and cancels the progress dialog; since that dialog
     * belongs to the Bluetooth stage, its dismiss listener then finds setupInProgress true and
     * resets the flags.
     */
    public void stopSetup()
    {
    	Log.v("", "Stop Setup called");
    	
    	scanLeDevice(false);
    	
    	scanResults.clear();
    	
		progressDialog.cancel();	
    }
    
    /**
     * Reverts the model after a failed Bluetooth stage and always finishes the activity. A copy
     * that was known is saved back, marked unknown first when deleting; a copy that was never
     * known means the beacon was new, so it is deleted from the model. Example: a first-time setup
     * whose connection times out deletes the beacon the save stage handed to the model and shows
     * the error toast.
     */
    public void problemSettingUpBeacon()
    {
    	//Set a variable here to ensure the second revert request is never sent
    	revertingSetup = true;
    	
        //Make sure this method isn't called twice
        if(!setupComplete)
        {
        	/*
        	 * Revert back to original settings
        	 */
			if(selectedBeaconCopy.isKnown())
			{
				//If the setup was being deleted, mark the beacon as unknown
				if(deletingBeaconSetup)
				{
					selectedBeaconCopy.setKnown(false);
				}

				Model.getInstance().getBeacons().saveBeacon(getBaseContext(), selectedBeaconCopy, selectedBeaconCopy, false);
			}
			else
			{
				Model.getInstance().getBeacons().deleteBeacon(getBaseContext(), selectedBeacon, selectedBeaconCopy);
				
				selectedBeacon.setKnown(false);
			}
			
			// Marks the revert as done so a later failure report in the same setup skips it.
			setupComplete = true;
       		revertingSetup = false;
       		sendSetupToBeacon = false;
       		servicesDiscovered = false;
			
			Toast.makeText(this, getResources().getString(R.string.BeaconSetup_ErrorDuringSetup), Toast.LENGTH_SHORT).show();
        }
        
		activity.finish();
    }
   
    
    /**
     * Runs after the disconnect that follows the perimeter write. Unless a revert is running, it
     * stops the scan, records the new values in selectedBeaconCopy so it matches what the beacon
     * now holds, shows a deleted or completed toast and finishes.
     */
    public void beaconSetupComplete()
	{
		if(!revertingSetup)
		{
			stopSetup();
			
			servicesDiscovered = false;
			
			setupComplete = true;

			//Save original Beacon settings in case of revert
    		selectedBeaconCopy.setBeaconId(selectedBeacon.getBeaconId());
    		selectedBeaconCopy.setBeaconName(selectedBeacon.getBeaconName());
    		selectedBeaconCopy.setBatteryLevel(selectedBeacon.getBatteryLevel());
    		selectedBeaconCopy.setMACAddress(selectedBeacon.getMACAddress());
    		selectedBeaconCopy.setPerimeterMode(selectedBeacon.getPerimeterMode());
    		selectedBeaconCopy.setPerimeterAlert(selectedBeacon.getPerimeterAlert());
    		selectedBeaconCopy.setCommunicationRange(selectedBeacon.getCommunicationRange());
    		selectedBeaconCopy.setConnectable(selectedBeacon.isConnectable());
    		selectedBeaconCopy.setKnown(selectedBeacon.isKnown());
    		selectedBeaconCopy.setLatitude(selectedBeacon.getLatitude());
    		selectedBeaconCopy.setLongitude(selectedBeacon.getLongitude());
			
			//Finish the Activity and let the user know the procedure was successful
			runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					if(deletingBeaconSetup)
					{
						deletingBeaconSetup = false;
						
						Toast.makeText(activity, getResources().getString(R.string.BeaconSetup_DeletedBeacon), Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(activity, getResources().getString(R.string.BeaconSetup_BeaconSetupComplete), Toast.LENGTH_SHORT).show();
					}
				}
			});
			
			activity.finish();
		}
	}
	
	/**
	 * Stops scanning, closes the GATT client and drops the dialog and device references; nulling
	 * the static progressDialog makes later static callbacks skip their dialog handling.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		Log.v("", "onDestroy()");

		scanLeDevice(false);
		
		if(bluetoothGatt != null)
		{
			bluetoothGatt.close();
		}
		bluetoothGatt = null;
		bluetoothDevice = null;
		saveDialog = null;
		deleteDialog = null;
		progressDialog = null;
	}

    /**
     * Creates the Bluetooth manager and a fresh seen-device list on every resume, before any scan
     * can start, and closes the screen if the login is no longer valid.
     */
    @Override
	public void onResume()
	{
		super.onResume();
    	
    	//Get the Bluetooth manager
        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        scanResults = new ArrayList<BluetoothDevice>();

        //Ensure this login is valid
		if(!Model.getInstance().getLogin().isLoggedIn())
		{
			Log.v("", "Not logged in anymore");
			activity.finish();
		}
	}
}
