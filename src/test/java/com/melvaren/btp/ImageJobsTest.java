/*
 * Sends text, QR codes, barcodes and image files through a connected printer and decodes what
 * reaches the printer's end. image() checks the image header and cuts out the pixel payload, and
 * ink() measures where the dark dots fall. Each test first connects to the saved printer and
 * starts drain() on its socket, because image payloads exceed what the socket pipe holds. The
 * printer width is state of the singleton, so the width test puts it back to 48 mm in a finally
 * block.
 */
package com.melvaren.btp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.text.Layout;
import android.text.TextPaint;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import org.junit.Test;

public class ImageJobsTest extends PrinterTestBase {
	/** A PNG file of the given size: white, with a black first column. */
	static String imageFile(int w, int h) throws IOException {
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.WHITE);
		for (int y = 0; y < h; y++)
			bmp.setPixel(0, y, Color.BLACK);
		File file = File.createTempFile("img", ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the black first column survives exactly and each row's first
			// packed byte is predictable.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getPath();
	}

	/** Waits for a header (6 bytes, or 9 with ESC +) and the w * h / 8 bytes behind it; checks the header. */
	static byte[] image(ByteArrayOutputStream out, int command, int w) {
		// For command 0x2B the header grows by three bytes, which carry the number given to
		// saveImage and two zeros.
		int header = command == 0x2B ? 9 : 6;
		await(() -> out.size() >= header);
		byte[] head = out.toByteArray();
		// The height comes from header bytes 4 and 5, big-endian; a width of 384 is expected as
		// the bytes 0x01 and 0x80.
		int h = (head[4] & 0xFF) << 8 | (head[5] & 0xFF);
		assertArrayEquals(new byte[] {0x1B, (byte) command, (byte) (w >> 8), (byte) w}, Arrays.copyOf(head, 4));
		// A second wait covers the payload, w × h / 8 bytes, which the drain thread receives in
		// pieces; 384 by 100 dots would be 4800 bytes.
		await(() -> out.size() >= header + w * h / 8);
		byte[] all = out.toByteArray();
		// Equality rather than at-least, so any extra byte after the image fails the test.
		assertEquals(header + w * h / 8, all.length);
		return Arrays.copyOfRange(all, header, all.length);
	}

	/** How many ink bits lie in the left and right halves of a packed image w dots wide. */
	static int[] ink(byte[] data, int w) {
		int[] halves = new int[2];
		for (int i = 0; i < data.length; i++)
			halves[(i % (w / 8)) < w / 16 ? 0 : 1] += Integer.bitCount(data[i] & 0xFF);
		return halves;
	}

	@Test
	public void unicodeTextIsDrawnAndSentAsABitmap() {
		ByteArrayOutputStream out = drain(connectSaved());
		assertTrue(printer.printUnicodeText("Grüße"));
		int[] ink = ink(image(out, 0x2A, 384), 384);
		// Short text at the default alignment leaves ink only in the left half of the 384-dot row.
		assertTrue(ink[0] > 0);
		assertEquals(0, ink[1]);
		assertEquals("Print Completed", printer.getPrinterStatusMessage());
	}

	@Test
	public void unicodeTextFollowsAlignmentAndRefusesEmptyOrUnconnected() {
		TextPaint paint = new TextPaint();
		paint.setTextSize(24);
		assertFalse(printer.printUnicodeText("Hi"));
		assertEquals("Not connected to any bluetooth printer", printer.getPrinterStatusMessage());
		ByteArrayOutputStream out = drain(connectSaved());
		assertFalse(printer.printUnicodeText(""));
		assertFalse(printer.printUnicodeText(null, Layout.Alignment.ALIGN_NORMAL, paint));
		assertEquals("No text to print", printer.getPrinterStatusMessage());
		// ALIGN_OPPOSITE moves all the ink into the right half.
		assertTrue(printer.printUnicodeText("Hi", Layout.Alignment.ALIGN_OPPOSITE, paint));
		int[] ink = ink(image(out, 0x2A, 384), 384);
		assertEquals(0, ink[0]);
		assertTrue(ink[1] > 0);
	}

