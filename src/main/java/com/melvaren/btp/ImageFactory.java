/*
 * Turns images and text into packed one-bit-per-pixel byte arrays no wider than a configurable
 * width, 384 pixels by default. LoadImage decodes a file and scales it so its width fits that
 * limit and is a multiple of 8. BinarizeImage or the three-argument packer then makes each pixel
 * pure black or white, picking the cut with Otsu's method on the grey level, and the getCie
 * methods pack the result into bytes. createTextBitmap renders text into a white bitmap of the
 * line width, and getCieTextImageByteArray packs it with the opposite bit conventions. All state
 * is static and shared by every caller: the width set by setMaxImgPrintWidth, the last computed
 * threshold and the last loaded file's size.
 */
package com.melvaren.btp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ImageFactory {

	/**
	 * Last value found by calculateThreshold and returned by getThreshold; an explicit positive
	 * threshold passed to BinarizeImage leaves it unchanged.
	 */
	private static int threshold = 127;
	
	private static final String IMG_WIDTH_NOT_VALID = "Image Width out of bounds, should be a multiple of 8";
	private static final String IMG_HEIGHT_NOT_VALID = "Image Height out of bounds, should be within 8 and 255 pixels";
	private static final String IMG_SIZE_NOT_MUL_8 = "Image size should be a multiple of 8";
	private static final int MIN_IMG_SIZE = 8;
	
	/**
	 * Size of the file last read by LoadImage before any subsampling or scaling; it is overwritten
	 * on each call, even one that then returns null.
	 */
	private static int orgImgHeight = 0;
	private static int orgImgWidth = 0;

	/**
	 * Widest image getCieImageByteArray accepts and the width LoadImage shrinks to; at 384 that is
	 * 48 packed bytes per row.
	 */
	private static int maxImgPrintWidth = 384;
	
	/**
	 * Width in pixels of every bitmap from createTextBitmap; setMaxImgPrintWidth keeps it equal to
	 * maxImgPrintWidth.
	 */
	private static int BtpLineWidth = maxImgPrintWidth;

	private static final int MEDIA_TYPE_IMAGE = 1;
	private static final int MEDIA_TYPE_BIN = 2;
	private static final String IMAGE_DIRECTORY_NAME = "CIE";
	
	/**
	 * Otsu's method on the red channel, which equals the grey level once pixels are greyscale: for
	 * each t it splits pixels into values at or below t and above t and keeps the t with the
	 * largest wB·wF·(mB−mF)². Example: half the pixels at 0 and half at 255 give equal variance
	 * for t = 0 to 254, and the strict > keeps 0. A single-valued image breaks before any variance
	 * is computed, so the result is 0.
	 */
	private static int calculateThreshold(Bitmap bmp) {
		DebugLog.logTrace();
		
		int ptrVal, w, h;
		w = bmp.getWidth();
		h = bmp.getHeight();
		int[] histogram = new int[256];
		for(int i = 0; i < histogram.length; i++) histogram[i] = 0;
		
		// y walks columns and x walks rows, so getPixel still receives (column, row).
		for(int y = 0; y < w; y++) {
			for(int x = 0; x < h; x++) {		
				int pixel = bmp.getPixel(y, x);
				ptrVal = Color.red(pixel);
				histogram[ptrVal]++;
			}
		}
		
		int total = bmp.getHeight() * bmp.getWidth();

		float sum = 0;
		for (int t = 0; t < 256; t++)
			sum += t * histogram[t];

		float sumB = 0;
		int wB = 0;
		int wF = 0;

		float varMax = 0;
		threshold = 0;

		for (int t = 0; t < 256; t++) {
			wB += histogram[t]; 		// Weight Background
			// Skipping empty leading bins keeps mB from dividing by zero.
			if (wB == 0)
				continue;

			wF = total - wB; 			// Weight Foreground
			// Once every pixel is at or below t there is no foreground, and no higher t can split
			// the image.
			if (wF == 0)
				break;

			sumB += t * histogram[t];

			float mB = sumB / wB; 		// Mean Background
			float mF = (sum - sumB) / wF; 	// Mean Foreground

			// Calculate Between Class Variance
			float varBetween = (float) wB * (float) wF * (mB - mF) * (mB - mF);

			// Check if new maximum found
			if (varBetween > varMax) {
				varMax = varBetween;
				threshold = t;
			}
		}

		return threshold;
	}

	public static int getThreshold() {
		return threshold;
	}

	/**
	 * Rewrites bmp in place and returns the same object, so it must be mutable. The first pass
	 * greys each pixel with weights 0.21, 0.71 and 0.07, which sum to 0.99, so pure white becomes
	 * 252.
	 */
	public static Bitmap BinarizeImage(Bitmap bmp, boolean bIgnoreAlpha, boolean bInvertBitmap, int threshold) {
		DebugLog.logTrace();
		DebugLog.logTrace("bIgnoreAlpha : "+bIgnoreAlpha);
		DebugLog.logTrace("bInvertBitmap : "+bInvertBitmap);
		DebugLog.logTrace("threshold : "+threshold);
		int alpha, ptrVal, greyVal;

		final double GS_RED = 0.21;
		final double GS_GREEN = 0.71;
		final double GS_BLUE = 0.07;

		int w = bmp.getWidth();
		int h = bmp.getHeight();

		for(int y = 0; y < w; y++) {
			for(int x = 0; x < h; x++) {
				int pixel = bmp.getPixel(y, x);

				int R = Color.red(pixel);
				int G = Color.green(pixel);
				int B = Color.blue(pixel);
				alpha = Color.alpha(pixel);

				greyVal = (int)((R * GS_RED) + (G * GS_GREEN) + (B * GS_BLUE));
				bmp.setPixel(y, x, Color.argb(alpha, greyVal, greyVal, greyVal));
			}
		}
		
		// A threshold of zero or less asks for Otsu; the computed value is also stored in the
		// static threshold.
		if(threshold <= 0){
			threshold = calculateThreshold(bmp);
		}

		for(int x = 0; x < h; x++) {
			for(int y = 0; y < w; y++) {
				int pixel = bmp.getPixel(y, x);
				ptrVal = Color.red(pixel);
				alpha = Color.alpha(pixel);

				// Alpha is compared against the same grey threshold, and such pixels take the
				// background colour: white, or black when inverted. Every output pixel is opaque
				// pure black or white.
				if(bIgnoreAlpha && (alpha < threshold)) {
					if(!bInvertBitmap) {
						bmp.setPixel(y, x, Color.WHITE);
					} else {
						bmp.setPixel(y, x, Color.BLACK);
					}
				} else if(ptrVal > threshold) {
					if(!bInvertBitmap) {
						bmp.setPixel(y, x, Color.WHITE);
					} else {
						bmp.setPixel(y, x, Color.BLACK);
					}
				} else {
					if(bInvertBitmap) {
						bmp.setPixel(y, x, Color.WHITE);
					} else {
						bmp.setPixel(y, x, Color.BLACK);
					}
				}
			}
		}

		return bmp;
	}

	/**
	 * Packs one bit per pixel, row by row, left to right, most significant bit first; any pixel
	 * with red above 0 sets its bit, so eight pixels with only the first white give 0x80. Bits run
	 * on across row ends, so rows start on byte boundaries only when the width is a multiple of 8.
	 */
	public static byte[] getCieImageByteArray(Bitmap imgBitmap) {
		DebugLog.logTrace();
		
		int byteData = 0x00, byteCount = 0, bitCount = 0x07;
		
		int imgW 	 	= imgBitmap.getWidth();
		int imgH 	 	= imgBitmap.getHeight();
		// Floor of w·h/8; a trailing partial byte is never stored, because a byte is written only
		// when its last bit is filled.
		int imageSize 	= ((imgW * imgH) / 8);

		DebugLog.logTrace("Image w : " + imgW);
		DebugLog.logTrace("Image h : " + imgH + " h/2 : " );
		DebugLog.logTrace("Image size : " + (imageSize));

		// Only the width is checked; the height has no bound here.
		if(imgW > maxImgPrintWidth || imgW < MIN_IMG_SIZE) 	throw new IllegalArgumentException(IMG_WIDTH_NOT_VALID);

		byte [] logo_dot = new byte[imageSize];

		for(int nCol = 0; nCol < imgH; nCol++) {
			for(int nRow = 0; nRow < imgW; nRow++) {

				int testBit = (imgBitmap.getPixel(nRow, nCol));
				
				if(Color.red(testBit) > 0) {
					byteData |= ((0x01) << bitCount);
				}
				if(bitCount == 0) {
					bitCount = 7;
					logo_dot[byteCount] = (byte) byteData;
					byteCount++;
					byteData = 0x00;
				} else {
					bitCount--;
				}
			}
		}

		return logo_dot;
	}
	
	/**
	 * Greys the bitmap in place, always computes an Otsu threshold, then binarizes it as
	 * BinarizeImage does and packs white as 1 bits, most significant first.
	 */
	public static byte[] getCieImageByteArray(Bitmap logoBitmap, boolean bIgnoreAlpha, boolean bInvertBitmap) {
		
		DebugLog.logTrace();

		int byteData = 0x00, byteCount = 0, bitCount = 0x07, nRGBValue = 0x00, nCountIndex = 0;
		int alpha = 0;

		int imgW = logoBitmap.getWidth();
		int imgH = logoBitmap.getHeight();

		int imageSize = (imgW * imgH) / 8;

		DebugLog.logTrace("Logo w : " + imgW);
		DebugLog.logTrace("Logo h : " + imgH + " h/2 : " + (imgH / 2));
		DebugLog.logTrace("Logo size : " + (imageSize));

		byte[] rgbarray = new byte[imageSize];

		final double GS_RED 	= 0.21;
		final double GS_GREEN 	= 0.71;
		final double GS_BLUE 	= 0.07;
		int ptrVal;
		for(int x = 0; x < imgW; x++) {
			for(int y = 0; y < imgH; y++) {
				
				nRGBValue = logoBitmap.getPixel(x, y);
				
				int R = Color.red(nRGBValue);
				int G = Color.green(nRGBValue);
				int B = Color.blue(nRGBValue);
				alpha = Color.alpha(nRGBValue);

				int greyVal = (int)((R * GS_RED) + (G * GS_GREEN) + (B * GS_BLUE));
				
				logoBitmap.setPixel(x, y, Color.argb(alpha, greyVal, greyVal, greyVal));
			}
		}

		// This local shadows the static field, though calculateThreshold still updates the static
		// one.
		int threshold = calculateThreshold(logoBitmap);
		
		for(int x = 0; x < imgH; x++) {
			for(int y = 0; y < imgW; y++) {
				nRGBValue = logoBitmap.getPixel(y, x);

				ptrVal = Color.red(nRGBValue);
				alpha = Color.alpha(nRGBValue);

				// Pixels passing the alpha test become white and set their bit even when
				// inverting.
				if(bIgnoreAlpha && (alpha < threshold)) {
					//whiteS
					logoBitmap.setPixel(y, x, Color.WHITE);
					byteData |= ((0x01) << bitCount);
				} else if(ptrVal > threshold) {
					if(!bInvertBitmap) {
						//whiteS
						logoBitmap.setPixel(y, x, Color.WHITE);
						byteData |= ((0x01) << bitCount);
					} else {
						//blackS
						logoBitmap.setPixel(y, x, Color.BLACK);
					}
				} else {
					if(bInvertBitmap) {
						//whiteS
						logoBitmap.setPixel(y, x, Color.WHITE);
						byteData |= ((0x01) << bitCount);
					} else {
						//blackS
						logoBitmap.setPixel(y, x, Color.BLACK);
					}
				}
				
				// A full byte is stored only when the row holding its last bit is even. For a
				// 384×100 bitmap the array has 4800 bytes, but only 50 × 48 = 2400 are written and
				// the rest stay 0; odd rows are still binarized in the bitmap.
				if(bitCount == 0) {
					bitCount = 7;
					// only every other row is kept
					if((x % 2) == 0) {
						rgbarray[nCountIndex] = (byte) byteData;
						nCountIndex++;
					}
					byteData = 0x00;
				} else {
					bitCount--;
				}
			}
		}

		return rgbarray;
	}

	/**
	 * Expects an already black-and-white bitmap and packs it least significant bit first. Each
	 * byte starts at 0xFF, and a pixel whose red is exactly 0 clears its bit, so eight pixels with
	 * only the first black give 0xFE. There is no threshold: grey pixels such as anti-aliased text
	 * edges count as white, and a trailing partial byte is dropped.
	 */
	public static byte[] getCieTextImageByteArray(Bitmap logoBitmap) {
		DebugLog.logTrace();

		int byteData = 0xFF, byteCount = 0, bitCount = 0x00, nRGBValue = 0x00, nCountIndex = 0;

		int imgW = logoBitmap.getWidth();
		int imgH = logoBitmap.getHeight();

		int imageSize = (imgW * imgH) / 8;

		DebugLog.logTrace("img w : " + imgW);
		DebugLog.logTrace("img h : " + imgH);
		DebugLog.logTrace("img size : " + (imageSize));

		byte[] rgbarray = new byte[imageSize];

		for(int x = 0; x < imgH; x++) {
			for(int y = 0; y < imgW; y++) {
				nRGBValue = logoBitmap.getPixel(y, x);

				int ptrVal = Color.red(nRGBValue);

				if(ptrVal == 0) byteData &= ~((0x01) << bitCount);

				if(bitCount == 7) {
					bitCount = 0;
					rgbarray[nCountIndex] = (byte) byteData;
					nCountIndex++;
					byteData = 0xFF;
				} else {
					bitCount++;
				}
			}
		}

		return rgbarray;
	}

	/**
	 * Returns a bitmap at most maxImgPrintWidth wide, or null when either side of the file is
	 * under 8 pixels. It decodes twice: once for the size only, then for the pixels.
	 */
	public static Bitmap LoadImage(String imgPath) {
		BitmapFactory.Options options = new Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imgPath, options);
        orgImgHeight = options.outHeight;
        orgImgWidth = options.outWidth;
        if(orgImgHeight < MIN_IMG_SIZE || orgImgWidth < MIN_IMG_SIZE)
        	return null;
        
        options = new Options();
        options.inSampleSize = 1;
        // Only landscape images wider than the limit are subsampled; a 1200-pixel width against
        // 384 requests round(3.125) = 3. Portrait images decode at full size and are shrunk only
        // by createScaledBitmap.
        if ((orgImgWidth > maxImgPrintWidth) && (orgImgWidth > orgImgHeight))
        	options.inSampleSize = Math.round(((float) orgImgWidth) / maxImgPrintWidth);
         // A mutable bitmap lets BinarizeImage and the packers call setPixel on the result.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
           options.inMutable = true;
        }
        Bitmap logoBitmap = BitmapFactory.decodeFile(imgPath, options);

        int x = logoBitmap.getWidth(), y = logoBitmap.getHeight();
        Point newDimension = new Point();

        DebugLog.logTrace(" x : "+x+" y : "+y);

        // Keeps the aspect ratio with truncation: 400×300 becomes 384×288.
        if(x > maxImgPrintWidth) {
        	float ratio = ((float) x) / y;
        	DebugLog.logTrace("into fix  width");
             x = maxImgPrintWidth;
             y = (int) (x / ratio);
        } else if(x % 8 != 0) {
        	int orgX = x;
        	x = (x % 8) > 0 ? ((x / 8) * 8) : x; 
        	y = (int) (((float) x) / orgX * y);
        }
        newDimension.x = x;newDimension.y = y;
        DebugLog.logTrace(" af f  x : "+x+" y : "+y);

        int nImgSize = (newDimension.x * newDimension.y) / 16;
        DebugLog.logTrace("logo img size : " + nImgSize + "  x : " + newDimension.x + " y : " + newDimension.y);
        // Filtering is off, so scaling samples the nearest pixel and keeps hard edges.
        logoBitmap = Bitmap.createScaledBitmap(logoBitmap, newDimension.x, newDimension.y, false);
        return logoBitmap;
	}
	
	/**
	 * No validation; the value applies to every later LoadImage, getCieImageByteArray and
	 * createTextBitmap call from any caller.
	 */
	public static void setMaxImgPrintWidth(int width) {
		maxImgPrintWidth = width;
		BtpLineWidth = width;
	}

	/**
	 * Copies the given paint so the caller's paint stays as it was, or uses black 16-pixel text.
	 * Text wraps to BtpLineWidth, and the bitmap is exactly that wide and as tall as the wrapped
	 * lines, filled white before drawing.
	 */
	@SuppressWarnings("deprecation")
	protected static Bitmap createTextBitmap(String printString, Alignment align, TextPaint textPaint) {
        TextPaint newTextPaint = new TextPaint();

        if(textPaint != null) {
        	newTextPaint.set(textPaint);
        } else {
        	newTextPaint.setColor(Color.BLACK);
        	newTextPaint.setTextSize(16);
        }

        // Line spacing uses multiplier 1.0 plus 1.0 pixel extra, with font padding included.
        StaticLayout builder = new StaticLayout(printString, newTextPaint, BtpLineWidth, align,
        																		1.0f, 1.0f, true);

        Bitmap b = Bitmap.createBitmap(BtpLineWidth, builder.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);

        c.drawColor(Color.WHITE);
        builder.draw(c);
        return b;
	}

    /**
     * Writes bmp as a quality-90 JPEG named IMG_ plus the time to the second, in the CIE folder
     * under public Pictures, then asks the media scanner to index it. Two saves in the same second
     * share a name, so the later one overwrites the first. Errors are printed, not thrown.
     */
    public static void saveBmpAsImage(Context context, Bitmap bmp) {
    	File mediaFile = null;
    	
    	// External sdcard location
        File mediaStorageDir = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                IMAGE_DIRECTORY_NAME);

        // Create the storage directory if it does not exist; on failure mediaFile stays null
        // and the stream creation below fails and is reported
        if(!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()){
            Log.d(IMAGE_DIRECTORY_NAME, "Oops! Failed create "
                    + IMAGE_DIRECTORY_NAME + " directory");
        } else {
        	final String fileExt = ".jpg";
        	final String fileName = "IMG_";
        	final String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        	File newFile = new File(mediaStorageDir.getPath() + File.separator + fileName + timeStamp + fileExt);
            if(!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()){
                Log.d(IMAGE_DIRECTORY_NAME, "Oops! Failed create "
                        + IMAGE_DIRECTORY_NAME + " directory");
            } else {
            	mediaFile = newFile;
            }
        }
        
    	FileOutputStream output = null;
        try {
            output = new FileOutputStream(mediaFile);
            bmp.compress(CompressFormat.JPEG, 90, output);
        } catch (Exception e){
            e.printStackTrace();
        } finally {
           try {
               if (null != output) {
                   output.close();
                   // The scan is requested only after the stream opened and closed without error,
                   // and only when a context is given.
                   if(context != null) {
                   		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                   		Uri contentUri = Uri.fromFile(mediaFile);
                   		context.sendBroadcast(mediaScanIntent.setData(contentUri));
                   }
               }
           } catch (IOException e) {
               e.printStackTrace();
           }
        }
    }

}
