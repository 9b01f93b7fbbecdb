/*
 * Robolectric tests of finding beacons with a Bluetooth LE scan, showing their status, and setting
 * up, renaming and deleting them. Results are checked both on the server and in the
 * characteristics the app writes. Each beacon is a shadow device whose GATT connection offers two
 * services and keeps its characteristics in devices. The device's callbacks are passed on to the
 * app on a single Bluetooth thread. Scans are fed by calling every registered LE scan callback
 * with a hand-built advertisement, and waitFor polls while the app's operations and the Bluetooth
 * thread catch up.
 */
package com.talrovan.ilo001;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.quadario.model.beacons.Beacon;
import com.talrovan.ilo001.model.Model;
import com.talrovan.ilo001.operations.OperationCreator;
import com.talrovan.ilo001.operations.PostOperationDelegate;
import com.talrovan.ilo001.ui.activities.BeaconDetailsActivity;
import com.talrovan.ilo001.ui.activities.BeaconSetupActivity;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BeaconsTest extends AppTestSupport {

	private static final String NEW_MAC = "C4:BE:84:05:0A:3C";
	private static final String HOME_MAC = "00:1A:7D:DA:71:01";

	private BeaconDetailsActivity details;
	/**
	 * A single daemon thread runs the callbacks in the order the GATT calls them and never keeps
	 * the JVM alive after a test.
	 */
	private final ExecutorService bluetooth = Executors.newSingleThreadExecutor(task -> {
		Thread thread = new Thread(task, "Bluetooth");
		thread.setDaemon(true);
		return thread;
	});
	/** What each beacon's GATT characteristics last held, by MAC then characteristic UUID. */
	private final Map<String, Map<String, BluetoothGattCharacteristic>> devices = new HashMap<>();

	@Before
	public void bluetoothLeDevice() throws Exception {
		// The phone is made to report Bluetooth LE, with its adapter on, before any screen of the
		// app starts.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		logIn();
	}

	/** A beacon's advertisement: its name then its range byte, its MAC then its battery. */
	private static byte[] advertisement(String name, String mac, int range, int battery) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The record starts with a length byte that covers the next byte and the name, so the 7
		// letters of "ILOC-WT" give 8. Then come 0x09, the ASCII name, the range byte, 0xFF, the
		// six MAC bytes parsed from hex, and the battery.
		out.write(name.length() + 1);
		out.write(0x09);
		out.writeBytes(name.getBytes(StandardCharsets.US_ASCII));
		out.write(range);
		out.write(0xFF);
		for (String part : mac.split(":")) {
			out.write(Integer.parseInt(part, 16));
		}
		out.write(battery);
		return out.toByteArray();
	}

	/** A beacon answering a GATT connection with its services, as the device would. */
	private BluetoothDevice beacon(String name, String mac) {
		return beacon(name, mac, false);
	}

	/** dropsAtFactoryWrite: the beacon goes out of reach as the factory mode write is sent. */
	private BluetoothDevice beacon(String name, String mac, boolean dropsAtFactoryWrite) {
		// Each call puts a new characteristics map under the MAC, so building a beacon again for
		// the same MAC replaces what the test later checks.
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
		shadowOf(device).setName(name);
		Map<String, BluetoothGattCharacteristic> characteristics = new HashMap<>();
		devices.put(mac, characteristics);
		// The interceptor runs each time the app connects, so every connection builds new services
		// and characteristics and stores them in the map.
		shadowOf(device).setGattConnectionInterceptor(gatt -> {
			BluetoothGattService setup = new BluetoothGattService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"),
					BluetoothGattService.SERVICE_TYPE_PRIMARY);
			BluetoothGattService power = new BluetoothGattService(UUID.fromString("00001804-0000-1000-8000-00805f9b34fb"),
					BluetoothGattService.SERVICE_TYPE_PRIMARY);
			// The fffa characteristic starts at 1 and the other three at 0. The 2a07
			// characteristic goes into the second service, and the other three go into the first.
			for (String uuid : new String[] { "fffa", "fff1", "fffc", "2a07" }) {
				BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
						UUID.fromString("0000" + uuid + "-0000-1000-8000-00805f9b34fb"),
						BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
						BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
				// The factory mode bit is set until the beacon is set up.
				characteristic.setValue(new byte[] { (byte) (uuid.equals("fffa") ? 1 : 0) });
				(uuid.equals("2a07") ? power : setup).addCharacteristic(characteristic);
				characteristics.put(uuid, characteristic);
			}
			shadowOf(gatt).addDiscoverableService(setup);
			shadowOf(gatt).addDiscoverableService(power);
			// As on a phone, the beacon's answers reach the app later, on a Bluetooth thread.
			BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
			// The app's own callback is kept and wrapped, so every answer passes through the
			// Bluetooth executor instead of arriving on the thread that made the call.
			shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
				@Override
				public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
					bluetooth.execute(() -> app.onConnectionStateChange(g, status, state));
				}

				@Override
				public void onServicesDiscovered(BluetoothGatt g, int status) {
					bluetooth.execute(() -> app.onServicesDiscovered(g, status));
				}

				@Override
				public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
					bluetooth.execute(() -> app.onCharacteristicRead(g, c, value, status));
				}

				@Override
				public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
					// With dropsAtFactoryWrite, a write to the fffa characteristic is answered
					// with a disconnection instead of a write callback.
					if (dropsAtFactoryWrite && c.getUuid().toString().startsWith("0000fffa")) {
						bluetooth.execute(() -> app.onConnectionStateChange(g, 0, BluetoothGatt.STATE_DISCONNECTED));
						return;
					}
					bluetooth.execute(() -> app.onCharacteristicWrite(g, c, status));
				}
			});
			// The connection is reported through the wrapped callback, so the app hears of it on
			// the Bluetooth thread.
			shadowOf(gatt).notifyConnection(mac);
		});
		return device;
	}

	/** Every scan that is running hears the beacons' advertisements. */
	private static void advertise(BluetoothDevice device, int rssi, byte[] record) {
		// The callbacks are copied first because a callback may stop the scan and change the
		// adapter's list while it is being walked. Idling afterwards runs what the callbacks
		// posted to the main thread.
		for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(
				shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
			scan.onLeScan(device, rssi, record);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean scanning() {
		return !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty();
	}

	/**
	 * Instance initializers run in the order they are declared, and beacon() writes into devices,
	 * so these fields must stay below it. JUnit makes a new instance for each test, so each test
	 * gets new beacons.
	 */
	private BluetoothDevice newBeacon = beacon("ILOC-WT", NEW_MAC);
	private BluetoothDevice home = beacon("ILOC-DOOR", HOME_MAC);

	/** Opens the beacon screen, waits for its scan and lets two beacons advertise. */
	private void scanTwoBeacons() throws Exception {
		details = Robolectric.buildActivity(BeaconDetailsActivity.class).setup().get();
		waitFor(BeaconsTest::scanning);
		// The new beacon advertises at -60 with battery 75, and Home advertises at -80 with
		// battery 8; the status test checks these values.
		advertise(newBeacon, -60, advertisement("ILOC-WT", NEW_MAC, 0xFA, 75));
		advertise(home, -80, advertisement("ILOC-DOOR", HOME_MAC, 0x05, 8));
	}

	private List<String> grid() {
		List<String> names = new ArrayList<>();
		ViewGroup grid = details.findViewById(R.id.beaconScanResultsLayout);
		for (int i = 0; i < grid.getChildCount(); i++) {
			// Cell texts are trimmed, so names compare without their padding.
			names.add(((TextView) grid.getChildAt(i)).getText().toString().trim());
		}
		return names;
	}

	private void tapInGrid(String name) {
		ViewGroup grid = details.findViewById(R.id.beaconScanResultsLayout);
		// The grid's child order matches the order grid() returns, so a name's index finds its
		// cell.
		grid.getChildAt(grid().indexOf(name)).performClick();
	}

	private BeaconSetupActivity openSetup(String name) throws Exception {
		scanTwoBeacons();
		tapInGrid(name);
		details.findViewById(R.id.btn_setup).performClick();
		// Robolectric only records the started intent, so the setup screen is built from it by
		// hand.
		Intent intent = shadowOf(details).getNextStartedActivity();
		return Robolectric.buildActivity(BeaconSetupActivity.class, intent).setup().get();
	}

	private static void answer(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The server's beacons, as a fresh refresh reads them. */
	private static Map<String, Beacon> serverBeacons() {
		// The Model's beacons are keyed by MAC, the field the tests use to find the records of the
		// new beacon and of Home.
		OperationCreator.createBeaconsRefreshOperation(RuntimeEnvironment.getApplication()).executeSynchrone();
		Map<String, Beacon> beacons = new HashMap<>();
		for (Beacon beacon : Model.getInstance().getBeacons().getBeaconsById()) {
			beacons.put(beacon.getMACAddress(), beacon);
		}
		return beacons;
	}

	private byte written(String mac, String uuid) {
		// Reads only the first byte of a characteristic's current value.
		return devices.get(mac).get(uuid).getValue()[0];
	}

	@Test
	public void aScanShowsTheBeaconsFoundAndOffersTheKnownOnesOutOfRange() throws Exception {
		scanTwoBeacons();
		// Named after its MAC when new, after the server when known; weakest signal first.
		assertEquals(List.of("Home", "BB0A3C"), grid());
		// Cottage is known to the server but is never advertised here, so it is the one beacon
		// offered as out of range.
		Spinner outOfRange = details.findViewById(R.id.previouslyKnownBeaconSpinner);
		assertEquals(1, outOfRange.getAdapter().getCount());
		assertEquals("Cottage", outOfRange.getAdapter().getItem(0));
	}

	@Test
	public void statusShowsTheSelectedBeaconsNameRangeAndBattery() throws Exception {
		scanTwoBeacons();
		tapInGrid("BB0A3C");
		// Tapping a cell selects that beacon and shows its name in the selected-beacon box.
		assertEquals("BB0A3C", ((EditText) details.findViewById(R.id.SelectedBeaconText)).getText().toString());
		details.findViewById(R.id.btn_status).performClick();
		PopupWindow status = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		View popup = status.getContentView();
		assertEquals("BB0A3C", ((TextView) popup.findViewById(R.id.textView_Name)).getText().toString());
		// Range and battery are read from the advertisement: the test expects Medium for the new
		// beacon's range byte, and 75% with the green battery picture.
		assertEquals("Medium", ((TextView) popup.findViewById(R.id.textView_Range)).getText().toString());
		assertEquals("75%", ((TextView) popup.findViewById(R.id.textView_Battery)).getText().toString());
		assertEquals(R.drawable.battery_green,
				shadowOf(popup.findViewById(R.id.batteryImageView).getBackground()).getCreatedFromResId());

		popup.performClick();
		// After the popup is clicked, Home is selected, and its own advertisement drives the
		// status: Perimeter range, and 8% with the red battery picture.
		tapInGrid("Home");
		details.findViewById(R.id.btn_status).performClick();
		popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals("Perimeter", ((TextView) popup.findViewById(R.id.textView_Range)).getText().toString());
		assertEquals("8%", ((TextView) popup.findViewById(R.id.textView_Battery)).getText().toString());
		assertEquals(R.drawable.battery_red,
				shadowOf(popup.findViewById(R.id.batteryImageView).getBackground()).getCreatedFromResId());
	}

	private static void phoneIsAt(double latitude, double longitude) {
		// The GPS fix becomes the last known location and carries the current time as its
		// timestamp.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}

	@Test
	public void settingUpANewBeaconSavesItOnTheServerAndWritesItToTheBeacon() throws Exception {
		phoneIsAt(45.51, -73.55);
		BeaconSetupActivity setup = openSetup("BB0A3C");
		// The edit button is clicked once to unlock the name box and once more to finish, and Long
		// range is chosen before saving.
		setup.findViewById(R.id.btn_edit_name).performClick();
		((EditText) setup.findViewById(R.id.beaconNameTextBox)).setText("Garage");
		setup.findViewById(R.id.btn_edit_name).performClick();
		setup.findViewById(R.id.longRadioButton).performClick();

		setup.findViewById(R.id.btn_save_setup).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		// After the confirmation the app starts a new scan, and the setup completes only once the
		// beacon advertises again.
		waitFor(BeaconsTest::scanning);
		advertise(newBeacon, -60, advertisement("ILOC-WT", NEW_MAC, 0xFA, 75));
		waitFor(() -> "The beacon setup is complete.".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(setup.isFinishing());

		Beacon saved = serverBeacons().get(NEW_MAC);
		assertEquals("Garage", saved.getBeaconName());
		assertEquals("Long", saved.getCommunicationRange());
		// The saved latitude is the phone's, as set by phoneIsAt.
		assertEquals(45.51, Double.parseDouble(saved.getLatitude()), 1e-9);
		// The finished setup leaves four zero bytes in fffc and 0 in fffa, 2a07 and fff1, so fffa
		// has dropped from its starting value of 1.
		assertArrayEquals(new byte[] { 0, 0, 0, 0 }, devices.get(NEW_MAC).get("fffc").getValue());
		assertEquals(0, written(NEW_MAC, "fffa"));
		assertEquals(0, written(NEW_MAC, "2a07"));
		assertEquals(0, written(NEW_MAC, "fff1"));
	}

	@Test
	public void renamingAKnownBeaconSavesTheNameOnTheServer() throws Exception {
		BeaconSetupActivity setup = openSetup("Home");
		TextView edit = setup.findViewById(R.id.btn_edit_name);
		edit.performClick();
		// While the name is being edited the button reads Save, and its second click sends the new
		// name.
		assertEquals("Save", edit.getText().toString());
		((EditText) setup.findViewById(R.id.beaconNameTextBox)).setText("Front door");
		edit.performClick();
		// The rename is saved on another thread, so waitFor repeats the server read until the new
		// name appears.
		waitFor(() -> serverBeacons().get(HOME_MAC).getBeaconName().equals("Front door"));
	}

	@Test
	public void deletingABeaconRemovesItFromTheServerAndResetsTheBeacon() throws Exception {
		BeaconSetupActivity setup = openSetup("Home");
		setup.findViewById(R.id.btn_delete_setup).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		waitFor(BeaconsTest::scanning);
		advertise(home, -80, advertisement("ILOC-DOOR", HOME_MAC, 0x05, 8));
		waitFor(() -> "The beacon was deleted.".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(setup.isFinishing());
		assertFalse(serverBeacons().containsKey(HOME_MAC));
		// The delete sets fffa back to 1, the value a beacon has before it is set up, 2a07 to 0xE9
		// and fff1 to 0.
		assertEquals(1, written(HOME_MAC, "fffa"));
		assertEquals((byte) 0xE9, written(HOME_MAC, "2a07"));
		assertEquals(0, written(HOME_MAC, "fff1"));
		// Only Home's record is removed: another beacon, whose MAC differs in the last byte, stays
		// on the server.
		assertTrue(serverBeacons().containsKey("00:1A:7D:DA:71:02"));
	}

	@Test
	public void aDeleteThatTheServerRefusesIsReportedAndLeavesTheBeaconAlone() throws Exception {
		BeaconSetupActivity setup = openSetup("Home");
		// The server has ended the session, so it answers with text instead of the JSON list.
		((DefaultHttpClient) Model.getInstance().getGlobalHttpClient()).getCookieStore().clear();
		// Without the session cookies the delete fails. The app shows an error, closes its dialog,
		// stays on the setup screen and starts no scan toward the beacon.
		setup.findViewById(R.id.btn_delete_setup).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> "Error deleting BlueBeacon".equals(ShadowToast.getTextOfLatestToast()));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(setup.isFinishing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(scanning());
	}

	@Test
	public void aSaveThatTheServerRefusesSendsNothingToTheBeacon() throws Exception {
		phoneIsAt(45.51, -73.55);
		BeaconSetupActivity setup = openSetup("BB0A3C");
		((DefaultHttpClient) Model.getInstance().getGlobalHttpClient()).getCookieStore().clear();
		// The same lost session on a save gives the error toast and starts no scan, so nothing is
		// written to the beacon.
		setup.findViewById(R.id.btn_save_setup).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> "Error during save. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(scanning());
	}

	@Test
	public void aBeaconThatGoesOutOfReachDuringTheSetupIsRestored() throws Exception {
		// Building the beacon again with the drop flag replaces its entry in devices. This must
		// happen before openSetup so that the setup connects to this device.
		newBeacon = beacon("ILOC-WT", NEW_MAC, true);
		phoneIsAt(45.51, -73.55);
		BeaconSetupActivity setup = openSetup("BB0A3C");
		setup.findViewById(R.id.btn_save_setup).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		waitFor(BeaconsTest::scanning);
		advertise(newBeacon, -60, advertisement("ILOC-WT", NEW_MAC, 0xFA, 75));
		// The disconnection at the fffa write makes the setup fail, and the screen closes with the
		// restore message.
		waitFor(() -> setup.isFinishing());
		assertEquals("The beacon could not be set up. Its previous settings were restored.",
				ShadowToast.getTextOfLatestToast());
		// The restore runs as an operation, so the test waits for all operations before checking
		// that the server holds no record of the new beacon.
		waitForOperations();
		assertFalse(serverBeacons().containsKey(NEW_MAC));
	}

	@Test
	public void eachNameOfferedOutOfRangeSelectsItsOwnBeacon() throws Exception {
		for (String[] beacon : new String[][] { { "00:1A:7D:DA:71:03", "Cottage" }, { "00:1A:7D:DA:71:04", "Barn" } }) {
			// Registers two more beacons directly on the server with a register post whose
			// watchtowers field is a JSON list of one beacon.
			OperationCreator.createPostOperation(RuntimeEnvironment.getApplication(), new PostOperationDelegate() {
				public String getServerAddress() {
					return Model.getInstance().getBeacons().getServerAddress();
				}

				public List<NameValuePair> getRequestData() {
					return List.of(new BasicNameValuePair("action", "register"), new BasicNameValuePair("watchtowers",
							"[{\"mac\":\"" + beacon[0] + "\",\"name\":\"" + beacon[1] + "\",\"latitude\":\"45.5\","
									+ "\"longitude\":\"-73.5\",\"battery\":\"50\",\"perimeter\":\"0\","
									+ "\"perim_on\":\"0\",\"range\":\"Long\"}]"));
				}
			}, "register").executeSynchrone();
		}
		scanTwoBeacons();
		Spinner outOfRange = details.findViewById(R.id.previouslyKnownBeaconSpinner);
		// Cottage comes first and Barn second; neither is advertised, so both are offered as out
		// of range.
		assertEquals("Barn", outOfRange.getAdapter().getItem(1));
		// The listener is called directly with position 1 to prove that the second name selects
		// Barn and not the first entry.
		outOfRange.getOnItemSelectedListener().onItemSelected(outOfRange, null, 1, 1);
		assertEquals("Barn", ((EditText) details.findViewById(R.id.SelectedBeaconText)).getText().toString());
	}

	@Test
	public void anAdvertisementWithoutItsMacShowsNoBattery() throws Exception {
		details = Robolectric.buildActivity(BeaconDetailsActivity.class).setup().get();
		waitFor(BeaconsTest::scanning);
		// The advertisement carries a MAC other than the device's own, and the status then shows
		// 0% battery.
		advertise(newBeacon, -60, advertisement("ILOC-WT", "00:00:00:00:00:00", 0xFA, 75));
		tapInGrid("BB0A3C");
		details.findViewById(R.id.btn_status).performClick();
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals("0%", ((TextView) popup.findViewById(R.id.textView_Battery)).getText().toString());
	}
}
