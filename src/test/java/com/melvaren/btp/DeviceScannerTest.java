/*
 * Exercises the device chooser dialog that showDeviceList opens. The tests cover which bonded
 * devices it lists, what its placeholder rows do, how a scan shows found devices, and how a pick
 * saves the address and connects. The dialog's views are reached through the DeviceScanner
 * singleton's fields once open() has shown it. Broadcasts sent through the activity stand in for
 * the adapter's discovery events.
 */
package com.melvaren.btp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class DeviceScannerTest extends PrinterTestBase {
	static final String FOUND = "AA:BB:CC:DD:EE:FF";
	/**
	 * A singleton, so its adapters and views belong to whichever dialog was opened last.
	 */
	final DeviceScanner scanner = DeviceScanner.INSTANCE;

	BluetoothDevice device(String address, String name, UUID uuid) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		// The UUID decides whether a bonded device is listed: the first test shows only the one
		// with BT_SPP_UUID.
		shadowOf(device).setUuids(new ParcelUuid[] {new ParcelUuid(uuid)});
		return device;
	}

	AlertDialog open(BluetoothDevice... bonded) {
		// Replaces the adapter's bonded set before the dialog reads it, so each call fixes what
		// the paired list can hold.
		shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(bonded)));
		printer.initService(activity, messenger);
		printer.showDeviceList(activity);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("List of devices", shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	void broadcast(String action, BluetoothDevice device) {
		activity.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		// Runs the main looper so the dialog's receiver handles the intent before the test checks
		// the lists.
		ShadowLooper.idleMainLooper();
	}

	static List<Object> rows(ArrayAdapter adapter) {
		List<Object> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++)
			rows.add(adapter.getItem(i));
		return rows;
	}

	@Test
	public void pickingAPairedPrinterSavesItAndConnects() {
		AlertDialog dialog = open(device(ADDRESS, "CIE printer", CieBluetoothPrinter.BT_SPP_UUID),
				device("01:02:03:04:05:06", "Headset", UUID.randomUUID()));
		assertEquals(Arrays.asList("CIE printer"), rows(scanner.pairedAdapter));
		forget();
		// Row 0 is the only listed device; clicking it saves its address under the key savePrinter
		// uses, connects, and dismisses the dialog.
		scanner.pairedList.performItemClick(null, 0, 0);
		awaitConnected(1);
		assertEquals(ADDRESS, PreferenceManager.getDefaultSharedPreferences(activity).getString("mBtpDeviceName", ""));
		assertEquals(Arrays.asList("S2", "name CIE printer", "S3"), heard());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void placeholderRowsConnectNothing() {
		AlertDialog dialog = open();
		assertEquals(Arrays.asList("No paired devices found"), rows(scanner.pairedAdapter));
		// With nothing found, the end of discovery turns the empty found list into a placeholder
		// row and hides the progress bar.
		scanner.scanButton.performClick();
		broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
		assertEquals(Arrays.asList("No devices found"), rows(scanner.discoveredAdapter));
		assertEquals(View.GONE, scanner.progressBar.getVisibility());
		// Clicking a placeholder closes the dialog without connecting, in both lists: no socket is
		// made and the service keeps listening.
		scanner.discoveredList.performItemClick(null, 0, 0);
		assertFalse(dialog.isShowing());
		open();
		scanner.pairedList.performItemClick(null, 0, 0);
		assertEquals(CieBluetoothPrinter.STATE_LISTEN, printer.getState());
		assertEquals(0, PrinterSocket.connected.size());
	}

	@Test
	public void scanListsFoundUnbondedDevicesWithAddressesInDebugAndPicksOne() {
		printer.setDebugService(true);
		BluetoothDevice bonded = device(ADDRESS, "CIE printer", CieBluetoothPrinter.BT_SPP_UUID);
		shadowOf(bonded).setBondState(BluetoothDevice.BOND_BONDED);
		open(bonded);
		// In debug mode each row adds a newline and the address after the name.
		assertEquals(Arrays.asList("CIE printer\n" + ADDRESS), rows(scanner.pairedAdapter));
		scanner.scanButton.performClick();
		assertEquals(View.GONE, scanner.scanButton.getVisibility());
		assertEquals(View.VISIBLE, scanner.progressBar.getVisibility());
		assertTrue(adapter.isDiscovering());
		// A found device that is already bonded is skipped, so only the new one is listed.
		broadcast(BluetoothDevice.ACTION_FOUND, bonded);
		broadcast(BluetoothDevice.ACTION_FOUND, device(FOUND, "New printer", CieBluetoothPrinter.BT_SPP_UUID));
		broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
		assertEquals(Arrays.asList("New printer\n" + FOUND), rows(scanner.discoveredAdapter));
		assertEquals(View.GONE, scanner.progressBar.getVisibility());
		scanner.discoveredList.performItemClick(null, 0, 0);
		assertEquals(FOUND, awaitConnected(1).getRemoteDevice().getAddress());
		// Picking a found device also stops discovery.
		assertFalse(adapter.isDiscovering());
	}

	@Test
	public void cancelStopsDiscoveryAndListening() {
		AlertDialog dialog = open();
		scanner.scanButton.performClick();
		// Cancelling stops discovery and the dialog's broadcast handling, so a device found
		// afterwards adds no row.
		dialog.cancel();
		ShadowLooper.idleMainLooper();
		assertFalse(adapter.isDiscovering());
		broadcast(BluetoothDevice.ACTION_FOUND, device(FOUND, "New printer", CieBluetoothPrinter.BT_SPP_UUID));
		assertEquals(0, scanner.discoveredAdapter.getCount());
	}
}
