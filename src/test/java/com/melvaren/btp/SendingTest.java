/*
 * Tests check which bytes the printer sends over a Robolectric-shadowed Bluetooth socket and which
 * messages reach the app. Each test connects through the base class helpers, calls printer
 * methods, then compares received(socket) with the expected bytes or heard() with the expected
 * strings. Replies are simulated by writing into the socket's input feeder and polling with await.
 */
package com.melvaren.btp;

import static com.melvaren.btp.PrintCmdsTest.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import java.util.Arrays;
import org.junit.Test;

public class SendingTest extends PrinterTestBase {
	@Test
	public void textAndFormatCommandsReachThePrinterInOrder() throws Exception {
		BluetoothSocket socket = connectSaved();
		// An empty line returns false and adds nothing, so the expected bytes begin with 'H'.
		assertFalse(printer.printTextLine(""));
		printer.printTextLine("Hi"); printer.setAlignmentLeft(); printer.setAlignmentCenter(); printer.setAlignmentRight();
		printer.setLowIntensity(); printer.setNormalIntensity(); printer.setHighIntensity();
		printer.printLineFeed(); printer.printReverseLineFeed(); printer.resetPrinter();
		printer.setStyleFixedsys(); printer.setStyleCourier(); printer.setStyleHindi(); printer.printerTest();
		printer.setTab(); printer.setBold(); printer.setRegular();
		printer.setFondSizeSmall(); printer.setFondSizeMedium(); printer.setFondSizeLarge(); printer.setFondSizeXLarge();
		// Each command's bytes appear back to back in call order, and the text "Hi" is sent with
		// no trailing byte.
		assertArrayEquals(bytes('H', 'i', 0x1B, 0x61, 0, 0x1B, 0x61, 1, 0x1B, 0x61, 2,
				0x1D, 0x44, 0, 0x1D, 0x44, 1, 0x1D, 0x44, 3, 0x1B, 0x64, 1, 0x1B, 0x65, 1, 0x1B, 0x40,
				0x1B, 0x30, 0x1B, 0x31, 0x1B, 0x32, 0x1D, 0x41, 9, 0x1B, 0x45, 1, 0x1B, 0x45, 0,
				0x1D, 0x21, 1, 0x1D, 0x21, 0x13, 0x1D, 0x21, 0x25, 0x1D, 0x21, 0x37), received(socket));
	}

	@Test
	public void withoutConnectionNothingIsSentAndTheAppHearsClosed() {
		printer.initService(activity, messenger);
		forget();
		// With no connection, setBold still returns true; each of the two calls yields one "R12"
		// message.
		assertTrue(printer.setBold());
		printer.getPaperStatus();
		assertEquals(Arrays.asList("R12", "R12"), heard());
	}

	@Test
	public void batchModeSendsTheBufferInOneGo() throws Exception {
		BluetoothSocket socket = connectSaved();
		// batchPrint returns false in the default mode, and also right after switching to mode 1
		// while the buffer is empty.
		assertFalse(printer.batchPrint());
		printer.setPrintMode(1);
		assertFalse(printer.batchPrint());
		printer.setAlignmentCenter();
		printer.printTextLine("AB");
		printer.printSavedImage(2);
		// In mode 1, output is held in a buffer, so the socket has received nothing yet.
		assertEquals(0, received(socket).length);
		assertTrue(printer.batchPrint());
		assertArrayEquals(bytes(0x1B, 0x61, 1, 'A', 'B', 0x1B, 0x2C, 2, 0, 0, 0, 0, 0, 0), received(socket));
		// The buffer is emptied once it is sent, so a second batchPrint has nothing to send.
		assertFalse(printer.batchPrint());
		printer.printLineFeed();
		printer.setPrintMode(0);
		assertFalse(printer.batchPrint());
	}

	@Test
	public void statusQueriesGoOutAtOnceAndTheReplyReachesTheApp() throws Exception {
		BluetoothSocket socket = connectSaved();
		printer.setPrintMode(1);
		printer.getBatteryStatus(); printer.getPlattenStatus(); printer.getPaperStatus();
		// Status queries skip the batch buffer even in mode 1.
		assertArrayEquals(bytes(0x1B, 0x79, 0x1B, 0x70, 0x1B, 0x50), received(socket));
		forget();
		shadowOf(socket).getInputStreamFeeder().write("B80".getBytes());
		await(() -> !messages.isEmpty());
		assertEquals(Arrays.asList("B80"), heard());
		assertEquals("B80", printer.getPrinterStatusMessage());
	}

	@Test
	public void chunksStayWithinTheBufferAndAreCutBeforeAnEsc() throws Exception {
		ConnectedThread thread = new ConnectedThread(printer, connectSaved());
		byte[] data = new byte[1400];
		data[300] = 0x1B;
		data[1000] = 0x1B;
		// Worked chunks: from 0 the chunk stops at the ESC byte at 300; from 300 it is capped at
		// 512 bytes; from 812 it runs 188 bytes to the ESC at 1000; from 1000 the last 400 bytes
		// remain; at 1400 the result is null.
		assertEquals(300, thread.getPendingChunk(0, data).length);
		assertEquals(512, thread.getPendingChunk(300, data).length);
		assertEquals(188, thread.getPendingChunk(812, data).length);
		assertEquals(400, thread.getPendingChunk(1000, data).length);
		assertNull(thread.getPendingChunk(1400, data));
	}

	@Test
	public void printerHoldsSendingWithOAndReleasesWithNewline() throws Exception {
		BluetoothSocket socket = connectSaved();
		forget();
		shadowOf(socket).getInputStreamFeeder().write('O');
		// Waiting for a pending queue entry makes sure the hold is in effect before the send
		// starts.
		await(() -> printer.pendingQueue.peek() != null);
		Thread sender = new Thread(() -> printer.printTextLine("held"));
		sender.start();
		sender.join(500);
		// After 500 ms the sending thread is still blocked and the socket is empty.
		assertTrue(sender.isAlive());
		assertEquals(0, received(socket).length);
		shadowOf(socket).getInputStreamFeeder().write('\n');
		sender.join(5000);
		assertArrayEquals("held".getBytes(), received(socket));
		assertEquals(0, heard().size());
	}
}
