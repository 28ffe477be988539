package com.melvaren.btp;

import android.util.Log;

/**
 * Trace output of the library; nothing is logged unless debug mode is on
 * (CieBluetoothPrinter.setDebugService).
 */
final class DebugLog
{
	private static final String TAG = "CIE-BTP";
	private static boolean debugMode = false;

	static void setDebugMode(boolean on) {
		debugMode = on;
	}

	static boolean isDebugMode() {
		return debugMode;
	}

	// Logs the class and method that called it
	static void logTrace() {
		if (debugMode) {
			StackTraceElement caller = Thread.currentThread().getStackTrace()[2];
			Log.d(TAG, caller.getClassName() + "." + caller.getMethodName());
		}
	}

	static void logTrace(String text) {
		if (debugMode)
			Log.d(TAG, text);
	}

	static void logException(String text, Exception e) {
		if (debugMode)
			Log.e(TAG, text, e);
	}

	static void logException(Exception e) {
		logException(e.toString(), e);
	}

	static String bytesToHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder(bytes.length * 2);
		for (byte b : bytes)
			hex.append(String.format("%02X", b));
		return hex.toString();
	}
}
