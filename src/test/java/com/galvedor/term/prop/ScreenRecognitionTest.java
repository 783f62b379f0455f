/*
 * Tests how ScreenMatcher picks the screen definitions that match a live HostScreen. Each test
 * builds ScreenProp definitions with TestScreens helpers and connects a TerminalHost to the shared
 * EE recording, which shows MAIN and then POPUP. Only connected sessions set host, which stop
 * disposes after each test. Linear and binary matching are compared on the same screen. Popup
 * windows are tried before the whole screen. ScreenProp's own matching and ordering rules are
 * checked directly.
 */
package com.galvedor.term.prop;

import static com.galvedor.term.prop.TestScreens.*;
import static org.junit.jupiter.api.Assertions.*;

import com.galvedor.Rect;
import com.galvedor.prop.Atom;
import com.galvedor.term.HostScreen;
import com.galvedor.term.server.TerminalHost;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScreenRecognitionTest {
	@TempDir
	Path dir;
	/**
	 * Null until mainScreen connects; stop disposes only a host that was created.
	 */
	TerminalHost host;

	@AfterEach
	void stop() {
		if (host != null)
			host.dispose();
	}

	private HostScreen mainScreen() throws Exception {
		// No model settings and no application modules; connect returns only once MAIN MENU is on
		// the screen.
		host = connect(recording(dir), null);
		return host.getHostSession().getScreen();
	}

	/** Moves the session to the POPUP screen. */
	private HostScreen popupScreen(HostScreen hs) {
		// Key index 0 moves the recording from MAIN to POPUP. The wait ends when the screen has
		// found the one framed window, so later popup matching sees it.
		host.getHostSession().sendKey(0);
		waitFor(() -> hs.getPopupWindowCount() == 1);
		return hs;
	}

	private static ScreenMatcher matcher(Object[] settings, ScreenProp... screens) {
		// The pairs in settings, such as "binaryMatch", true, become values of a
		// TerminalModelSettings named m, which the matcher reads.
		ScreenMatcher m = new ScreenMatcher(screens, set(new TerminalModelSettings(Atom.get("m")), settings));
		// Every matcher here is prepared once before it is queried.
		m.prepareForServer();
		return m;
	}

	private static List<ScreenProp> match(ScreenMatcher m, HostScreen hs) {
		ArrayList<ScreenProp> found = new ArrayList<>();
		// Passing a list collects every matching screen. Passing null instead makes the call
		// return the single match, or null when there is none or more than one.
		m.getMatchingScreen(hs, found);
		return found;
	}

	@Test
	void linearMatchWithPopupsAndStopAtFirstMatch() throws Exception {
		ScreenProp main = id(screen("L_MAIN", 80, 24, false), 1, 0, 9, 1, "MAIN MENU");
		ScreenProp same = id(screen("L_SAME", 80, 24, false), 1, 0, 9, 1, "MAIN MENU");
		ScreenProp other = id(screen("L_OTHER", 80, 24, false), 1, 0, 9, 1, "SIGN ON  ");
		ScreenProp confirm = id(screen("L_CONFIRM", 19, 3, true), 0, 0, 7, 1, "CONFIRM");
		ScreenMatcher linear = matcher(new Object[0], main, other, confirm, same);
		HostScreen hs = mainScreen();
		// main and same carry the identical identification "MAIN MENU" at 1,0 width 9, so both
		// match, in definition order; other's text differs and confirm is a popup.
		assertEquals(List.of(main, same), match(linear, hs));
		assertNull(linear.getMatchingScreen(hs, null), "two matches");
		// With stopAtFirstMatch the first match, main, wins even though same also matches.
		assertSame(main, matcher(new Object[] { "stopAtFirstMatch", true }, main, other, same).getMatchingScreen(hs, null));

		// Index -1 clears the current window so that matching must pick it itself.
		popupScreen(hs).setCurrentPopupWindow(-1);
		assertEquals(List.of(confirm), match(linear, hs), "the window is tried first, the whole screen only without a match");
		// 21,6 19x3 is the inner area of the frame drawn in the recording; it fits confirm's 19x3
		// size.
		assertEquals(new Rect(21, 6, 19, 3), hs.getCurrentPopupWindow(), "the matching window became current");
		// With popupWindows off, confirm is never tried, and the whole POPUP screen still shows
		// MAIN MENU at 1,0.
		assertEquals(List.of(main, same), match(matcher(new Object[] { "popupWindows", false }, main, confirm, same), hs));
	}

	@Test
	void binaryMatchHashesAGroupOfSixteenAndWarnsOfDuplicates() throws Exception {
		ArrayList<ScreenProp> list = new ArrayList<>();
		// B_X is the only screen with the 0,0 4x1 layout, so it ends up in the linear group with
		// the two confirms.
		list.add(id(screen("B_X", 80, 24, false), 0, 0, 4, 1, "XXXX"));
		for (int i = 0; i < 16; i++)
			list.add(id(screen("B_" + i, 80, 24, false), 1, 0, 9, 1, String.format("SCREEN %02d", i)));
		ScreenProp main = id(screen("B_MAIN", 80, 24, false), 1, 0, 9, 1, "MAIN MENU");
		ScreenProp confirm = id(screen("B_CONFIRM", 19, 3, true), 0, 0, 7, 1, "CONFIRM");
		ScreenProp confirm2 = id(screen("B_CONFIRM2", 19, 3, true), 0, 0, 7, 1, "CONFIRM");
		list.addAll(List.of(main, confirm2, confirm));
		// 16 SCREEN nn screens plus B_MAIN share size 80,24 and layout 1,0 9x1, giving the group
		// of 17 that is hashed.
		ScreenMatcher binary = matcher(new Object[] { "binaryMatch", true }, list.toArray(new ScreenProp[0]));

		StringBuilder info = new StringBuilder();
		assertTrue(binary.getScreenIdentificationInfo(info));
		// The layout 1,0 9x1 is printed as 002,01-009,01.
		assertTrue(info.indexOf("17 screens, hash: size 80,24 X,Y-width,height [002,01-009,01]") > 0, info.toString());
		assertTrue(info.indexOf("3 screens, using linear search") > 0, info.toString());
		// Both confirms have the same identification, so the report ends with a duplicate warning
		// and returns true.
		assertTrue(info.toString().endsWith("DUPLICATE SCREEN IDENTIFICATIONS:\n - B_CONFIRM matches B_CONFIRM2"), info.toString());
		// Without binary matching and without duplicates, the report returns false.
		assertFalse(matcher(new Object[0], main, confirm).getScreenIdentificationInfo(new StringBuilder()));

		HostScreen hs = mainScreen();
		assertEquals(List.of(main), match(binary, hs), "found by its hash");
		// The result is in name order, B_CONFIRM before B_CONFIRM2, not the order in which they
		// were added.
		assertEquals(List.of(confirm, confirm2), match(binary, popupScreen(hs)), "found by the linear search");
		// A matcher with no screens returns null rather than failing.
		assertNull(matcher(new Object[] { "binaryMatch", true }).getMatchingScreen(hs, null), "no screens");
	}

	@Test
	void binaryMatchWithTwoHashedGroupsFindsWhatLinearMatchFinds() throws Exception {
		ScreenProp[] screens = new ScreenProp[34];
		for (int i = 0; i < 17; i++) {
			// Two groups of 17 screens with different layouts. Only G_A0 matches MAIN MENU at 1,0
			// and only G_B0 matches "  JOHN" at 7,2, where MAIN's user field shows it.
			screens[i] = id(screen("G_A" + i, 80, 24, false), 1, 0, 9, 1, i == 0 ? "MAIN MENU" : String.format("SCREEN %02d", i));
			screens[17 + i] = id(screen("G_B" + i, 80, 24, false), 7, 2, 6, 1, i == 0 ? "  JOHN" : String.format("USER%02d", i));
		}
		// A copy is passed so that the indices in screens stay valid for the assertions, whatever
		// the matcher does with its own array.
		ScreenMatcher binary = matcher(new Object[] { "binaryMatch", true }, screens.clone());
		HostScreen hs = mainScreen();
		List<ScreenProp> found = match(binary, hs);
		assertEquals(Set.of(screens[0], screens[17]), Set.copyOf(found));
		// Compared as sets because the two searches need not report in the same order.
		assertEquals(Set.copyOf(match(matcher(new Object[0], screens), hs)), Set.copyOf(found));
	}

	@Test
	void screenPropMatchingAndOrder() throws Exception {
		ScreenProp main = id(screen("P_MAIN", 80, 24, false), 1, 0, 9, 1, "MAIN MENU");
		ScreenProp same = id(screen("P_SAME", 80, 24, false), 1, 0, 9, 1, "MAIN MENU");
		ScreenProp other = id(screen("P_OTHER", 80, 24, false), 1, 0, 9, 1, "SIGN ON  ");
		ScreenProp confirm = id(screen("P_CONFIRM", 19, 3, true), 0, 0, 7, 1, "CONFIRM");
		ScreenProp small = id(screen("P_SMALL", 10, 3, true), 0, 0, 7, 1, "CONFIRM");
		HostScreen hs = popupScreen(mainScreen());
		assertTrue(main.isMatching(hs));
		assertFalse(other.isMatching(hs));
		assertTrue(confirm.isMatching(hs));
		// The recording's only window is 19x3, so a 10x3 popup definition finds nothing.
		assertFalse(small.isMatching(hs), "no window of its size");
		assertEquals(0, confirm.getMatchingPopup(hs));
		assertEquals(-1, small.getMatchingPopup(hs));
		assertEquals(-1, main.getMatchingPopup(hs), "not a popup screen");

		// compareTo orders by popup flag, then width, then identification text, then name.
		assertTrue(main.compareTo(confirm) < 0, "popup screens last");
		assertTrue(small.compareTo(confirm) < 0, "by width");
		assertTrue(main.compareTo(same) < 0, "equal definitions by name");
		assertTrue(main.equalsIdentification(same));
		assertTrue(main.compareTo(other) < 0, "by identification text");
		// compareHashIdentification looks only at rectangles: "SIGN ON  " and "MAIN MENU" compare
		// equal, while a height of 2 instead of 1 makes the layouts differ.
		assertEquals(0, main.compareHashIdentification(other), "the text is not part of the layout");
		assertNotEquals(0, main.compareHashIdentification(id(screen("P_TWO", 80, 24, false), 1, 0, 9, 2, "MAIN MENU")));
	}
}
