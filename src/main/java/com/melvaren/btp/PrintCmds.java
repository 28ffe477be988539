/*
 * Builds one outgoing printer byte stream: each public method appends a fixed byte sequence,
 * sometimes followed by caller data, to the shared list commands, and PrintCmd copies that list
 * into a byte array. Output order is exactly call order, and nothing in the class ever clears the
 * list, so later PrintCmd calls also include everything appended earlier. Most methods return true
 * unconditionally; only printBarcode, printLineFeed(String) and printTextLine can return false,
 * and when they do they append nothing.
 */
package com.melvaren.btp;

import java.util.ArrayList;
import java.util.List;

public class PrintCmds
{

    /**
     * Raw list of autoboxed Byte values; PrintCmd casts every element back to Byte, so anything
     * else added here through this package-private field would fail there with ClassCastException.
     */
    List commands = new ArrayList();
    /**
     * A single byte, appended only by printLineFeed(String) after the text; it differs from the
     * three-byte LINE_FEED sequence that printLineFeed() appends.
     */
    private static byte[] BTPC_PRINT_LINE_FEED = {0xA};
    private static byte[] ALIGNMENT_LEFT =  { 0x1B, 0x61, 0X0 };
    private static byte[] ALIGNMENT_CENTER =  { 0x1B, 0x61, 0X1 };
    private static byte[] ALIGNMENT_RIGHT =  { 0x1B, 0x61,0X2 };
    private static byte[] FOND_SIZE_LOW  =  { 0x1D, 0x44, 0x0 };
    private static byte[] FOND_SIZE_NORMAL =  { 0x1D, 0x44, 0X1 };
    private static byte[] FOND_SIZE_HIGH =  { 0x1D, 0x44,0X2 };
    private static byte[] LINE_FEED      =  { 0x1B, 0x64, 0x1 };
    private static byte[] LINE_FEED_2     =  { 0x1B, 0x64, 0x2 };
    private static byte[] REVERSE_LINE_FEED =  { 0x1B, 0x65, 0x1 };
    private static byte[] RESET_PRINTER =  { 0x1B, 0x40 };
    
    private static byte[] STYLE_FIXEDSYS =  { 0x1B, 0x30 };
    private static byte[] STYLE_COURIER	 =  { 0x1B, 0x31 };
    private static byte[] STYLE_HINDI    =  { 0x1B, 0x32 };
    
    private static byte[] PRINTER_TEST = { 0x1D,0x41};
    
    private static byte[] FOND_SMALL =  { 0x1D, 0x21, 0x11 };
    private static byte[] FOND_MEDIUM  =  { 0x1D, 0x21, 0x22 };
    private static byte[] FOND_LARGE =  { 0x1D, 0x21,0X23 };
    private static byte[] FOND_XLARGE      =  { 0x1D, 0x21, 0X36 };
    private static byte[] PRINTER_IMAGE =  { 0x1B, 0x5E};
    private static byte[] TAB = { 0x9 };
    private static byte[] PIMAGE =  { 0x1B,0x23 }; // print image system default 
    private static byte[] BARCODE = {0x1D,0x6B}; 	// print barcode
    private static byte[] SAVED_IMAGE = {0x1B,0x2C}; 	// print the saved image .. use  printSavedImage function for this..
    private static byte[] BATTERY_STATUS = {0x1B,0x79};
    private static byte[] PLATTEN_STATUS = {0x1B,0x70};
    private static byte[] PAPER_STATUS = {0x1B,0x50};
    
    /**
     * The status methods only queue the query bytes; no reply is read in this class, so the
     * returned true says nothing about the battery, platen or paper.
     */
    public boolean getBatteryStatus()
    {
    	for(byte b : BATTERY_STATUS)
    		commands.add(b);
    	return true;
    }
    
    public boolean getPlattenStatus()
    {
    	for(byte b : PLATTEN_STATUS)
    		commands.add(b);
    	return true;
    }
    
    public boolean getPaperStatus()
    {
    	for(byte b : PAPER_STATUS)
    		commands.add(b);
    	return true;
    }
    public boolean setAlignmentRight()
    {
    	for(byte b : ALIGNMENT_RIGHT)
    		commands.add(b);
    	return true;
    }
    
