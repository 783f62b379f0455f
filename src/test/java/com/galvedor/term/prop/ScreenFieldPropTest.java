/*
 * Exercises ScreenFieldProp against a session connected to the TestScreens recording. It covers
 * reading field text with justification and filler handling, writing with padding or typing,
 * moving the cursor, and filling a virtual space. Each test gets a fresh host from BeforeEach,
 * disposed in AfterEach, and the screen and field props are rebuilt for each test instance. Fields
 * of main match the screen shown after connecting; fields of other, identified by different text,
 * stand for a screen that does not match.
 */
package com.galvedor.term.prop;

import static com.galvedor.term.prop.TestScreens.*;
import static org.junit.jupiter.api.Assertions.*;

import com.galvedor.Position;
import com.galvedor.prop.Atom;
import com.galvedor.prop.vs.VSCellData;
import com.galvedor.prop.vs.VSColumnHeader;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.term.HostScreen;
import com.galvedor.term.HostSession;
import com.galvedor.term.server.TerminalHost;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScreenFieldPropTest {
	@TempDir
	Path dir;
	TerminalHost host;
	HostSession session;
	HostScreen hs;
	/**
	 * Each screen is identified by text in a 9x1 area at column 1 of row 0, and only main's text
	 * matches the screen shown.
	 */
	ScreenProp main = id(screen("F_MAIN", 80, 24, false), 1, 0, 9, 1, "MAIN MENU");
	ScreenProp other = id(screen("F_OTHER", 80, 24, false), 1, 0, 9, 1, "SIGN ON  ");
	ScreenFieldProp user = field(main, "user", 7, 2, 10, 1, "stripLead", true);
	/** Ends before the user field, on its row. */
	ScreenFieldProp near = field(main, "near", 0, 2, 3, 1);
	/**
	 * list spans rows 6 and 7, and more continues it on row 8, so list has three lines: indexes 0
	 * and 1 come from list and index 2 from more.
	 */
	ScreenFieldProp list = field(main, "list", 2, 6, 10, 2);
	ScreenFieldProp more = field(list, "more", 2, 8, 10, 1);
	ScreenFieldProp elsewhere = field(other, "user", 7, 2, 10, 1);

	@BeforeEach
	void start() throws Exception {
		host = connect(recording(dir), null);
		session = host.getHostSession();
		hs = session.getScreen();
	}

	@AfterEach
	void stop() {
		host.dispose();
	}

	private String shown(int x, int y, int length) {
		return hs.getStringAbsolute(x, y, length, true);
	}

	@Test
	void reads() {
		// The raw field holds two leading blanks, which stripLead removes.
		assertEquals("JOHN", user.getHostString(hs), "stripped and left justified");
		assertEquals("  JOHN", field(main, "raw", 7, 2, 10, 1).getHostString(hs));
		// With right justification and _ as the filler, the filler in the raw ___00042 is dropped.
		assertEquals("00042", field(main, "amount", 7, 4, 8, 1, "justification", ScreenFieldProp.ADJ_RIGHT, "filler", "_").getHostString(hs));
		assertEquals("___00042", field(main, "amount2", 7, 4, 8, 1, "justification", ScreenFieldProp.ADJ_NONE).getHostString(hs));
		ScreenFieldProp pass = field(main, "pass", 7, 3, 8, 1);
		assertEquals("", pass.getHostString(hs), "hidden text reads as blanks");
		assertEquals("SECRET", pass.getHiddenHostString(hs));

		assertEquals("ITEM A    ITEM B", list.getHostString(hs), "lines of the continued field joined");
		assertEquals("ITEM B", list.getHostString(hs, 1));
		// Index 2 is the blank continuation row; index 3 does not exist, so null comes back.
		assertEquals("", list.getHostString(hs, 2));
		assertNull(list.getHostString(hs, 3));
		assertEquals("  JOHN", near.getHostString(hs, false, true), "the next host field on the row");
		// A 2-wide field inside the title reads the whole host field it falls in.
		assertEquals("MAIN MENU", field(main, "part", 3, 0, 2, 1).getHostString(hs, false, true));

		ScreenFieldProp title = field(main, "title", 1, 0, 9, 1);
		assertEquals(2, title.getColor(hs));
		assertEquals(7, field(other, "title", 1, 0, 9, 1).getColor(hs), "another screen");
		assertEquals("", elsewhere.getHostString(hs));

		HostFieldColumnCell[] cells = list.getHostFieldColumn(hs);
		// There is one cell per line, the continuation included.
		assertEquals(3, cells.length);
		assertEquals("ITEM B", cells[1].text);
		assertFalse(cells[1].isProtected);
		assertEquals(10, cells[1].length);
		HostFieldColumnCell hidden = pass.getHostFieldColumn(hs)[0];
		assertTrue(hidden.isHidden);
		assertEquals("", hidden.text);
		assertEquals("SECRET", pass.getHiddenHostFieldColumn(hs)[0].text);
		assertTrue(title.getHostFieldColumn(hs)[0].isProtected);
		assertEquals(2, title.getHostFieldColumn(hs)[0].vioColor);
		assertEquals("", elsewhere.getHostFieldColumn(hs)[0].text, "another screen leaves the cells empty");

		ScreenFieldProp last = field(list, "last", 2, 9, 10, 1);
		// Adding last as a second child of list makes it follow more in the chain.
		assertSame(last, more.getNextContinued(), "a second continuation follows the first");
	}

	@Test
	void writes() {
		// null means success, and the text is padded with blanks to the field's 10 positions.
		assertNull(user.setHostField(session, "ANN"));
		assertEquals("ANN       ", shown(7, 2, 10));
		assertNull(field(main, "right", 7, 2, 10, 1, "justification", ScreenFieldProp.ADJ_RIGHT, "filler", "*").setHostField(session, "7"));
		assertEquals("*********7", shown(7, 2, 10));
		// near ends at column 2; with snapping it writes to the next host field on the row, the
		// user field at column 7.
		assertNull(near.setHostField(session, "BOB", true), "snapped to the user field");
		assertEquals("BOB       ", shown(7, 2, 10));
		assertEquals("Dynamic host field not found", field(main, "none", 40, 1, 3, 1).setHostField(session, "X", true));

		assertNull(list.setHostField(session, "LINE", 2), "a line of the continued field");
		assertEquals("LINE      ", shown(2, 8, 10));
		// Index 3 is past the three lines, so an error text comes back instead of null.
		assertEquals("Line index out of bounds: 3>3", list.setHostField(session, "X", 3));

		// With fieldExit only AB is typed, so the rest of ITEM A from its third character stays on
		// screen.
		ScreenFieldProp keys = field(main, "keys", 2, 6, 10, 1, "fieldExit", true);
		assertNull(keys.setHostField(session, "AB"));
		assertEquals("ABEM A    ", shown(2, 6, 10), "typed, not padded");

		// A field of a screen that does not match returns NO_MATCH from each overload.
		assertEquals(ScreenFieldProp.NO_MATCH, elsewhere.setHostField(session, "X"));
		assertEquals(ScreenFieldProp.NO_MATCH, elsewhere.setHostField(session, "X", true));
		assertEquals(ScreenFieldProp.NO_MATCH, elsewhere.setHostField(session, "X", 0));
	}

	@Test
	void setCursor() {
		assertTrue(user.setCursor(session));
		assertEquals(new Position(7, 2), session.getCursor());
		// Worked example: index 2 is row 6 + 2 = 8 and offset 3 is column 2 + 3 = 5.
		assertTrue(list.setCursor(session, 2, 3));
		assertEquals(new Position(5, 8), session.getCursor());
		// Offset 10 equals the width, one past the last position.
		assertFalse(list.setCursor(session, 1, 10), "offset past the line");
		assertFalse(list.setCursor(session, 3, 0), "line past the field");
		assertTrue(near.setCursor(session, true));
		assertEquals(new Position(7, 2), session.getCursor(), "at the next host field");
		assertFalse(elsewhere.setCursor(session));

		// CONFIRM is a 19x3 popup screen, and its positions count from the popup window's corner.
		ScreenProp confirm = id(screen("F_CONFIRM", 19, 3, true), 0, 0, 7, 1, "CONFIRM");
		ScreenFieldProp answer = field(confirm, "answer", 9, 1, 3, 1);
		session.sendKey(0);
		// The popup appears after the AID key, so the test polls until one window is found.
		waitFor(() -> hs.getPopupWindowCount() == 1);
		assertTrue(answer.setCursor(session, 0, 1));
		// Worked example: relative (9 + 1, 1) maps to absolute (31, 7), which puts the window's
		// corner at column 21, row 6.
		assertEquals(new Position(31, 7), session.getCursor(), "relative to the window");
		assertEquals("N", answer.getHostString(hs));
	}

	@Test
	void populateVirtualSpace() throws Exception {
		VirtualSpace vs = new VirtualSpace(Atom.get("vs"));
		VSField userField = new VSField(Atom.get("USER"));
		VSColumnHeader items = new VSColumnHeader(Atom.get("ITEMS"));
		vs.addProp2(userField);
		vs.addProp2(items);
		// Each field links by name to a virtual-space entry: user to the USER field and list to
		// the ITEMS column.
		user.addProp2(vsRef("USER"));
		list.addProp2(vsRef("ITEMS"));
		join(main, vs);

		assertEquals(1, main.populateVirtualSpace(hs, false));
		// The value is read with the user field's stripLead setting applied.
		assertEquals("JOHN", userField.get_String());
		VSCellData[] cells = items.getCells();
		assertEquals(2, cells.length, "trailing empty lines left out");
		assertEquals("ITEM B", cells[1].value.toString());
		assertTrue(cells[1].isEnabled);
	}
}
