package com.melvaren.btp;

/**
 * Paper widths for setPrinterWidth.
 */
public enum PrinterWidth
{
	PRINT_WIDTH_48MM, PRINT_WIDTH_72MM, PRINT_WIDTH_104MM
}
