package com.melvaren.btp;

import android.app.Activity;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import java.io.ByteArrayOutputStream;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Example, not a test of the jobs: an app's activity that prints a receipt. Run it with
 * mvn -B test -Dtest=ReceiptExample; Robolectric stands in for the phone, its Bluetooth shadows for
 * the adapter and the printer. It prints each message the app gets and the printer's bytes in hex.
 */
public class ReceiptExample extends PrinterTestBase {
	public static class ReceiptActivity extends Activity {
		final CieBluetoothPrinter printer = CieBluetoothPrinter.INSTANCE;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			printer.initService(this, new Messenger(new Handler(Looper.getMainLooper(), msg -> {
				StringBuilder text = new StringBuilder("app got: what=" + msg.what + " arg1=" + msg.arg1);
				for (String key : msg.getData().keySet())
					text.append(" " + key + "=" + msg.getData().getString(key));
				System.out.println(text);
				return true;
			})));
		}

		void printReceipt() {
			printer.setAlignmentCenter();
			printer.setBold();
			printer.printTextLine("CORNER CAFE\n");
			printer.setRegular();
			printer.setAlignmentLeft();
			printer.printTextLine("1 x Coffee        2.50\n");
			printer.printTextLine("1 x Croissant     1.80\n");
			printer.printTextLine("Total             4.30\n");
			printer.printQRcode("receipt 0042 total 4.30");
			printer.printLineFeed();
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			printer.onActivityResult(requestCode, resultCode, this);
		}

		@Override
		protected void onResume() {
			super.onResume();
			printer.onActivityResume();
		}

		@Override
		protected void onPause() {
			printer.onActivityPause();
			super.onPause();
		}

		@Override
		protected void onDestroy() {
			printer.onActivityDestroy();
			super.onDestroy();
		}
	}

	@Test
	public void printReceipt() {
		savePrinter(ADDRESS);
		ActivityController<ReceiptActivity> app = Robolectric.buildActivity(ReceiptActivity.class).setup();
		BluetoothSocket socket = awaitConnected(1);
		ByteArrayOutputStream printerInput = drain(socket);
		app.get().printReceipt();
		// the text and commands, the QR code's header and bitmap, the line feed
		await(() -> printerInput.size() >= 93 + 6 + 360 * 360 / 8 + 3);
		app.pause().stop().destroy();
		ShadowLooper.idleMainLooper();
		byte[] bytes = printerInput.toByteArray();
		System.out.println("printer got " + bytes.length + " bytes:");
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			line.append(String.format("%02X ", bytes[i]));
			if (i % 32 == 31 || i == bytes.length - 1) {
				System.out.println(line.toString().trim());
				line.setLength(0);
			}
		}
	}
}
