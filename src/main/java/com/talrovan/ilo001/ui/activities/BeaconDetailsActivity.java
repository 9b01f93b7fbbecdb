/*
 * Scans for Bluetooth LE devices whose names start with "ILOC" and reads each one's battery level
 * and range from its advertised bytes. It merges those readings with the beacons stored in the app
 * model and lets the user pick one to view its status or open the setup screen. Each time the
 * activity resumes, it clears its lists, refreshes the stored beacons in the background, and when
 * that finishes rebuilds the known list and spinner and starts a 20-second scan. Every
 * advertisement is handled on the UI thread through createBeacon, which ends in
 * discoveryRefreshed. That call redraws the RSSI grid and rebuilds the spinner of known beacons
 * not currently in range. The lists, selectedBeacon, mScanning and scanTimer are shared by all of
 * these steps.
 */
package com.talrovan.ilo001.ui.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talrovan.ilo001.R;
import com.talrovan.ilo001.model.Model;
import com.talrovan.ilo001.operations.Operation;
import com.talrovan.ilo001.operations.OperationCreator;
import com.talrovan.ilo001.operations.OperationDelegate;
import com.talrovan.ilo001.ui.adapter.HidingSpinnerAdapter;
import com.talrovan.ilo001.ui.widgets.SameSelectionSpinner;
import com.quadario.model.beacons.Beacon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class BeaconDetailsActivity extends Activity {

	//Start of variable declarations
	private static final long SCAN_PERIOD = 20000;
	
	/**
	 * Holds one TextView per beacon shown, placed vertically by signal strength; updateGrid
	 * rebuilds it completely on each refresh.
	 */
	LinearLayout gridLayout;
	
	/**
	 * A new Timer is created on every scan start; stopScan cancels the current one.
	 */
	Timer scanTimer;
	
	private BluetoothManager bluetoothManager;
	private BluetoothAdapter bluetoothAdapter;
	
	private DisplayMetrics displaymetrics;
	int screenHeight;
	int screenWidth;
	
	PopupWindow overlay;
	PopupWindow statusPopup;
	
	/**
	 * Every named device seen during scans, with no duplicates; onResume clears it.
	 */
	ArrayList<BluetoothDevice> scanResults;
	/**
	 * Beacons seen in the current scan, matched by MAC address; startScan and onResume empty it.
	 */
	ArrayList<Beacon> discoveredBeacons;
	ArrayList<Beacon> previouslyKnownBeacons;
	/**
	 * Its order matches the spinner entries, so a spinner position indexes straight into this
	 * list.
	 */
	ArrayList<Beacon> previouslyKnownBeaconsOutOfRange;
	
	Beacon selectedBeacon;
	
	boolean mScanning;
	
	Button btnScan;
	Button btnStatus;
	Button btnSetup;
	Button btnCloseStatusPopup;
	
	HidingSpinnerAdapter spinnerArrayAdapter;
	
	/**
	 * Lets the spinner listener ignore the selection event that fires once right after the adapter
	 * is set.
	 */
	boolean firstSpinnerSelection;
	
	SameSelectionSpinner spinner;
	EditText selectedBeaconTextBox;
	
	ProgressBar progressIndicator;
	
	ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		// Title removal must happen before setContentView.
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.beacondetailsscreen);
				
		displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        screenHeight = displaymetrics.heightPixels;
		
		bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		// The adapter is used by checkBluetooth and scanLeDevice, so it must be set before either
		// runs.
		bluetoothAdapter = bluetoothManager.getAdapter();
		
		checkBluetooth();
		
		gridLayout = (LinearLayout) findViewById(R.id.beaconScanResultsLayout);
		LayoutParams gridParams = gridLayout.getLayoutParams();
		// The grid takes 34% of the screen height and starts 15% down; for a 1000-pixel screen it
		// spans 150 to 490.
		gridParams.height = (int) (screenHeight * 0.34);
		gridLayout.setY((int) (screenHeight * 0.15));
		
		// The separator line, the selected-beacon box and the spinner all sit at the grid's bottom
		// edge (490 in that example).
		float lineY = gridLayout.getY() + (int)(screenHeight * 0.34);
		
		LinearLayout lineLayout = (LinearLayout) findViewById(R.id.lineLayout);
		lineLayout.setY(lineY);
		
		EditText selectedBeaconText = (EditText) findViewById(R.id.SelectedBeaconText);
		selectedBeaconText.setY(lineY);
		
		spinner = (SameSelectionSpinner) findViewById(R.id.previouslyKnownBeaconSpinner);
		spinner.setY(lineY);		
		
		scanResults = new ArrayList<BluetoothDevice>();
		discoveredBeacons = new ArrayList<Beacon>();
		previouslyKnownBeacons = new ArrayList<Beacon>();
		previouslyKnownBeaconsOutOfRange = new ArrayList<Beacon>();
		
		createScanningView();
	}
	
	//Creates the initial scanning view
	@SuppressWarnings("deprecation")
	private void createScanningView() {
		// The known list must be filled before the spinner is built, because the spinner lists
		// entries taken from it.
		updatePreviouslyKnownBeacons();
		
		createPreviouslyKnownBeaconSpinner();
		
		//Sets up the text box which reflects the most recently selected beacon
		selectedBeaconTextBox = (EditText) findViewById(R.id.SelectedBeaconText);
		// With no key listener the box cannot be typed into, but it still takes clicks, which open
		// the spinner.
		selectedBeaconTextBox.setKeyListener(null);
		selectedBeaconTextBox.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A spinner with no child views has no out-of-range beacons to show, so a toast is
				// shown instead of an empty dropdown.
				if(spinner.getChildCount() == 0)
				{
					noPreviouslyKnownBeacons();
				}
				else
				{
					spinner.performClick();
				}
			}
		});
		
		//Sets up the scan button's onclick actions
		btnScan = (Button) findViewById(R.id.btn_scan);
		btnScan.setOnClickListener(new OnClickListener() { 
			@Override
			public void onClick(View v) { 

				// The button toggles by comparing its own label to the stop string, so its label
				// is what holds the scan state it shows.
				if(btnScan.getText().equals(getResources().getString(R.string.BeaconDetails_StopButton)))
				{
					stopScan();
				}
				else
				{
					startScan();
				}

			} 
			
		});
		
		//Sets up the status button's onclick actions
		btnStatus = (Button) findViewById(R.id.btn_status); 
		btnStatus.setOnClickListener(new OnClickListener() { 
			@Override
			public void onClick(View v) { 				
				
				if(selectedBeacon == null)
				{
					noBeaconSelected();
				}
				else
				{
					createStatusView();
				}
				
			} 
			
		});
		
		//Sets up the setup button's onclick actions
		btnSetup = (Button) findViewById(R.id.btn_setup);
		btnSetup.setOnClickListener(new OnClickListener() { 
			@Override
			public void onClick(View v) { 
				
				// Scanning is stopped before leaving the screen, whether or not a beacon is
				// selected.
				stopScan();
				
				if(selectedBeacon != null)
				{					
					// Each field of the selected beacon is passed as a separate extra under the
					// string keys below, which the setup screen has to read under the same keys.
					Intent intent = new Intent(getBaseContext(), BeaconSetupActivity.class);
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
				else
				{
					noBeaconSelected();
				}
				
			} 
			
		});		
	}

	//Creates the spinners that list previously known beacons
	public void createPreviouslyKnownBeaconSpinner()
	{
		ArrayList<String> beaconNames = new ArrayList<String>();
		
		ArrayList<String> previouslyKnownMACAddresses = new ArrayList<String>();
		ArrayList<String> discoveredMACAddresses = new ArrayList<String>();
		// Cleared here because this method rebuilds it from scratch on each discovery refresh.
		previouslyKnownBeaconsOutOfRange.clear();
		
		beaconNames.clear();
		previouslyKnownMACAddresses.clear();
		discoveredMACAddresses.clear();
		
		for(Beacon b: previouslyKnownBeacons)
		{
			previouslyKnownMACAddresses.add(b.getMACAddress());
		}
		
		for(Beacon b: discoveredBeacons)
		{
			discoveredMACAddresses.add(b.getMACAddress());
		}
		
		// The spinner lists only known beacons whose MAC is not among the discovered ones. Names
		// are added once each, and the out-of-range list takes the beacon of each name, so a
		// spinner position picks the beacon at the same position.
		for(int i = 0; i < previouslyKnownMACAddresses.size(); i++)
		{
			if(!discoveredMACAddresses.contains(previouslyKnownMACAddresses.get(i)))
			{
				if(!beaconNames.contains(previouslyKnownBeacons.get(i).getBeaconName()))
				{
					beaconNames.add(previouslyKnownBeacons.get(i).getBeaconName());					
					previouslyKnownBeaconsOutOfRange.add(previouslyKnownBeacons.get(i));
				}
			}
		}
		
		spinner = (SameSelectionSpinner) findViewById(R.id.previouslyKnownBeaconSpinner);
		// A new adapter and listener are installed on each call, so the dropdown always reflects
		// the latest known and discovered lists.
		spinnerArrayAdapter = new HidingSpinnerAdapter(this, android.R.layout.simple_spinner_item, beaconNames);
		spinnerArrayAdapter.setDropDownViewResource(R.layout.beacondetailsscreen_list_item);
		spinner.setAdapter(spinnerArrayAdapter);
		
		spinnerArrayAdapter.remove("");
		
		// Reset with every rebuild, because setting a new adapter makes the spinner report a
		// selection again.
		firstSpinnerSelection = true;
		
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, final int pos,
					long id) {
				
				if(!firstSpinnerSelection)
				{
					// pos indexes the out-of-range list, which was built in the same order as
					// beaconNames.
					selectBeacon(previouslyKnownBeaconsOutOfRange.get(pos));
					Log.v("Selected", previouslyKnownBeaconsOutOfRange.get(pos).getBeaconName());
					
					// The spinner is hidden after a pick; the text box shows the chosen name and
					// reopens the spinner when tapped.
					spinner.setVisibility(View.INVISIBLE);
				}
				firstSpinnerSelection = false;
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				spinner.setVisibility(View.INVISIBLE);				
			}
		});		
	}
	
	//Creates the battery status view
	public void createStatusView()
	{
		// Requires selectedBeacon to be non-null; the status button checks this before calling.
		stopScan();
		
		//Draws the overlay
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View overlayLayout = inflater.inflate(R.layout.beaconstatusoverlay, (ViewGroup)findViewById(R.id.status_overlay));
		// The overlay covers the whole screen with a faded layer under the data popup.
		overlay = new PopupWindow(overlayLayout, screenWidth, screenHeight, true);
		overlay.setAnimationStyle(R.style.FadeAnimation);
		overlay.showAtLocation(overlayLayout, Gravity.FILL_HORIZONTAL, 0, 0);
		
		//Draws the popup that contains the data
		View popupLayout = inflater.inflate(R.layout.beaconstatusscreen, (ViewGroup) findViewById(R.id.status_popup));
		// The popup is 20 pixels wider than the screen and offset by -10, so it overhangs both
		// side edges; it is one third of the screen tall.
		statusPopup = new PopupWindow(popupLayout, screenWidth + 20, screenHeight / 3, true);
		statusPopup.setAnimationStyle(R.style.SlideAnimation);
		statusPopup.showAtLocation(popupLayout, Gravity.BOTTOM, -10, -10);
		
		LinearLayout dataLayout = (LinearLayout) popupLayout.findViewById(R.id.status_popup_data);
		LinearLayout background = (LinearLayout) popupLayout.findViewById(R.id.status_popup_background);
		
		TextView timestamp = (TextView) background.findViewById(R.id.textViewTimestampLabel);
		
		// Only non-connectable beacons get the timestamp label, which states when their battery
		// reading was taken.
		if(selectedBeacon.isConnectable() == false)
		{
			// getDisplayLanguage gives the language name in the default locale, so a French locale
			// reads "français" and matches "fr".
			if(Locale.getDefault().getDisplayLanguage().startsWith("fr"))
			{
				timestamp.setText(String.format("Niveau de la batterie \u00e0 partir de %s", selectedBeacon.getBeaconTimestamp()));
			}
			else
			{
				timestamp.setText(String.format("Battery level as of %s", selectedBeacon.getBeaconTimestamp()));
			}
		}
		
		TextView name = (TextView) dataLayout.findViewById(R.id.textView_Name);		
		TextView range = (TextView) dataLayout.findViewById(R.id.textView_Range);		
		TextView battery = (TextView) dataLayout.findViewById(R.id.textView_Battery);
		
		name.setText(selectedBeacon.getBeaconName());
		
		if(selectedBeacon.getPerimeterMode())
		{
			range.setText(getResources().getString(R.string.BeaconDetails_Perimeter));
		}
		else
		{
			// The range text comes from getCommunicationRange: a Short, Medium or Long string, the
			// raw hex pair, or empty when the name was not found.
			range.setText(selectedBeacon.getCommunicationRange());
		}
		
		battery.setText(String.format("%d%%", selectedBeacon.getBatteryLevel()));
		
		ImageView batteryLevelImage = (ImageView) dataLayout.findViewById(R.id.batteryImageView);
		// Battery colour bands: 25 and up is green, 10 to 24 is yellow, below 10 is red; for
		// example 12 shows yellow.
		if(selectedBeacon.getBatteryLevel() >= 25)
		{
			batteryLevelImage.setBackgroundResource(R.drawable.battery_green);
		}
		else if(	selectedBeacon.getBatteryLevel() >= 10 &&
					selectedBeacon.getBatteryLevel() < 25)
		{
			batteryLevelImage.setBackgroundResource(R.drawable.battery_yellow);
		}
		else if(selectedBeacon.getBatteryLevel() < 10)
		{
			batteryLevelImage.setBackgroundResource(R.drawable.battery_red);
		}
			
		//Assigns an onclick listener on the popup layout to close the popup and the overlay
		popupLayout.setOnClickListener(new OnClickListener() {					
		@Override
			public void onClick(View v) {					
				
				statusPopup.dismiss();
				overlay.dismiss();
			}
		});
	}
	
	//Updates the beacon grid
	private void updateGrid()
	{
		Log.v("", "Update grid");
		// The grid is rebuilt from nothing, so any earlier highlight of a selected beacon is lost.
		gridLayout.removeAllViews();
		
		Collections.sort(discoveredBeacons, Beacon.BeaconRSSIComparator);		
		
		// With more than five beacons, only five are kept: the last five in the order
		// BeaconRSSIComparator gives. With seven, the list is copied, emptied, refilled from the
		// copy's tail, and then sorted again.
		if(discoveredBeacons.size() > 5)
		{
			ArrayList<Beacon> tempArray = new ArrayList<Beacon>();
			for(int i = 0; i < discoveredBeacons.size(); i++)
			{
				tempArray.add(discoveredBeacons.get(i));
			}
			discoveredBeacons.removeAll(discoveredBeacons);
			for(int i = 0; i < 5; i++)
			{	
				
				discoveredBeacons.add(tempArray.get(tempArray.size() - 1));				
				if(!tempArray.isEmpty())
				{
					tempArray.remove(tempArray.size() - 1);
				}
			}
			
			Collections.sort(discoveredBeacons, Beacon.BeaconRSSIComparator);
		}
		
		for(int i = 0; i < discoveredBeacons.size(); i++)
		{
			final TextView tv = new TextView(this);
			// The click handler keeps a new Beacon built from this entry's values, so the
			// selection is a separate object from the list entry, which later refreshes modify.
			final Beacon tempBeacon = new Beacon(discoveredBeacons.get(i).getBeaconId(),
												 discoveredBeacons.get(i).getBluetoothDevice(),
												 discoveredBeacons.get(i).getBeaconName(),
												 discoveredBeacons.get(i).getBatteryLevel(),
												 discoveredBeacons.get(i).getRSSI(),
												 discoveredBeacons.get(i).getMACAddress(),
												 discoveredBeacons.get(i).getPerimeterMode(),
												 discoveredBeacons.get(i).getPerimeterAlert(),
												 discoveredBeacons.get(i).getCommunicationRange(),
												 discoveredBeacons.get(i).isConnectable(),												 
												 discoveredBeacons.get(i).isKnown(),
												 discoveredBeacons.get(i).getLatitude(),
												 discoveredBeacons.get(i).getLongitude(),
												 discoveredBeacons.get(i).getBeaconTimestamp());
			
			tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.beacon, 0, 0, 0);
			
			tv.setText(" " + discoveredBeacons.get(i).getBeaconName());
			tv.setTextColor(getResources().getColor(R.color.iLocRed));
			tv.setTextSize(18);
			// Every label is placed 100 pixels left of the screen's horizontal centre.
			tv.setX((screenWidth / 2) - 100);
			
			int yPosition = getYPosition(discoveredBeacons.get(i).getRSSI());
			
			tv.setY(yPosition);
			Log.v("", tv.getText() + " added to view");
			
			gridLayout.addView(tv);

			tv.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					stopScan();
					selectBeacon(tempBeacon);
					// All grid children are TextViews added by this method, so the cast holds.
					// Every label is reset to red, then the tapped one is turned black.
					for(int i = 0; i < gridLayout.getChildCount(); i++)
					{
						TextView temp = (TextView) gridLayout.getChildAt(i);
						temp.setTextColor(getResources().getColor(R.color.iLocRed));
					}
					tv.setTextColor(getResources().getColor(R.color.Black));
				}
			});
		}
	}
	
	//Gets the corresponding y-axis value based on the given RSSI value
	private int getYPosition(int rssi)
	{
		// Placement uses the tens digit of the RSSI's magnitude. The base position is 30 pixels
		// above the grid's bottom, and the grid height is split into eighths.
		int value = Math.abs(rssi);
		
		LayoutParams gridParams;
		gridParams = gridLayout.getLayoutParams();
		
		int yPosition = gridLayout.getBottom() - 30;
		
		int gridSection = gridParams.height / 8;
		
		value = value / 10;
		
		// Worked case: grid height 340 gives sections of 42. An RSSI of -85 gives 8, so the label
		// is drawn 7 × 42 = 294 pixels above the base. A tens value of exactly 12 matches no
		// branch and stays at the base.
		if(value > 6 && value < 12)
		{
			switch(value)
			{
				case 7:
					yPosition -= gridSection * 6;
				break;
				case 8:
					yPosition -= gridSection * 7;
				break;
				case 9:
					yPosition -= gridSection * 8;
				break;
				case 10:
					yPosition -= gridSection * 9;
				break;
				case 11:
					yPosition -= gridSection * 10;
				break;					
			}
		}
		else if(value <= 6)
		{
			yPosition -= gridSection * 5;	
		}
		else if(value > 12)
		{
			yPosition -= gridSection * 11;
		}
		
		return yPosition;
	}
	
	//Refreshes the dropdown, spinner and grid after a scan
	public void discoveryRefreshed()
	{
		// Order matters: reload the known beacons, merge their stored data into the discovered
		// ones, redraw the grid, then rebuild the spinner, which excludes the discovered MACs.
		updatePreviouslyKnownBeacons();
		updateBeacons();		
		updateGrid();		
		createPreviouslyKnownBeaconSpinner();		
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// All state is reset on every resume, so returning from setup always repeats the database
		// refresh and a fresh scan.
		gridLayout.removeAllViews();
		selectedBeacon = null;
		selectedBeaconTextBox.setText("");
		scanResults.clear();
		discoveredBeacons.clear();
		previouslyKnownBeacons.clear();
		previouslyKnownBeaconsOutOfRange.clear();
		// refreshAll starts the scan itself once the background refresh completes.
		refreshAll();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Scanning is stopped whenever the activity leaves the foreground, so the scan callback
		// does not keep updating views.
		stopScan();
	}
	
	//Toast to alert the user that they have not selected a beacon
	public void noBeaconSelected()
	{		
		Toast.makeText(this, getResources().getString(R.string.BeaconDetails_SelectInstructions), Toast.LENGTH_SHORT).show();
	}
	
	//Toast to alert the user that there are no out-of range beacons in the database
	public void noPreviouslyKnownBeacons()
	{
		Toast.makeText(this, getResources().getString(R.string.BeaconDetails_NoneOutOfRange), Toast.LENGTH_SHORT).show();
	}
	
	//Checks to make sure that bluetooth LE is supported and turned on
	@SuppressLint("NewApi")
	private void checkBluetooth() {
		// Only warns the user; the screen carries on and its setup runs either way.
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) { // Check if there's Bluetooth LE on the device
			
			Toast.makeText(this, getResources().getString(
					R.string.BeaconDetails_BTLENotSupported), Toast.LENGTH_SHORT).show();
		} else if (!bluetoothAdapter.isEnabled()) {
			Toast.makeText(this, getResources().getString(
					R.string.BeaconDetails_BTLENotEnabled), Toast.LENGTH_SHORT).show();
		}
	}
	
	//Starts the scan for beacons for 20 seconds
	public void startScan()
	{		
		// scanLeDevice(true) always sets mScanning, so the block below runs after every start.
		scanLeDevice(true);
		
		if(previouslyKnownBeacons.isEmpty())
		{
			Log.v("", "PreviouslyKnownBeacons is empty");
			// An empty known list is reloaded from the model here, before this scan's results are
			// cleared.
			discoveryRefreshed();
		}
		
		if(mScanning)
		{
			gridLayout.removeAllViews();
			// Clearing the discovered list and the selection makes each scan start from an empty
			// grid.
			discoveredBeacons.removeAll(discoveredBeacons);
			selectedBeacon = null;
			selectedBeaconTextBox.setText("");
			btnScan.setText(R.string.BeaconDetails_StopButton);
			
			progressIndicator = (ProgressBar) findViewById(R.id.progress);
			progressIndicator.setVisibility(View.VISIBLE);
			progressIndicator.animate();
		}
	}
	
	//Stops the scan
	public void stopScan()
	{	
		// Can be called when no scan is running: the adapter is then left alone, and only the
		// timer, button label and progress bar are reset.
		scanLeDevice(false);
		
		if(!mScanning)
		{
			//The timer only exists once a scan has been started
			if(scanTimer != null)
			{
				scanTimer.cancel();
			}
			btnScan.setText(R.string.BeaconDetails_ScanButton);
			progressIndicator = (ProgressBar) findViewById(R.id.progress);
			progressIndicator.setVisibility(View.GONE);		
		}
	}
	
	//Manages the start and stop functionality of the Bluetooth LE scanner
	@SuppressLint("NewApi")
	private void scanLeDevice(final boolean enable) {
		if (enable) {
			// Set before the scan starts, because startScan reads it right after this call
			// returns.
			mScanning = true;
			bluetoothAdapter.startLeScan(mLeScanCallback);
						
			scanTimer = new Timer();
			// After SCAN_PERIOD (20000 ms, that is 20 seconds) the timer thread hands stopScan to
			// the UI thread, since it touches views.
			scanTimer.schedule(new TimerTask(){
				
				@Override
				public void run()
				{
					runOnUiThread(new Runnable(){

						@Override
						public void run() {
							stopScan();
							
						}
						
					});
				}
			}, SCAN_PERIOD);
			
		} else if(mScanning){
			Log.v("", "Stop Scanning");
			bluetoothAdapter.stopLeScan(mLeScanCallback);
			mScanning = false;				
		}		
	}
	
	//Ble Scan callback
	//Invoked when a beacon is discovered
	@SuppressLint("NewApi")
	private LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,
				final byte[] scanRecord) {

			// The scan callback can run off the UI thread, and the lists and views below must only
			// be touched on the UI thread.
			runOnUiThread(new Runnable() {

				@SuppressLint("NewApi")
				@Override
				public void run() {						
	
					
					// Devices without a name, or with an empty name, are skipped entirely.
					if(device.getName() != null)
					{			
						if(!device.getName().isEmpty())
						{
							if(!scanResults.contains(device))
							{
								scanResults.add(device);
							}
							
							// Only names starting with "ILOC" become beacons; other named devices
							// are only recorded in scanResults.
							if(device.getName().startsWith("ILOC"))
							{
								createBeacon(device, rssi, scanRecord);
							}							
						}
					}					
				}
			});

		}
	};	
	
	//Gets the hex representation of advertised data
	public String getHex(byte[] bytes) {
		StringBuilder result = new StringBuilder();
		for (byte b : bytes) {
			// Two digits per byte, so 5 becomes "05". Negative bytes print as their unsigned value,
			// so -1 becomes "FF".
			result.append(String.format("%02X", b));
		}
		
		return result.toString();
	}
	
	//Converts a string of hex characters to a decimal value
	public String hexToDecimalString(String hex)
	{
		// Each pass overwrites decimal, so the result is the value of the last full two-character
		// pair: "4B" gives "75", and "0A4B" also gives "75". A trailing odd character is ignored.
		int decimal = 0;
		for (int i = 0; i < hex.length() - 1; i += 2)
		{
			decimal = Integer.parseInt(hex.substring(i, i + 2), 16);			
		}
		
		return String.format("%d", decimal);
	}
	
	//Converts a string to a string of ascii hex characters
	static String stringToHex(String string) {
		 // Each character becomes its code in lower-case hex, padded with a space to two places
		 // and separated by spaces: "AB" gives "41 42". The 200 is only the builder's starting
		 // capacity.
		 StringBuilder buf = new StringBuilder(200);
		 for (char ch: string.toCharArray()) {
		   if (buf.length() > 0) buf.append(' ');
		   buf.append(String.format("%2x", (int) ch));
		 }
		 return buf.toString();
		 }
	
	//Gets a beacon's battery level as it appears in the advertised data
	public int getBatteryLevel(String data, String mac)
	{
		// The battery value is the two hex digits right after the MAC address in the advertised
		// hex. If the MAC digits sit at index 10 with length 12, the pair at 22 and 23 is read,
		// and "4B" gives 75.
		String hexData = data.replaceAll(" ", "");
		String macAddress = mac.replaceAll("[:]", "");
		
		int batteryLocation = hexData.indexOf(macAddress) + macAddress.length();
		// A missing MAC address, or fewer than two characters after it, yields a battery level of
		// 0.
		if(hexData.indexOf(macAddress) < 0 || batteryLocation + 2 > hexData.length())
		{
			return 0;
		}
		String batteryLevelString = hexToDecimalString(hexData.substring(batteryLocation,  batteryLocation + 2));
		int batteryLevel = Integer.valueOf(batteryLevelString);
		
		return batteryLevel;
	}
	
	//Gets a beacon's communication range as it appears in the advertised data
	public String getCommunicationRange(String data, String name)
	{
		String hexData = data.replaceAll(" ", "");
		// The name's hex in the same form as the data: no spaces, upper case.
		String nameHex = stringToHex(name).replaceAll(" ", "").toUpperCase();
		
		// The range byte is the pair right after the name's bytes in the advertised hex. A missing
		// name, or fewer than two characters after it, yields an empty string.
		int rangeLocation = hexData.indexOf(nameHex) + nameHex.length();
		if(hexData.indexOf(nameHex) < 0 || rangeLocation + 2 > hexData.length())
		{
			return "";
		}
		String range = hexData.substring(rangeLocation, rangeLocation + 2);
		
		// "e9" maps to the short label, "fa" to medium, and any pair starting with "0" to long.
		// Any other pair is returned as its raw hex.
		if(range.equalsIgnoreCase("e9"))
		{
			range = getResources().getString(R.string.BeaconDetails_Short);
		}
		else if(range.equalsIgnoreCase("fa"))
		{
			range = getResources().getString(R.string.BeaconDetails_Medium);
		}
		else if(range.startsWith("0"))
		{
			range = getResources().getString(R.string.BeaconDetails_Long);
		}		
		
		return range;
	}
	
	//Gets a beacon's perimeter mode based on its advertised name
	public boolean getPerimeterMode(String name)
	{
		// Only the name "ILOC-DOOR" (in any letter case) gives true; every other name, including
		// "ILOC-WT", gives false.
		boolean perimeterMode = false;
		
		if(name.equalsIgnoreCase("ILOC-WT"))
		{
			perimeterMode = false;
		}
		else if(name.equalsIgnoreCase("ILOC-DOOR"))
		{
			perimeterMode = true;
		}
		
		return perimeterMode;
	}
	
	//Updates the discovered beacon list to reflect the current status of the beacon database
	private void updateBeacons()
	{
		// Stored data wins for every discovered beacon whose MAC matches a known one: id, name,
		// alert and location are copied over, and the beacon is marked known and connectable.
		for(Beacon db: discoveredBeacons)
		{
			for(Beacon kb: previouslyKnownBeacons)
			{
				if(db.getMACAddress().equals(kb.getMACAddress()))
				{
					db.setBeaconId(kb.getBeaconId());
					db.setBeaconName(kb.getBeaconName());
					db.setPerimeterAlert(kb.getPerimeterAlert());
					db.setKnown(true);
					db.setConnectable(true);
					db.setLatitude(kb.getLatitude());
					db.setLongitude(kb.getLongitude());
				}
			}
		}
		
		for(Beacon db: discoveredBeacons)
		{
			// Discovered beacons with no stored match get id 0 and zero coordinates.
			if(!db.isKnown())
			{
				db.setBeaconId(0);
				db.setLatitude("0.000000");
				db.setLongitude("0.000000");
			}			
		}
	}
	
	//Creates a beacon from a BluetoothLe advertisement
	private void createBeacon(BluetoothDevice device, int rssi, byte[] advData)
	{
		boolean exists = false;
		
		String advertisedData = getHex(advData);
		
		// The address without colons has 12 hex digits; substring(8) keeps the last four, so the
		// id is "BB" followed by those four digits.
		String macString = device.getAddress().replace(":", "").substring(8);		

		Beacon beacon = new Beacon(device,
									"BB" + macString,
									getBatteryLevel(advertisedData, device.getAddress()),
									rssi,
									device.getAddress(),
									getPerimeterMode(device.getName()),
									getCommunicationRange(advertisedData, device.getName()),
									true,
									false);	
		
		// RSSI is raised by 23 for Short and by 6 for Medium. This applies only when the range
		// text equals those words, ignoring case, so it depends on what the resource strings
		// contain.
		if(beacon.getCommunicationRange().equalsIgnoreCase("Short"))
		{
			int newRSSI = rssi + 23;
			beacon.setRSSI(newRSSI);
		}
		else if(beacon.getCommunicationRange().equalsIgnoreCase("Medium"))
		{
			int newRSSI = rssi + 6;
			beacon.setRSSI(newRSSI);
		}
		
		// A repeat advertisement from a beacon already listed only updates its RSSI; the other
		// values from its first sighting are kept.
		for(Beacon b: discoveredBeacons)
		{
			if(b.getMACAddress().equals(beacon.getMACAddress()))
			{
				b.setRSSI(beacon.getRSSI());
				exists = true;
			}
		}
		
		if(!exists)
		{
			discoveredBeacons.add(beacon);
		}
		
		// The whole view is refreshed on every advertisement received.
		discoveryRefreshed();
		
	}

	//Refreshes the beacon database
	public void refreshAll()
	{
		Log.v("", "Refresh all");
		
		// The dialog is created on the UI thread; it is cancelled once the refresh operation
		// completes.
		runOnUiThread(new Runnable() {

			public void run() {
				progressDialog = ProgressDialog.show(BeaconDetailsActivity.this,
						"", getResources().getString(R.string.BeaconDetails_RefreshingKnown),
						false);
			}
		});		
		

		Operation op = OperationCreator.createBeaconsRefreshOperation(getBaseContext());
		op.setOperationDelegate(new OperationDelegate() {

			public void operationDidComplete(Operation operation,
					Boolean success) {				
				Log.v("", "Refresh operation completed");
				
				// The spinner and scan touch views, so the completion work is handed to the UI
				// thread.
				runOnUiThread(new Runnable() {

					public void run() {
						updatePreviouslyKnownBeacons();
						createPreviouslyKnownBeaconSpinner();
						startScan();
					}
				});

				progressDialog.cancel();
				
			}

			// A failed refresh is only logged; no scan is started.
			public void operationDidFail(Operation operation, Throwable throwable) {
				Log.v("", "Refresh operation failed");
			}
		});

		op.executeAsynchrone();		

	}
	
	//Adds beacons from the beaconDatabase to the previouslyKnownBeacons array
	public void updatePreviouslyKnownBeacons()
	{
		previouslyKnownBeacons.clear();
		
		// The list is rebuilt in the order that getBeaconsById returns.
		for(Beacon b: Model.getInstance().getBeacons().getBeaconsById())
		{
			previouslyKnownBeacons.add(b);
		}
	}
	
	/**
	 * Used by both the grid and the spinner; the text box shows the chosen beacon's name.
	 */
	public void selectBeacon(Beacon beacon)
	{
		selectedBeacon = beacon;
		selectedBeaconTextBox.setText(beacon.getBeaconName());		
	}

}
