/*
 * Builds and shows a dialog for picking a Bluetooth printer. It lists bonded devices that report
 * the SPP UUID and pass CieBluetoothPrinter.isSupportedDevice, plus devices found by a scan
 * started from the dialog's button. As a single-instance enum it keeps the dialog's widgets,
 * adapters and address lists between calls, so showDeviceList must run before startDiscovery,
 * which uses what it set up. DiscoveryReceiver fills the discovered list, the click listeners map
 * a row position to an address and save it, and cancelling the dialog reaches cancelScan, which
 * stops discovery and unregisters the receiver.
 */
package com.melvaren.btp;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.ParcelUuid;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

enum DeviceScanner {
    INSTANCE;

    /**
     * Set by setContext or showDeviceList; cancelScan unregisters the receiver through it, so it
     * has to be the context the receiver was registered on.
     */
    Context mContext;	
	
	Button scanButton;
	ListView pairedList, discoveredList;
	TextView pairedLabel, otherDevicesLabel;
	Activity activity;
	ProgressBar progressBar;
	
	/**
	 * Parallel to the adapters: entry i holds the address for row i, and the click listeners read
	 * it by row position, so a name and its address are added in the same step.
	 */
	List<String> pairedAddresses, discoveredAddresses;
	
	ArrayAdapter<String> pairedAdapter, discoveredAdapter;
	
	BluetoothAdapter bluetoothAdapter;

	AlertDialog dialog;
	
	AdapterView.OnItemClickListener pairedClickListener = new PairedDeviceClickListener(this);
	AdapterView.OnItemClickListener discoveredClickListener = new DiscoveredDeviceClickListener(this);

    public void setContext (Context mContext){
        this.mContext = mContext;
    }
	
	// Receives discovery and bond state broadcasts
	final BroadcastReceiver receiver = new DiscoveryReceiver(this);

	/**
	 * Returns the device's service UUIDs, or null when they are unknown. Below API 15 the method
	 * is reached by reflection and any failure gives null; from API 15 the public getUuids is
	 * called and its array is only logged.
	 */
	static ParcelUuid[] getDeviceUuids (BluetoothDevice bDevice){
		DebugLog.logTrace("address : " + bDevice.getAddress());
    	ParcelUuid[] duuid;
    	if(Build.VERSION.SDK_INT<15){
    		try {
	    		Method method = BluetoothDevice.class.getDeclaredMethod("getUuids");
	    		method.setAccessible(true);
    			duuid = (ParcelUuid[]) method.invoke(bDevice);
			}catch (Exception e) { 
				e.printStackTrace();
				return null;
			}
    	}else{
    		duuid = bDevice.getUuids();
    		
    		if(duuid==null){
    			DebugLog.logTrace("UUIDs are null : " + bDevice.getName());
    		}else{
	            for(int i=0; i<duuid.length;i++){
	            	DebugLog.logTrace(i+" : "+(bDevice.getUuids()[i].getUuid().toString()+"\n"));
	            }
    		}
    	}
    	return duuid;
	}

	/**
	 * True when any UUID in the array equals BT_SPP_UUID; a null array, as getDeviceUuids returns
	 * on failure, gives false.
	 */
	private static boolean hasSppUuid (ParcelUuid[] parcelUuid){
		if (parcelUuid == null) 
    		return false;
    	else{
    		for (int i = 0; i < parcelUuid.length; i++) {
    			if(parcelUuid[i].getUuid().equals(CieBluetoothPrinter.BT_SPP_UUID)){
    				return true;
    			}
    		}
    	}
    	return false;
	}	

