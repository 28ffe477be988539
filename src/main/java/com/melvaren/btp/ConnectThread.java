package com.melvaren.btp;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

/**
 * This thread opens an outgoing RFCOMM connection to a remote device.
 * */
final class ConnectThread extends Thread {
	private final BluetoothSocket socket;
	private final BluetoothDevice device;
	final CieBluetoothPrinter printer;

	/**
	 * If socket creation throws, socket is left null and run() reports a failed connection.
	 */
	public ConnectThread(CieBluetoothPrinter cieBluetoothPrinter, BluetoothDevice device) {
		printer = cieBluetoothPrinter;
		this.device = device;
		BluetoothSocket tmp = null;

		// Get a BluetoothSocket for a connection with the given BluetoothDevice
		try {
			// The insecure variant does not ask for an authenticated link key.
			tmp = device
					.createInsecureRfcommSocketToServiceRecord(CieBluetoothPrinter.BT_SPP_UUID);
		} catch (IOException e) {
			DebugLog.logException("create() failed", e);
		}
		socket = tmp;
	}

	@Override
	public final void run() {
		setName("ConnectThread");
		
		// Cancel discovery before connecting
		printer.bluetoothAdapter.cancelDiscovery();

		if (socket == null) {
			printer.connectionFailed();
			CieBluetoothPrinter.INSTANCE.start();
			return;
		}

		// Make a connection to the BluetoothSocket
		try {
			// This is a blocking call and will only return on a
			// successful connection or an exception
			
			// check if device is already connected
			if(socket.isConnected()){
				DebugLog.logTrace("Connect Thread - already connected");
			}else{
				DebugLog.logTrace("Connect Thread - not connected");
			}
			// Discovery was cancelled above because a running scan slows the connect.
			socket.connect();
		} catch (IOException e) {
			// On failure the printer is told, the socket is closed and the printer is restarted.
			// onConnectionEstablished() is not reached.
			printer.connectionFailed();
			// Close the socket
			try {
				socket.close();
			} catch (IOException e2) {
				DebugLog.logException(
						"unable to close() socket during connection failure", e2);
			}
			
			CieBluetoothPrinter.INSTANCE.start();
			return;
		}

		// Only connectionSucceeded runs under the INSTANCE lock. onConnectionEstablished() below
		// runs outside it.
		synchronized (CieBluetoothPrinter.INSTANCE) {
			printer.connectionSucceeded();
		}

		// Hand the connected socket over to the printer
		printer.onConnectionEstablished(socket, device);
	}

	public final void cancel() {
		DebugLog.logTrace();
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			DebugLog.logException("close() of connect socket failed", e);
		}
	}
}
