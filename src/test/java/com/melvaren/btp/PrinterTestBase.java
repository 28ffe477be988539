/*
 * Sets up the Robolectric host that the printer tests share: a fresh activity and enabled adapter
 * per test, a Messenger that stores copies of everything the library posts, and two shadows that
 * record sockets and can inject failures. Tests drive the library singleton, then use await() to
 * let worker threads and main-looper messages catch up before checking state. heard() gives the
 * message history, and received() or drain() give the bytes at the printer's end. Static state in
 * the singleton, the shadows and DebugLog is reset around each test in setUpHost and tearDownHost.
 */
package com.melvaren.btp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLooper;

/** The host app's side: an activity, a Messenger that keeps every message, and the printer's sockets. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PrinterTestBase.PrinterSocket.class, PrinterTestBase.PrinterServer.class})
public abstract class PrinterTestBase {
	static final String ADDRESS = "00:11:22:33:44:55";
	// The singleton is shared by every test, so tearDownHost must close it.
	static final CieBluetoothPrinter printer = CieBluetoothPrinter.INSTANCE;
	final List<Message> messages = new ArrayList<>();
	// The looper recycles a message after dispatch, so the handler keeps a copy from
	// Message.obtain rather than the message itself.
	final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), m -> messages.add(Message.obtain(m))));
	Activity activity;
	BluetoothAdapter adapter;

	/** The printer's end of each socket that the library connects. */
	@Implements(BluetoothSocket.class)
	public static class PrinterSocket extends ShadowBluetoothSocket {
		/**
		 * Static and copy-on-write, because the library connects on its own threads while the test
		 * thread reads the list.
		 */
		static final List<BluetoothSocket> connected = new CopyOnWriteArrayList<>();
		/**
		 * Volatile so a flag the test sets is seen by the library's threads; setUpHost clears
		 * both.
		 */
		static volatile boolean refuse, readFails;
		@RealObject BluetoothSocket real;

		@Implementation
		protected void connect() throws IOException {
			// Throwing before super.connect() leaves the socket unconnected and unrecorded.
			if (refuse) throw new IOException("refused");
			super.connect();
			connected.add(real);
		}

		@Implementation
		protected InputStream getInputStream() {
			return new FilterInputStream(super.getInputStream()) {
				@Override public int available() throws IOException {
					// Only available() fails; the lost-connection test sets readFails and expects
					// a lost-connection status.
					if (readFails) throw new IOException("read failed");
					return super.available();
				}
			};
		}
	}

	/** Records each server socket that waits in accept(). */
	@Implements(BluetoothServerSocket.class)
	public static class PrinterServer extends ShadowBluetoothServerSocket {
		static final List<BluetoothServerSocket> accepting = new CopyOnWriteArrayList<>();
		@RealObject BluetoothServerSocket real;

		@Implementation
		protected BluetoothSocket accept(int timeout) throws IOException {
			// Recorded before blocking, so await can see that the server is waiting while accept
			// is still pending.
			accepting.add(real);
			return super.accept(timeout);
		}
	}

	@Before
	public void setUpHost() {
		// The shadows' static lists and flags outlive a test, so they are reset first.
		PrinterSocket.connected.clear();
		PrinterSocket.refuse = PrinterSocket.readFails = false;
		PrinterServer.accepting.clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		adapter = BluetoothAdapter.getDefaultAdapter();
		// Bluetooth starts on, and tests that need it off turn it off before starting the service.
		shadowOf(adapter).setEnabled(true);
	}

	@After
	public void tearDownHost() {
		printer.closeService();
		// Resumes the singleton and turns debug output off, since both settings would otherwise
		// carry into the next test.
		printer.onActivityResume();
		DebugLog.setDebugMode(false);
	}

	void savePrinter(String address) {
		// commit() writes synchronously, so the address is stored before the service reads it.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("mBtpDeviceName", address).commit();
		shadowOf(adapter.getRemoteDevice(address)).setName("CIE printer");
	}

	/** Starts the service with a saved printer and returns the printer's socket once connected. */
	BluetoothSocket connectSaved() {
		savePrinter(ADDRESS);
		printer.initService(activity, messenger);
		return awaitConnected(1);
	}

	BluetoothSocket awaitConnected(int count) {
		// Waits for the socket count and STATE_CONNECTED together, since either can be seen first;
		// count is 1-based, so it returns the count-th recorded socket.
		await(() -> PrinterSocket.connected.size() >= count && printer.getState() == CieBluetoothPrinter.STATE_CONNECTED);
		return PrinterSocket.connected.get(count - 1);
	}

	static void await(BooleanSupplier condition) {
		// Ten-second limit; past it the assertion fails with "timed out".
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			// Idling the main looper delivers the library's posted messages to the handler, and
			// the yield gives worker threads a turn.
			ShadowLooper.idleMainLooper();
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.yield();
		}
		// One more idle flushes messages posted just as the condition became true.
		ShadowLooper.idleMainLooper();
	}

	void forget() {
		// Idles first so that messages already posted are dropped too, instead of showing up in
		// the next heard().
		ShadowLooper.idleMainLooper();
		messages.clear();
	}

	/** What the app heard: states as "S<n>", other messages by their what, status texts as given. */
	List<String> heard() {
		ShadowLooper.idleMainLooper();
		// For example, a state change with arg1 3 becomes "S3", and a message whose what has no
		// mapping, say 12, becomes "R12".
		return messages.stream().map(m -> m.what == CieBluetoothPrinter.MESSAGE_STATE_CHANGE ? "S" + m.arg1
				: m.what == CieBluetoothPrinter.MESSAGE_STATUS ? m.getData().getString(CieBluetoothPrinter.STATUS_TEXT)
				: m.what == CieBluetoothPrinter.MESSAGE_DEVICE_NAME ? "name " + m.getData().getString(CieBluetoothPrinter.DEVICE_NAME)
				: "R" + m.what).collect(Collectors.toList());
	}

	/** The bytes that reached the printer so far. */
	static byte[] received(BluetoothSocket socket) throws IOException {
		InputStream sink = shadowOf(socket).getOutputStreamSink();
		// Reads only what is already available, so it never blocks, and anything written later is
		// missed.
		byte[] bytes = new byte[sink.available()];
		sink.read(bytes);
		return bytes;
	}

	/** Keeps reading the printer's input on another thread, for writes larger than the pipe. */
	static ByteArrayOutputStream drain(BluetoothSocket socket) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Thread reader = new Thread(() -> {
			byte[] buffer = new byte[4096];
			try {
				// Stops when read returns -1 or 0, or when the pipe throws; setDaemon keeps the
				// thread from holding the JVM open.
				for (int n; (n = shadowOf(socket).getOutputStreamSink().read(buffer)) > 0; )
					out.write(buffer, 0, n);
			} catch (IOException ended) {
			}
		});
		reader.setDaemon(true);
		reader.start();
		return out;
	}
}
