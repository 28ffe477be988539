/*
 * Drives the printer singleton's connection life cycle through Robolectric's Bluetooth shadows.
 * Each test checks the result by the messages the host Messenger receives, as rendered by heard(),
 * and by the sockets the shadowed printer end records. Tests start the service and connect to a
 * saved printer, a given address or an incoming socket. They then break, pause or clear the link
 * and compare the exact message sequence. forget() comes before each phase whose messages are
 * compared, so earlier messages never leak into the expected list.
 */
package com.melvaren.btp;

import static com.melvaren.btp.CieBluetoothPrinter.STATE_CONNECTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.preference.PreferenceManager;
import java.util.Arrays;
import java.util.stream.Collectors;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLog;

public class ConnectionTest extends PrinterTestBase {
	@Test
	public void initServiceListensThenConnectsToSavedPrinter() {
		connectSaved();
		// S1, S2 and S3 are state changes, in the order the library posts them on its way to
		// STATE_CONNECTED; the device-name message carries the name savePrinter gave the shadow
		// device.
		assertEquals(Arrays.asList("Bluetooth Printer is initialized OK", "S1", "S2", "name CIE printer", "S3"), heard());
		assertEquals(STATE_CONNECTED, printer.getState());
	}

	@Test
	public void initServiceRejectsBadCallsAndASecondStart() {
		assertThrows(IllegalArgumentException.class, () -> printer.initService(activity, null));
		assertThrows(IllegalArgumentException.class, () -> printer.initService(null, messenger));
		printer.initService(activity, messenger);
		// A second start while running posts an already-initialized status instead of throwing,
		// and posts no further state change.
		printer.initService(activity, messenger);
		assertEquals(Arrays.asList("Bluetooth Printer is initialized OK", "S1", "Bluetooth Printer is already initialized - 1"), heard());
		printer.closeService();
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		assertThrows(BluetoothNotSupportedException.class, () -> printer.initService(activity, messenger));
	}

	@Test
	public void bluetoothOffAsksToEnableThenConnectsOnOk() {
		shadowOf(adapter).setEnabled(false);
		savePrinter(ADDRESS);
		printer.initService(activity, messenger);
		// With the adapter off, initService asks the activity to start the system enable prompt
		// instead of connecting.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		printer.onActivityPause();
		shadowOf(adapter).setEnabled(true);
		// Request code 2 matches the code the enable prompt was started with, as the next test
		// asserts.
		printer.onActivityResult(2, Activity.RESULT_OK, activity);
		printer.onActivityResume();
		awaitConnected(1);
		// Unlike a start with Bluetooth on, no S1 comes before S2 here.
		assertEquals(Arrays.asList("Bluetooth Printer is initialized OK", "S2", "name CIE printer", "S3"), heard());
	}

	@Test
	public void enableRefusedPostsStatusAndOkWithoutSavedPrinterOpensChooser() {
		shadowOf(adapter).setEnabled(false);
		printer.initService(activity, messenger);
		assertEquals(2, shadowOf(activity).getNextStartedActivityForResult().requestCode);
		// A refusal sets the status text and leaves the service unable to connect: the address
		// call right after it produces no socket.
		printer.onActivityResult(2, Activity.RESULT_CANCELED, activity);
		assertEquals("Bluetooth not enabled, permission denied", printer.getPrinterStatusMessage());
		printer.connectToPrinter(ADDRESS);
		assertEquals(0, PrinterSocket.connected.size());
		// An OK with no saved printer opens the device chooser dialog instead of connecting, and
		// the printer status then reads 1.
		printer.onActivityResult(2, Activity.RESULT_OK, activity);
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(1, printer.getPrinterStatus());
	}

	@Test
	public void connectByAddressAgainAndDisconnect() {
		printer.initService(activity, messenger);
		printer.connectToPrinter(ADDRESS);
		awaitConnected(1);
		// While connected, a call with a different address makes no new socket: the second
		// recorded socket belongs to the no-argument reconnect, which goes back to ADDRESS.
		printer.connectToPrinter("66:55:44:33:22:11");
		printer.disconnectFromPrinter();
		printer.connectToPrinter();
		awaitConnected(2);
		// The names are null because this test never calls savePrinter, which is what names the
		// shadow device.
		assertEquals(Arrays.asList("Bluetooth Printer is initialized OK", "S1", "S1", "S2", "name null", "S3",
				"S3", "S0", "R12", "S2", "name null", "S3"), heard());
		assertEquals(ADDRESS, PrinterSocket.connected.get(1).getRemoteDevice().getAddress());
	}

