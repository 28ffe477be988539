package com.melvaren.btp;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

final class AcceptThread extends Thread
{
	final CieBluetoothPrinter printer;
	private final BluetoothServerSocket serverSocket;

	/**
	 * If the listening socket cannot be created, serverSocket is left null and run() then returns
	 * at once.
	 */
	public AcceptThread(CieBluetoothPrinter printer)
	{
		this.printer = printer;
		DebugLog.logTrace();
		BluetoothServerSocket tmp = null;
		try
		{
			tmp = printer.bluetoothAdapter.listenUsingRfcommWithServiceRecord(
					CieBluetoothPrinter.NAME, CieBluetoothPrinter.BT_SPP_UUID);
		}
		catch (IOException e)
		{
			DebugLog.logException("listen() failed", e);
		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
		}
		serverSocket = tmp;
	}

	public final void run()
	{
		setName("AcceptThread");
		if (serverSocket == null)
			return;
		BluetoothSocket socket = null;
		
		// Waits for incoming connections until the state is STATE_CONNECTED
		while (printer.state != CieBluetoothPrinter.STATE_CONNECTED)
		{
			try
			{
				socket = serverSocket.accept();
			}
			catch (IOException e)
			{
				break;
			}
			// Closes unwanted connections, otherwise takes the connection over
			if (socket != null)
			{
				// Locks on the shared instance so the state cannot change between reading it and
				// handing the socket over.
				synchronized (CieBluetoothPrinter.INSTANCE)
				{
					switch (printer.state)
					{
						// In STATE_NONE and STATE_CONNECTED the new socket is closed; only
						// STATE_LISTEN and STATE_CONNECTING pass it on to onConnectionEstablished().
						case CieBluetoothPrinter.STATE_NONE:
						case CieBluetoothPrinter.STATE_CONNECTED:
							try
							{
								socket.close();
							}
							catch (IOException e)
							{
								DebugLog.logException("Could not close unwanted socket", e);
							}
							break;
						case CieBluetoothPrinter.STATE_LISTEN:
						case CieBluetoothPrinter.STATE_CONNECTING:
							printer.onConnectionEstablished(socket, socket.getRemoteDevice());
							break;
					}
				}
			}
		}
	}

	// Closes the server socket, which ends the wait in run()
	public final void cancel()
	{
		if (serverSocket == null)
			return;
		try
		{
			serverSocket.close();
		}
		catch (IOException e)
		{
			DebugLog.logException("close() of server failed", e);
		}
	}
}
