package com.melvaren.btp;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

final class DiscoveredDeviceClickListener implements OnItemClickListener 
{
	final DeviceScanner owner;

	DiscoveredDeviceClickListener(DeviceScanner deviceScanner) {
		owner = deviceScanner;
	}
	public final void onItemClick(AdapterView parent, View view, int position,
			long id) {
		DebugLog.logTrace();
		// Cancel discovery before connecting
		owner.bluetoothAdapter.cancelDiscovery();
		
		try{
			// The "No devices found" row has no address and ends in the catch.
			String address = owner.discoveredAddresses.get(position); 	// the device's MAC address for the selected row
			
			// Set before connect so it is already true while connecting. DiscoveryReceiver clears
			// it when the chosen printer reports BOND_BONDED.
			CieBluetoothPrinter.INSTANCE.pairingPending = true;
			CieBluetoothPrinter.INSTANCE.savePreferredPrinter(address);
			
		// will throw IndexOutOfBoundsException if no items in the array adapter
		}catch(IndexOutOfBoundsException e){
			DebugLog.logException(e);
		}
		// Cancelling the dialog runs cancelScan, which also unregisters the receiver that would
		// clear pairingPending.
		owner.dialog.cancel();
	}
}
