/*
 * Tests how TerminalProps reads its stored values. It covers the terminal type from text, file
 * names where an empty string means none, and a keyboard remapper parsed from "key:hex bytes"
 * entries. It also covers printer settings, which are written to and read back from a
 * printerSettings container of bound values.
 */
package com.galvedor.term.prop;

import static org.junit.jupiter.api.Assertions.*;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.term.KeyboardRemapper;

import org.junit.jupiter.api.Test;

class TerminalPropsTest {

	@Test
	void terminalTypeAndFileNames() {
		TerminalProps props = new TerminalProps(Atom.get("T"));
		// No terminalType value gives T3270.
		assertEquals(TerminalProps.Type.T3270, props.getTerminalType());
		props.setString("terminalType", "5250");
		assertEquals(TerminalProps.Type.T5250, props.getTerminalType());
		props.setString("terminalType", "ee");
		// The type text is matched regardless of case.
		assertEquals(TerminalProps.Type.EE, props.getTerminalType());
		props.setString("terminalType", "5250 ");
		// An unrecognized value, here "5250" with a trailing space, falls back to T3270.
		assertEquals(TerminalProps.Type.T3270, props.getTerminalType());

		props.setEEMFileName("");
		props.setCaptureFileName("");
		// An empty name reads back as null.
		assertNull(props.getEEMFileName());
		assertNull(props.getCaptureFileName());
		props.setEEMFileName("rec.ee");
		assertEquals("rec.ee", props.getEEMFileName());
	}

	@Test
	void keyboardRemapperIsParsedEntryByEntry() {
		TerminalProps props = new TerminalProps(Atom.get("T"));
		// Without a keyboardRemapper value a remapper object is still returned.
		assertNotNull(props.getKeyboardRemapper(), "absent gives the current remapper");

		// Each entry is a key code, a colon and eight hex bytes. ff reads as -1. "66:0303" has
		// only two bytes, and the "x" and empty keys are not numbers, so those three entries are
		// skipped while the others still load.
		props.setString("keyboardRemapper", "65:0102ffffffffffff,66:0303,x:0102030405060708,:0102030405060708,67:0a0b0c0d0e0f1011");
		KeyboardRemapper keyb = props.getKeyboardRemapper();
		assertArrayEquals(new int[] { 1, 2, -1, -1, -1, -1, -1, -1 }, keyb.getKey(65));
		assertArrayEquals(new int[] { 10, 11, 12, 13, 14, 15, 16, 17 }, keyb.getKey(67));
		assertNull(keyb.getKey(66), "an entry of another length is skipped");

		props.setString("keyboardRemapper", "");
		// An empty value gives a remapper with no mappings.
		assertNull(props.getKeyboardRemapper().getKey(65));
	}

	@Test
	void printerSettingsRoundTripThroughPropBinder() {
		TerminalProps props = new TerminalProps(Atom.get("T"));
		TerminalPrinterSettings settings = new TerminalPrinterSettings();
		assertFalse(props.getPrinterSettings(settings), "no settings yet");

		settings.printerName = "LPT1";
		settings.fontName = "Courier";
		settings.fontSize = 10;
		settings.landscape = true;
		settings.copies = 2;
		settings.marginTop = 1;
		settings.marginBottom = 2;
		settings.marginLeft = 3;
		settings.marginRight = 4;
		// Nine values are bound: name, font, size, landscape, copies and four margins.
		assertTrue(props.setPrinterSettings(settings));

		TerminalPrinterSettings read = new TerminalPrinterSettings();
		assertTrue(props.getPrinterSettings(read));
		assertEquals("Courier", read.fontName);
		assertTrue(read.landscape);
		assertEquals(4, read.marginRight);

		((PropCnr) props.getProp("printerSettings")).removeProp2("copies");
		// With copies removed, reading fails even though the other eight values remain.
		assertFalse(props.getPrinterSettings(new TerminalPrinterSettings()), "eight bound values are not enough");

		props.removeProp2("printerSettings");
		props.setString("printerSettings", "plain");
		// printerSettings now exists as a plain string, so writing does not replace it and reports
		// false.
		assertFalse(props.setPrinterSettings(settings), "a prop that is no container is refused");
	}
}
