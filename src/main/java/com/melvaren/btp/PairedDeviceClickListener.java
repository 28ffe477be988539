package com.melvaren.btp;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

final class PairedDeviceClickListener implements OnItemClickListener 
{
	final DeviceScanner owner;

	PairedDeviceClickListener(DeviceScanner deviceScanner) {
		owner = deviceScanner;
	}

	public final void onItemClick(AdapterView parent, View view, int position,
			long id) {
		DebugLog.logTrace();
		// Cancel discovery before connecting
		owner.bluetoothAdapter.cancelDiscovery();
		try{
			// The placeholder row has no entry in pairedAddresses, so clicking it lands in the
			// catch without connecting.
			String btAddress = owner.pairedAddresses.get(position); 	// the device's MAC address for the selected row
			CieBluetoothPrinter.INSTANCE.savePreferredPrinter(btAddress);
		// will throw IndexOutOfBoundsException if no items in the array adapter
		}catch(IndexOutOfBoundsException e){}
		// The dialog is cancelled whether or not connect was called, which runs cancelScan.
		owner.dialog.cancel();
	}
}
