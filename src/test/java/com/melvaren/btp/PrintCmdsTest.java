/*
 * Checks that PrintCmds only accumulates command bytes: each call appends to one buffer that
 * PrintCmd() returns, and refused calls append nothing. The expected arrays are compared whole, so
 * a change to any one command's bytes or to the call order fails the first test.
 */
package com.melvaren.btp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class PrintCmdsTest {
	/**
	 * Truncates each int to its low eight bits, so values above 127 can be written plainly.
	 */
	static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			b[i] = (byte) values[i];
		return b;
	}

	@Test
	public void everyCommandAddsItsBytesInCallOrder() {
		PrintCmds cmds = new PrintCmds();
		cmds.getBatteryStatus(); cmds.getPlattenStatus(); cmds.getPaperStatus();
		cmds.setAlignmentRight(); cmds.setAlignmentCenter(); cmds.setAlignmentLeft();
		cmds.setLowIntensity(); cmds.setNormalIntensity(); cmds.setHighIntensity();
		cmds.printLineFeed(); cmds.printReverseLineFeed(); cmds.resetPrinter();
		cmds.setStyleFixedsys(); cmds.setStyleCourier(); cmds.setStyleHindi(); cmds.printerTest();
		// printBarcode("12") writes its length, 2, before the characters.
		cmds.printDefaultImage(bytes(7)); cmds.printImage(bytes(8)); cmds.printBarcode("12");
		// printSavedImage(257) shows up as the single byte 1 after 0x1B 0x2C: only the low eight
		// bits of the number are written.
		cmds.printerImage(); cmds.setTab(); cmds.printSavedImage(257);
		cmds.setFondSizeMedium(); cmds.setFondSizeSmall(); cmds.setFondSizeLarge(); cmds.setFondSizeXLarge();
		cmds.printLineFeed("A"); cmds.printTextLine("B"); cmds.testAllCmds("x");
		int x = 'x';
		assertArrayEquals(bytes(0x1B, 0x79, 0x1B, 0x70, 0x1B, 0x50,
				0x1B, 0x61, 2, 0x1B, 0x61, 1, 0x1B, 0x61, 0,
				0x1D, 0x44, 0, 0x1D, 0x44, 1, 0x1D, 0x44, 2,
				0x1B, 0x64, 1, 0x1B, 0x65, 1, 0x1B, 0x40,
				0x1B, 0x30, 0x1B, 0x31, 0x1B, 0x32, 0x1D, 0x41,
				0x1B, 0x23, 7, 8, 0x1D, 0x6B, 2, '1', '2',
				0x1B, 0x5E, 9, 0x1B, 0x2C, 1,
				0x1D, 0x21, 0x22, 0x1D, 0x21, 0x11, 0x1D, 0x21, 0x23, 0x1D, 0x21, 0x36,
				'A', 0x0A, 'B',
				x, 0x1B, 0x61, 1, x, 0x1B, 0x61, 2, x, 0x1D, 0x44, 0, 0x1B, 0x61, 1, x,
				0x1D, 0x44, 1, x, 0x1D, 0x44, 2, x, 0x1D, 0x21, 0x11, x, 0x1D, 0x21, 0x22, x,
				0x1D, 0x21, 0x23, x, 0x1D, 0x21, 0x36, x, 0x1B, 0x40, x, 0x1B, 0x65, 1,
				0x1B, 0x61, 2, x, 0x1B, 0x40, 9, x, 0x1B, 0x31, 0x1B, 0x61, 1, x, 0x1B, 0x64, 2),
				cmds.PrintCmd());
	}

	@Test
	public void barcodeTakesOneToElevenCharactersAndEmptyTextAddsNothing() {
		PrintCmds cmds = new PrintCmds();
		assertFalse(cmds.printBarcode(""));
		// Twelve characters are one too many; the buffer afterwards holds only the
		// eleven-character barcode, so none of the refused calls added bytes.
		assertFalse(cmds.printBarcode("123456789012"));
		assertFalse(cmds.printTextLine(""));
		assertFalse(cmds.printLineFeed(""));
		cmds.printBarcode("12345678901");
		assertArrayEquals(bytes(0x1D, 0x6B, 11, '1', '2', '3', '4', '5', '6', '7', '8', '9', '0', '1'), cmds.PrintCmd());
	}
}
