/*
 * Forwards a dialog cancel to the scanner's cancelScan, which stops discovery and unregisters its
 * broadcast receiver.
 */
package com.melvaren.btp;

import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;

final class CancelListener implements
		OnCancelListener 
{
	final DeviceScanner owner;

	CancelListener(DeviceScanner deviceScanner) {
		owner = deviceScanner;
	}

	public final void onCancel(DialogInterface dialog) {
		owner.cancelScan();
	}
}