	// Builds and shows the dialog listing paired printers, with a button to scan for others
	void showDeviceList(Activity activity) {
		DebugLog.logTrace();
		// Fresh lists and adapters on each call keep rows and addresses aligned when the dialog is
		// shown again.
		discoveredAddresses = new ArrayList<>();
		pairedAddresses = new ArrayList<>();
		mContext = activity;
		this.activity = activity;
		AlertDialog.Builder builder;
		if (Build.VERSION.SDK_INT < 11) {
			builder = new AlertDialog.Builder(activity);
		} else {
			builder = new AlertDialog.Builder(activity);
		}
		builder.setTitle("List of devices");
		LinearLayout layout = new LinearLayout(mContext);
		layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(params);
		
		scanButton = new Button(mContext);
		scanButton.setLayoutParams(params);
		scanButton.setText("scan devices");
		scanButton.setOnClickListener(new ScanButtonListener(this));
		
		pairedAdapter = new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1);
		discoveredAdapter = new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1);
		
		pairedList = new ListView(mContext);
		pairedList.setLayoutParams(params);
		pairedList.setAdapter(pairedAdapter);
		pairedList.setOnItemClickListener(pairedClickListener);
		pairedList.setPadding(10, 3, 10, 0);
		
		discoveredList = new ListView(mContext);
		discoveredList.setLayoutParams(params);
		discoveredList.setAdapter(discoveredAdapter);
		discoveredList.setOnItemClickListener(discoveredClickListener);
		discoveredList.setPadding(10, 3, 10, 0);
		
		int color = mContext.getResources().getColor(android.R.color.background_dark);
		pairedLabel = new TextView(mContext);
		pairedLabel.setTextColor(color);
		pairedLabel.setText("Paired Devices");
		pairedLabel.setPadding(10, 10, 10, 0);
		
		otherDevicesLabel = new TextView(mContext);
		otherDevicesLabel.setTextColor(color);
		otherDevicesLabel.setText("Other Available Devices");
		otherDevicesLabel.setVisibility(View.GONE);
		otherDevicesLabel.setPadding(10, 10, 10, 0);
		
		progressBar = new ProgressBar(mContext);
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(View.INVISIBLE);
		progressBar.setLayoutParams(params);
		
		// Fixed top-to-bottom order: paired label and list, other-devices label and list, progress
		// bar, scan button.
		layout.addView(pairedLabel, 0);
		layout.addView(pairedList, 1);
		layout.addView(otherDevicesLabel, 2);
		layout.addView(discoveredList, 3);
		layout.addView(progressBar, 4);
		layout.addView(scanButton, 5);
		builder.setView(layout);
		
		// Register for broadcasts when a device is discovered or its bond state changes
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		// The same receiver is registered for both filters; the single unregisterReceiver call in
		// cancelScan removes it for all of them.
		this.activity.registerReceiver(receiver, filter);
		// Register for broadcasts when discovery has finished
		IntentFilter finishedFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		this.activity.registerReceiver(receiver, finishedFilter);
		
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
		BluetoothDevice[] devices = bondedDevices.toArray(new BluetoothDevice[bondedDevices.size()]);
		// With no bonded devices a placeholder row is shown that has no address entry; when bonded
		// devices exist but all fail the checks, the list stays empty.
		if (devices.length > 0) {
			for (BluetoothDevice device : devices) {
				// A bonded device is listed only if it reports the SPP UUID and its name passes
				// isSupportedDevice. Its address is added in the same step to keep indices aligned.
				if (hasSppUuid(getDeviceUuids(device)) && CieBluetoothPrinter.isSupportedDevice(device.getName())) {
					if (DebugLog.isDebugMode()) {
						pairedAdapter.add(device.getName() + "\n" + device.getAddress());
					} else {
						pairedAdapter.add(device.getName());
					}
					pairedAddresses.add(device.getAddress());
				}
			}
		} else {
			pairedAdapter.add("No paired devices found");
		}
		// Both click listeners end by cancelling the dialog, so picking a device and dismissing
		// the dialog both reach cancelScan.
		builder.setOnCancelListener(new CancelListener(this));
		dialog = builder.create();
		dialog.show();
	}

	/**
	 * Needs showDeviceList to have run first, since it uses the activity, label and adapter set
	 * there. A scan that is already running is cancelled so startDiscovery begins a new one.
	 */
	void startDiscovery() {
		activity.setProgressBarIndeterminateVisibility(true);
		otherDevicesLabel.setVisibility(View.VISIBLE);
		
		// If we're already discovering, stop it
		if (bluetoothAdapter.isDiscovering()) {
			bluetoothAdapter.cancelDiscovery();
		}
		
		bluetoothAdapter.startDiscovery();
	}

	/**
	 * The null checks let this run before any dialog has been built. Unregistering a receiver that
	 * is not registered, as on a second cancel, throws IllegalArgumentException, which is ignored
	 * here.
	 */
	void cancelScan() {
		DebugLog.logTrace();
		if(bluetoothAdapter != null){
			// Make sure we're not doing discovery anymore
			bluetoothAdapter.cancelDiscovery();
		}

		// Unregister broadcast listeners
		if(receiver != null && mContext !=null){
			try{
				mContext.unregisterReceiver(receiver);
			}catch(IllegalArgumentException e){
			}
		}
	}
}