	@Test
	public void qrCodeIsSavedAsJpegAndPrinted() {
		ByteArrayOutputStream out = drain(connectSaved());
		assertTrue(printer.printQRcode("https://example.com"));
		// A QR code is printed 360 dots square, so 360 × 360 / 8 = 16200 payload bytes.
		byte[] data = image(out, 0x2A, 360);
		assertEquals(360 * 360 / 8, data.length);
		// A JPEG copy also goes to a folder under the public pictures directory, and it is 360
		// wide.
		File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "CIE").listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().endsWith(".jpg"));
		assertEquals(360, BitmapFactory.decodeFile(saved[0].getPath()).getWidth());
	}

	@Test
	public void barcodesPrintForFormatsTheEncoderWrites() {
		ByteArrayOutputStream out = drain(connectSaved());
		// Letters for UPC_A, the MAXICODE format and null text are each refused before anything is
		// sent, so out stays empty.
		assertFalse(printer.printBarcode("ABC", Barcode.UPC_A, 200, 40));
		assertFalse(printer.printBarcode("123", Barcode.MAXICODE, 200, 40));
		assertFalse(printer.printBarcode(null, Barcode.CODE_128, 200, 40));
		assertEquals(0, out.size());
		assertTrue(printer.printBarcode("590123412345", Barcode.EAN_13, 200, 40));
		// A 12-digit EAN_13 code prints at the requested 200-dot width, with ink in its left half.
		assertTrue(ink(image(out, 0x2A, 200), 200)[0] > 0);
	}

	@Test
	public void imageFilesAndBitmapsArePrintedAndBadFilesRefused() throws IOException {
		ByteArrayOutputStream out = drain(connectSaved());
		assertFalse(printer.printDirect("/no/such/file.png", true, 0));
		// A missing file and a 4 by 4 image are both refused.
		assertFalse(printer.printDirect(imageFile(4, 4), true, 0));
		assertTrue(printer.printDirect(imageFile(100, 50), false, 128));
		// The 100 by 50 file is scaled to 96 by 48, as in ImageFactoryTest; row 0 starts with the
		// black column as a 0 bit, giving 0x7F, then 0xFF.
		byte[] data = image(out, 0x2A, 96);
		assertEquals(96 * 48 / 8, data.length);
		assertEquals(0x7F, data[0] & 0xFF);
		assertEquals(0xFF, data[1] & 0xFF);

		out.reset();
		Bitmap bmp = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.GRAY);
		bmp.setPixel(15, 0, Color.BLACK);
		// A grey bitmap at threshold 100 prints white except pixel 15, giving 0xFF, 0xFE in row 0
		// and 0xFF everywhere else; the caller's bitmap keeps its grey.
		assertTrue(printer.printDirect(bmp, false, 100));
		assertArrayEquals(new byte[] {-1, -2, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}, image(out, 0x2A, 16));
		assertEquals(Color.GRAY, bmp.getPixel(0, 0));
	}

	@Test
	public void imagesAreStoredWithTheirModeAndPrintedByNumberAndBadFilesRefused() throws IOException {
		ByteArrayOutputStream out = drain(connectSaved());
		assertFalse(printer.saveImage("/no/such/file.png", false, 128, 3));
		assertTrue(printer.saveImage(imageFile(16, 8), false, 128, 3));
		byte[] data = image(out, 0x2B, 16);
		// Header bytes 6 to 8 carry saveImage's last argument, 3, then two zeros.
		assertArrayEquals(new byte[] {3, 0, 0}, Arrays.copyOfRange(out.toByteArray(), 6, 9));
		assertEquals(0x7F, data[0] & 0xFF);
		out.reset();
		printer.printSavedImage(5);
		await(() -> out.size() >= 9);
		// Printing a stored image is a single 9-byte command with its number, 5, in the third
		// byte.
		assertArrayEquals(new byte[] {0x1B, 0x2C, 5, 0, 0, 0, 0, 0, 0}, out.toByteArray());
	}

	@Test
	public void printerWidthSetsTheDotsOfTextAndImages() throws IOException {
		ByteArrayOutputStream out = drain(connectSaved());
		try {
			assertTrue(printer.setPrinterWidth(PrinterWidth.PRINT_WIDTH_72MM));
			printer.printUnicodeText("Hi");
			// 72 mm gives 576 dots, and the 600-wide file is scaled down to that width.
			image(out, 0x2A, 576);
			out.reset();
			printer.printDirect(imageFile(600, 40), false, 128);
			image(out, 0x2A, 576);
			out.reset();
			assertTrue(printer.setPrinterWidth(PrinterWidth.PRINT_WIDTH_104MM));
			printer.printUnicodeText("Hi");
			// 104 mm gives 832 dots.
			image(out, 0x2A, 832);
		} finally {
			// Restores 48 mm even on failure, because the singleton keeps the width for later
			// tests.
			printer.setPrinterWidth(PrinterWidth.PRINT_WIDTH_48MM);
		}
		out.reset();
		printer.printDirect(imageFile(500, 40), false, 128);
		// Back at 48 mm, a 500-wide file prints 384 dots wide.
		image(out, 0x2A, 384);
	}
}
