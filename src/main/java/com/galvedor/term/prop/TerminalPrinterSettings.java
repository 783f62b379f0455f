package com.galvedor.term.prop;

/**
 * The printer settings of a terminal, bound to the "printerSettings" container by PropBinder.
 */
public class TerminalPrinterSettings {
	public String printerName;
	public String fontName;
	public int fontSize;
	public boolean landscape;
	public int copies;
	public int marginTop;
	public int marginBottom;
	public int marginLeft;
	public int marginRight;
}
