/*
 * A click starts discovery, hides the button and shows the progress bar, which DiscoveryReceiver
 * hides once discovery finishes.
 */
package com.melvaren.btp;

import android.view.View;

final class ScanButtonListener implements
		View.OnClickListener 
{
	final DeviceScanner owner;

	ScanButtonListener(DeviceScanner deviceScanner) {
		owner = deviceScanner;
	}

	public final void onClick(View view) {
		owner.startDiscovery();
		view.setVisibility(View.GONE);
		owner.progressBar.setVisibility(View.VISIBLE);
	}
}
