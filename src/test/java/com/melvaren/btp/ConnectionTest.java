package com.melvaren.btp;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import org.junit.Test;

public class ConnectionTest extends PrinterTestBase {
	@Test
	public void initServiceListensThenConnectsToSavedPrinter() {
		connectSaved();
		assertEquals(Arrays.asList("Bluetooth Printer is initialized OK", "S1", "S2", "name CIE printer", "S3"), heard());
	}
}