	@Test
	public void printerThatConnectsInBecomesTheConnection() throws Exception {
		printer.initService(activity, messenger);
		// The remote side can only connect once the listening thread is blocked in accept(), which
		// PrinterServer records.
		await(() -> !PrinterServer.accepting.isEmpty());
		// deviceConnected completes that pending accept; the test then writes through the accepted
		// link and reads the same byte at the printer's end.
		BluetoothSocket socket = shadowOf(PrinterServer.accepting.get(0)).deviceConnected(adapter.getRemoteDevice(ADDRESS));
		await(() -> printer.getState() == STATE_CONNECTED);
		printer.printTextLine("A");
		assertArrayEquals(new byte[] {'A'}, received(socket));
		assertEquals(Arrays.asList("Bluetooth Printer is initialized OK", "S1", "name null", "S3"), heard());
	}

	@Test
	public void clearPreferredPrinterForgetsAndDisconnects() {
		connectSaved();
		forget();
		printer.clearPreferredPrinter();
		// The stored address is overwritten rather than removed, so the null default is not
		// returned.
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(activity).getString("mBtpDeviceName", null));
		// Clearing also disconnects: the status, then S0 and R12, with no return to listening
		// afterwards.
		assertEquals(Arrays.asList("No device Connected", "S0", "R12"), heard());
	}

	@Test
	public void refusedConnectOrNoSocketReportsDisconnectedAndListensAgain() {
		PrinterSocket.refuse = true;
		savePrinter(ADDRESS);
		printer.initService(activity, messenger);
		// A refused connect posts R11 and the service falls back to listening; both happen
		// asynchronously, so they are awaited before the list is compared.
		await(() -> heard().contains("R11") && printer.getState() == CieBluetoothPrinter.STATE_LISTEN);
		assertEquals(Arrays.asList("Bluetooth Printer is initialized OK", "S1", "S2", "R11", "S1"), heard());

		PrinterSocket.refuse = false;
		forget();
		// With the adapter off and no refusal flag, connecting still ends in the same
		// R11-and-listen sequence.
		shadowOf(adapter).setEnabled(false);
		printer.connectToPrinter(ADDRESS);
		await(() -> heard().contains("R11") && printer.getState() == CieBluetoothPrinter.STATE_LISTEN);
		assertEquals(Arrays.asList("S1", "S2", "R11", "S1"), heard());
	}

	@Test
	public void lostReadListensAgainAndFailedWriteCloses() throws Exception {
		connectSaved();
		forget();
		PrinterSocket.readFails = true;
		// readFails makes the link's input stream throw; the expected list shows S1 before the
		// lost-connection status.
		await(() -> heard().contains("Printer connection lost"));
		assertEquals(Arrays.asList("S1", "Printer connection lost"), heard());

		PrinterSocket.readFails = false;
		forget();
		printer.connectToPrinter();
		BluetoothSocket socket = awaitConnected(2);
		// Closing the printer's end of the output pipe makes the next write fail.
		shadowOf(socket).getOutputStreamSink().close();
		forget();
		printer.printTextLine("A");
		// A failed write disconnects (S0, R12) without the S1 that a lost read produces.
		assertEquals(Arrays.asList("S0", "R12"), heard());
	}

	@Test
	public void pauseDisconnectsResumeReconnectsDestroyResets() {
		connectSaved();
		forget();
		printer.onActivityPause();
		printer.onActivityResume();
		awaitConnected(2);
		// With keepConnected set, a pause leaves the connection up; onActivityDestroy still
		// disconnects and resets the printer status to 0.
		printer.keepConnected = true;
		printer.onActivityPause();
		assertEquals(STATE_CONNECTED, printer.getState());
		printer.onActivityDestroy();
		assertEquals(Arrays.asList("S0", "R12", "S1", "S2", "name CIE printer", "S3", "S0", "R12"), heard());
		assertEquals(0, printer.getPrinterStatus());
		// After destroy the singleton can be started again, and it connects to the saved printer a
		// third time.
		printer.initService(activity, messenger);
		awaitConnected(3);
	}

	@Test
	public void debugServiceSwitchesTracesOnAndOff() {
		printer.setDebugService(true);
		printer.getState();
		printer.setDebugService(false);
		printer.getState();
		// Switching debug off logs nothing, so only the first getState is traced, as its class and
		// method name.
		assertEquals(Arrays.asList("Bluetooth Printer Service Debug - ON", "com.melvaren.btp.CieBluetoothPrinter.getState"),
				ShadowLog.getLogsForTag("CIE-BTP").stream().map(log -> log.msg).collect(Collectors.toList()));
	}
}