    public boolean setAlignmentCenter()
    {
    	for(byte b : ALIGNMENT_CENTER)
    		commands.add(b);
    	return true;
    }
    
    public boolean setAlignmentLeft()
    {
    	for(byte b : ALIGNMENT_LEFT)
    		commands.add(b);
    	return true;
    }
    public boolean setLowIntensity()
    {
    	for(byte b : FOND_SIZE_LOW)
    		commands.add(b);
    	return true;
    }
    
    public boolean setNormalIntensity()
    {
    	for(byte b : FOND_SIZE_NORMAL)
    		commands.add(b);
    	return true;
    }
    
    public boolean setHighIntensity()
    {
    	for(byte b : FOND_SIZE_HIGH)
    		commands.add(b);
    	return true;
    }
    
    /*
     * Note This Line Feed will feed the paper one step up 
     */
    public boolean printLineFeed()
    {
    	for(byte b : LINE_FEED)
    		commands.add(b);
    	return true;
    }
    
    /*
     * Note This Line Feed will feed the paper one step down 
     */
    public boolean printReverseLineFeed()
    {
    	for(byte b : REVERSE_LINE_FEED)
    		commands.add(b);
    	return true;
    }
    
    public boolean resetPrinter()
    {
    	for(byte b : RESET_PRINTER)
    		commands.add(b);
    	return true;
    }
    
    
    public boolean setStyleFixedsys()
    {
    	for(byte b : STYLE_FIXEDSYS)
    		commands.add(b);
    	return true;
    }
    
    public boolean setStyleCourier()
    {
    	for(byte b : STYLE_COURIER)
    		commands.add(b);
    	return true;
    }
    
    public boolean setStyleHindi()
    {
    	for(byte b : STYLE_HINDI)
    		commands.add(b);
    	return true;
    }
    
    
    public boolean printerTest()
    {
    	for(byte b : PRINTER_TEST)
    		commands.add(b);
    	return true;
    }
    
    /**
     * The PIMAGE bytes are appended before img is iterated, so a null img throws
     * NullPointerException with those prefix bytes already in the list.
     */
    public boolean printDefaultImage(byte[] img)
    {
    	 for(byte b : PIMAGE)
    		 commands.add(b);
    	 for(byte b: img)
    		 commands.add(b); 
    	return true;
    }
    
    /**
     * Appends img verbatim with no prefix, so the caller must supply any leading command bytes the
     * image needs.
     */
    public boolean printImage(byte[] img)
    {
    	 for(byte b: img)
    		 commands.add(b); 
    	return true;
    }
     
    public boolean printBarcode(String barcode)
    {
    	// Counts chars, not encoded bytes; the two match only when every character encodes to one
    	// byte.
    	int strlen = barcode.length();
    	DebugLog.logTrace("length  "+strlen);
    	
    	// Accepts 1 to 11 characters; an empty string returns false without appending anything,
    	// and a null barcode throws NullPointerException here.
    	if((strlen>0 & strlen<=11))
    	{
    		 for(byte b : BARCODE)
    			 commands.add(b);
    		 // The length fits in one byte because of the range check. For example, "12345" queues
    		 // the 2 BARCODE bytes, the byte 5 and then 5 data bytes, 8 in all.
    		 for(byte b : new byte[] {(byte)strlen})
    			 commands.add(b);
    		 for(byte b : barcode.getBytes())
    			 commands.add(b);
    	}
    	else
    		return false;
    	return true;
    }
    
    public boolean printerImage()
    {
    	for(byte b : PRINTER_IMAGE)
    		commands.add(b);
    	return true;
    }
  
    public boolean setTab()
    {
    	for(byte b : TAB)
    		commands.add(b);
    	return true;
    }
    
    public boolean printSavedImage(int imageNo)
    {
    	for(byte b : SAVED_IMAGE)
    		commands.add(b);
        // The cast keeps only the low 8 bits, so imageNo 257 is sent as 1 and 255 as -1 in the
        // array.
        commands.add((byte)imageNo);
    	return true;
    }
    
    public boolean setFondSizeMedium()
    {
    	for(byte b : FOND_MEDIUM)
    		commands.add(b);
    	return true;
    }
    
    
    public boolean setFondSizeSmall()
    {
    	for(byte b : FOND_SMALL)
    		commands.add(b);
    	return true;
    }
    
