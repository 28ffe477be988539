package com.melvaren.btp;

/**
 * Thrown by initService when the device has no Bluetooth adapter.
 */
public class BluetoothNotSupportedException extends RuntimeException
{
	public BluetoothNotSupportedException() {
		super("Bluetooth is not supported on this device");
	}
}
