package com.melvaren.btp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

final class DiscoveryReceiver extends BroadcastReceiver 
{
	final DeviceScanner owner;

	DiscoveryReceiver(DeviceScanner deviceScanner) {
		owner = deviceScanner;
	}

	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		// When discovery finds a device
		if (BluetoothDevice.ACTION_FOUND.equals(action)) {
			// Get the BluetoothDevice object from the Intent
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			
				// Bonded devices are skipped here. Name and address are added together so click
				// positions map to the right address.
				if (device.getBondState() != BluetoothDevice.BOND_BONDED && CieBluetoothPrinter.isSupportedDevice(device.getName())){
					
					if(DebugLog.isDebugMode()){
						owner.discoveredAdapter.add(device.getName() + "\n" + device.getAddress());
					}else{
						owner.discoveredAdapter.add(device.getName());
					}
					
					owner.discoveredAddresses.add(device.getAddress());
				}
		}else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
			// The scan is over, so the progress bar is hidden; the placeholder is added only when
			// nothing was found.
			if(owner.discoveredAdapter.getCount() == 0){
				owner.discoveredAdapter.add("No devices found");
			}
			owner.progressBar.setVisibility(View.GONE);
		}else if(BluetoothDevice.ACTION_UUID.equals(action)){
			// Neither filter registered in showDeviceList includes ACTION_UUID.
			DebugLog.logTrace("ACTION_UUID");

		}else if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)){
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// Only the printer being connected clears pairingPending when it reaches BOND_BONDED.
			if(device.getBondState() == BluetoothDevice.BOND_BONDED
					&& device.getAddress().equals(CieBluetoothPrinter.INSTANCE.preferredDeviceName)){
				CieBluetoothPrinter.INSTANCE.pairingPending = false;
			}
		}
	}
}