    public boolean setFondSizeLarge()
    {
    	for(byte b : FOND_LARGE)
    		commands.add(b);
    	return true;
    }
    
    public boolean setFondSizeXLarge()
    {
    	for(byte b : FOND_XLARGE)
    		commands.add(b);
    	return true;
    }
    
    
    public boolean printLineFeed(String text)
    {
    	// Returns false for an empty string before anything is appended, so no lone line-feed byte
    	// is queued.
    	if(text.length()<=0)
    	{
    		DebugLog.logTrace("return false");
    		return false;
    	}
    	// The result is ignored because the emptiness check above already guarantees printTextLine
    	// succeeds.
    	printTextLine(text);
    	for(byte b : BTPC_PRINT_LINE_FEED)
    		commands.add(b);
    	return true;
    }
    
    public boolean printTextLine(String textline)
    {
    	if(textline.length()<=0)
    		return false;
    	// getBytes uses the platform default charset, so a character outside single-byte ranges
    	// can add more than one byte.
    	for(byte b : textline.getBytes())
    		commands.add(b);
    	
    	return true;
    } 
    
    public boolean testAllCmds(String textline)
    {
    	
   	  // Encoded once and reused. The text is interleaved with each alignment, intensity, size,
   	  // reset, reverse-feed, tab and style sequence in turn, and LINE_FEED_2 ends the run. An
   	  // empty textline still queues every command byte.
   	  byte[] testchars = textline.getBytes();
   	  for(byte b:testchars)
   		  commands.add(b);
   	  for(byte b:ALIGNMENT_CENTER)
   		  commands.add(b);
   	  for(byte b:testchars)
   		  commands.add(b);
   	  for(byte b:ALIGNMENT_RIGHT)
   		  commands.add(b);
   	  for(byte b:testchars)
   		  commands.add(b);
      for(byte b: FOND_SIZE_LOW)
    	  commands.add(b);
      for(byte b:ALIGNMENT_CENTER)
   		  commands.add(b);
      for(byte b:testchars)
   		  commands.add(b);
      for(byte b: FOND_SIZE_NORMAL)
    	  commands.add(b);
      for(byte b:testchars)
   		  commands.add(b);
      for(byte b: FOND_SIZE_HIGH)
    	  commands.add(b);
      for(byte b:testchars)
   		  commands.add(b);
      for(byte b: FOND_SMALL)
    	  commands.add(b);
      for(byte b:testchars)
   		  commands.add(b);
      for(byte b: FOND_MEDIUM)
    	  commands.add(b);
      for(byte b:testchars)
   		  commands.add(b);
      for(byte b: FOND_LARGE)
    	  commands.add(b);
      for(byte b:testchars)
   		  commands.add(b);
      for(byte b: FOND_XLARGE)
    	  commands.add(b);
      for(byte b:testchars)
   		  commands.add(b);
      // The reset is queued mid-sequence, so the later sections follow it in the same stream.
      for(byte b: RESET_PRINTER)
    	  commands.add(b);
      for(byte b:testchars)
   		  commands.add(b);
      for(byte b: REVERSE_LINE_FEED)
    	  commands.add(b);
      for(byte b: ALIGNMENT_RIGHT)
    	  commands.add(b);
      for(byte b:testchars)
   		  commands.add(b);
      for(byte b: RESET_PRINTER)
    	  commands.add(b);
      for(byte b: TAB)
    	  commands.add(b);
      for(byte b:testchars)
   		  commands.add(b);
       for(byte b: STYLE_COURIER)
    	  commands.add(b);
       for(byte b:ALIGNMENT_CENTER)
   		  commands.add(b);
      for(byte b:testchars)
   		  commands.add(b);    
      for(byte b : LINE_FEED_2)
    	  commands.add(b);
     return true;
    }
    
	/**
	 * Allocates an array of the current list size and unboxes each element in order without
	 * removing it. For example, setAlignmentCenter then printTextLine("AB") yields a 5-byte array:
	 * 3 command bytes followed by 2 text bytes.
	 */
	public byte[] PrintCmd()
	{
		byte[] cmds = new byte[ commands.size() ];
		
		for (int i = 0; i < commands.size(); i++) 
		{
			cmds[i] = (Byte) commands.get(i);
		}
		return cmds ;
	}
	
	
}
