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
		super();
		this.printer = printer;
		DebugLog.logTrace();
		BluetoothServerSocket tmp = null;
		try
		{
			tmp = printer.bluetoothAdapter.listenUsingRfcommWithServiceRecord(
					"CIE-BTP", CieBluetoothPrinter.BT_SPP_UUID);
		}
		catch (IOException e)
		{
			DebugLog.logException("listen() failed", e);
		}
		catch (NullPointerException e)
		{
			 tmp= null;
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
		
		// Wartet auf eingehende Verbindungen, bis der Zustand 3 erreicht ist
		while (printer.state != 3)
		{
			try
			{
				socket = serverSocket.accept();
			}
			catch (IOException e)
			{
				break;
			}
			// Unerwünschte Verbindungen schließen, sonst die Verbindung übernehmen
			if (socket != null)
			{
				// Locks on the shared instance so the state cannot change between reading it and
				// handing the socket over.
				synchronized (CieBluetoothPrinter.INSTANCE)
				{
					switch (printer.state)
					{
						// In states 0 and 3 the new socket is closed; only states 1 and 2 pass it
						// on to onConnectionEstablished().
						case 0:
						case 3:
							try
							{
								socket.close();
							}
							catch (IOException e)
							{
								DebugLog.logException("Could not close unwanted socket", e);
							}
							break;
						case 1:
						case 2:
							printer.onConnectionEstablished(socket, socket.getRemoteDevice());
							break;
					}
				}
			}
		}
	}

	// Schließt den Server-Socket und beendet damit das Warten in run()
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
