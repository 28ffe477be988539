package com.melvaren.btp;

// Ordinal lookup tables for switch statements over Barcode and PrinterWidth
final class PrintSwitchMaps
{
	/**
	 * Each table maps an enum ordinal to a fixed case number starting at 1; an ordinal that gets
	 * no entry stays 0 and so matches no case.
	 */
	static final int[] $SwitchMap$com$cie$btp$PrinterWidth;
	static final int[] $SwitchMap$com$cie$btp$Barcode = new int[Barcode.values().length];

	/**
	 * Each entry is wrapped on its own so that, if the enum at run time lacks a constant, that one
	 * NoSuchFieldError is skipped and the remaining entries still get filled.
	 */
	static
	{
		try
		{
			$SwitchMap$com$cie$btp$Barcode[Barcode.AZTEC.ordinal()] = 1;
		}
		catch (NoSuchFieldError e) {}
		try
		{
			$SwitchMap$com$cie$btp$Barcode[Barcode.CODABAR.ordinal()] = 2;
		}
		catch (NoSuchFieldError e) {}
		try
		{
			$SwitchMap$com$cie$btp$Barcode[Barcode.CODE_39.ordinal()] = 3;
		}
		catch (NoSuchFieldError e) {}
		try
		{
			$SwitchMap$com$cie$btp$Barcode[Barcode.CODE_93.ordinal()] = 4;
		}
		catch (NoSuchFieldError e) {}
		try
		{
			$SwitchMap$com$cie$btp$Barcode[Barcode.CODE_128.ordinal()] = 5;
		}
		catch (NoSuchFieldError e) {}
		try
		{
			$SwitchMap$com$cie$btp$Barcode[Barcode.DATA_MATRIX.ordinal()] = 6;
		}
		catch (NoSuchFieldError e) {}
		try
		{
			$SwitchMap$com$cie$btp$Barcode[Barcode.EAN_8.ordinal()] = 7;
		}
		catch (NoSuchFieldError e) {}
		try
		{
			$SwitchMap$com$cie$btp$Barcode[Barcode.EAN_13.ordinal()] = 8;
		}
		catch (NoSuchFieldError e) {}
		try
		{
			$SwitchMap$com$cie$btp$Barcode[Barcode.ITF.ordinal()] = 9;
		}
		catch (NoSuchFieldError e) {}
		try
		{
			$SwitchMap$com$cie$btp$Barcode[Barcode.MAXICODE.ordinal()] = 10;
		}
		catch (NoSuchFieldError e) {}
		try
		{
			$SwitchMap$com$cie$btp$Barcode[Barcode.PDF_417.ordinal()] = 11;
		}
		catch (NoSuchFieldError e) {}
		try
		{
			$SwitchMap$com$cie$btp$Barcode[Barcode.RSS_14.ordinal()] = 12;
		}
		catch (NoSuchFieldError e) {}
		try
		{
			$SwitchMap$com$cie$btp$Barcode[Barcode.RSS_EXPANDED.ordinal()] = 13;
		}
		catch (NoSuchFieldError e) {}
		try
		{
			$SwitchMap$com$cie$btp$Barcode[Barcode.UPC_A.ordinal()] = 14;
		}
		catch (NoSuchFieldError e) {}
		try
		{
			$SwitchMap$com$cie$btp$Barcode[Barcode.UPC_E.ordinal()] = 15;
		}
		catch (NoSuchFieldError e) {}
		try
		{
			$SwitchMap$com$cie$btp$Barcode[Barcode.UPC_EAN_EXTENSION.ordinal()] = 16;
		}
		catch (NoSuchFieldError e) {}
		// Sized from the PrinterWidth values known at run time, so later ordinals still fit the
		// array.
		$SwitchMap$com$cie$btp$PrinterWidth = new int[PrinterWidth.values().length];
		try
		{
			$SwitchMap$com$cie$btp$PrinterWidth[PrinterWidth.PRINT_WIDTH_48MM.ordinal()] = 1;
		}
		catch (NoSuchFieldError e) {}
		try
		{
			$SwitchMap$com$cie$btp$PrinterWidth[PrinterWidth.PRINT_WIDTH_72MM.ordinal()] = 2;
		}
		catch (NoSuchFieldError e) {}
		try
		{
			$SwitchMap$com$cie$btp$PrinterWidth[PrinterWidth.PRINT_WIDTH_104MM.ordinal()] = 3;
		}
		catch (NoSuchFieldError e) {}
	}
}
