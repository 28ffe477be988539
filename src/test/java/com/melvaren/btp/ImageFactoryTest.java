/*
 * Checks ImageFactory's static conversions directly on small bitmaps, with no printer or
 * connection: scaling a file to the printer width, thresholding to black and white, and packing
 * pixels into bytes. Each expected byte or size follows from where the test paints its dark
 * pixels, all on row 0 of an otherwise white bitmap unless set otherwise.
 */
package com.melvaren.btp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;
import android.graphics.Color;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageFactoryTest {
	/** A white bitmap with the given pixels set to the given colour. */
	static Bitmap bitmap(int w, int h, int color, int... xs) {
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.WHITE);
		for (int x : xs)
			bmp.setPixel(x, 0, color);
		return bmp;
	}

	static int[] row(Bitmap bmp) {
		int[] pixels = new int[bmp.getWidth()];
		bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), 1);
		return pixels;
	}

	@Test
	public void textImageBytesStartWhiteAndADarkPixelClearsOnlyItsBit() {
		assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xFF}, ImageFactory.getCieTextImageByteArray(bitmap(16, 1, Color.BLACK)));
		// Pixel 9 falls in the second byte at bit 1 counted from the low end (9 - 8 = 1), so that
		// byte drops from 0xFF to 0xFD; an all-white row stays 0xFF.
		assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xFD}, ImageFactory.getCieTextImageByteArray(bitmap(16, 1, Color.BLACK, 9)));
	}

	@Test
	public void loadImageScalesToThePrinterWidthInMultiplesOfEight() throws IOException {
		Bitmap wide = ImageFactory.LoadImage(ImageJobsTest.imageFile(1000, 500));
		// The 400 by 500 file keeps its ratio at 384 wide: 500 × 384 / 400 = 480. The 100 by 50
		// file drops to 96, a multiple of eight, and 50 × 96 / 100 = 48.
		assertEquals(328, wide.getWidth());
		assertEquals(163, wide.getHeight());
		Bitmap tall = ImageFactory.LoadImage(ImageJobsTest.imageFile(400, 500));
		assertEquals(384, tall.getWidth());
		assertEquals(480, tall.getHeight());
		Bitmap odd = ImageFactory.LoadImage(ImageJobsTest.imageFile(100, 50));
		assertEquals(96, odd.getWidth());
		assertEquals(48, odd.getHeight());
		assertNull(ImageFactory.LoadImage(ImageJobsTest.imageFile(100, 7)));
	}

	@Test
	public void binarizeUsesTheGivenThresholdOrOtsus() {
		int dark = Color.rgb(10, 10, 10), mid = Color.rgb(120, 120, 120), B = Color.BLACK, W = Color.WHITE;
		// Row under test: pixel 0 white, pixels 1 and 2 grey 120, pixel 3 dark 10; each call below
		// gets its own mutable copy of it.
		Bitmap bmp = bitmap(4, 1, mid, 1, 2);
		bmp.setPixel(3, 0, dark);
		assertArrayEquals(new int[] {W, B, B, B}, row(ImageFactory.BinarizeImage(bmp.copy(Bitmap.Config.ARGB_8888, true), true, false, 200)));
		// At threshold 200 the grey pixels turn black, at 100 they stay white, and the third flag
		// inverts the 100 result.
		assertArrayEquals(new int[] {W, W, W, B}, row(ImageFactory.BinarizeImage(bmp.copy(Bitmap.Config.ARGB_8888, true), true, false, 100)));
		assertArrayEquals(new int[] {B, B, B, W}, row(ImageFactory.BinarizeImage(bmp.copy(Bitmap.Config.ARGB_8888, true), true, true, 100)));
		// A threshold of 0 makes the method pick one from the image; getThreshold then reports
		// 118, and the greys come out black.
		assertArrayEquals(new int[] {W, B, B, B}, row(ImageFactory.BinarizeImage(bmp, true, false, 0)));
		assertEquals(118, ImageFactory.getThreshold());
		Bitmap clear = bitmap(1, 1, W);
		clear.setPixel(0, 0, Color.argb(50, 0, 0, 0));
		// A black pixel with alpha 50 comes out white at threshold 100.
		assertArrayEquals(new int[] {W}, row(ImageFactory.BinarizeImage(clear, true, false, 100)));
	}

	@Test
	public void imageBytesPackEightPixelsHighBitFirstWithinTheWidthBounds() {
		// This packing runs high bit first and a black pixel is a 0 bit: pixel 0 clears the top
		// bit of the first byte (0x7F), and pixel 15 clears the low bit of the second (0xFE).
		assertArrayEquals(new byte[] {0x7F, (byte) 0xFE}, ImageFactory.getCieImageByteArray(bitmap(16, 1, Color.BLACK, 0, 15)));
		// Widths of 4 and 392 are both refused.
		assertThrows(IllegalArgumentException.class, () -> ImageFactory.getCieImageByteArray(bitmap(4, 2, Color.BLACK)));
		assertThrows(IllegalArgumentException.class, () -> ImageFactory.getCieImageByteArray(bitmap(392, 1, Color.BLACK)));
		Bitmap twoRows = bitmap(8, 2, Color.BLACK, 0);
		twoRows.setPixel(7, 1, Color.BLACK);
		// With the two flags the first byte is 0x7F plain and 0x80 with the second flag set, while
		// the second row's byte is 0 in both cases.
		assertArrayEquals(new byte[] {0x7F, 0}, ImageFactory.getCieImageByteArray(twoRows, true, false));
		assertArrayEquals(new byte[] {(byte) 0x80, 0}, ImageFactory.getCieImageByteArray(bitmap(8, 2, Color.BLACK, 0), true, true));
	}
}
