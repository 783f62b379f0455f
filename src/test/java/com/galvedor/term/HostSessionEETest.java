/*
 * Drives a HostSession of EE terminal type, built by TerminalHost, through a two-screen recording
 * that EEFiles writes to a temp directory. It checks typing, local editing keys, AID keys that
 * step to the next recorded screen, host-string writes, copy, paste, clear, suspend and resume,
 * snapshots, connect failures and popup windows. session() builds the props and attaches a proxy
 * listener that logs each callback into events and sends any pending typeAhead while the keyboard
 * is locked; connected() adds the recording and connects. Positions are (column, row) on an 80x24
 * screen, and screen offsets are row * 80 + column.
 */
package com.galvedor.term;

import static org.junit.jupiter.api.Assertions.*;

import com.galvedor.Position;
import com.galvedor.Rect;
import com.galvedor.SystemConfig;
import com.galvedor.prop.Atom;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.term.ee.EEFiles;
import com.galvedor.term.prop.TerminalProps;
import com.galvedor.term.server.TerminalHost;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HostSessionEETest {
	@TempDir
	Path dir;

	/**
	 * SIGNON has a user field at columns 8-17 and a hidden password field at columns 30-37 of row
	 * 1, so the cursor starts at (8,1). In MENU the option field is columns 10-11 of row 1, and
	 * rows 4-6 draw a frame whose inside, columns 11-22 of row 5, holds Confirm? and a
	 * one-position field at column 21.
	 */
	static final String[] SIGNON = { "SIGNON", "} Sign on", "} User:{          } Password:~        }" };
	static final String[] MENU = { "MENU", "} Main menu", "} Option:{  }", "", "",
			"}         +------------+", "}         | Confirm?{ }|", "}         +------------+" };

	/**
	 * Holds each listener call as its method name followed by its second and, if present, third
	 * argument, so onScreenChange with 89 and 90 is kept as onScreenChange 89 90.
	 */
	final List<String> events = new ArrayList<>();
	/** Sent with queueIfBusy by the listener while the keyboard is locked. */
	String typeAhead;

	HostSession session(String file, String capture) throws Exception {
		TerminalProps props = new TerminalProps(Atom.get("T"));
		props.setTerminalType(TerminalProps.Type.EE);
		props.setEEMFileName(file);
		props.setCaptureFileName(capture);
		HostSession session = new TerminalHost(props, new AppSessionGyro("t")).createHostSession();
		// The listener is a dynamic proxy that answers hashCode and equals by identity, so the
		// session can store and compare it; every other call is logged.
		session.addListener((HostSessionListener)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HostSessionListener.class }, (p, m, a) -> {
			if (m.getName().equals("hashCode"))
				return System.identityHashCode(p);
			if (m.getName().equals("equals"))
				return p == a[0];
			// Typing ahead is sent on the first state change seen while connected and locked, and
			// typeAhead is then cleared so it is sent only once.
			if (m.getName().equals("onStateChange") && typeAhead != null && session.isConnected() && session.isLocked()) {
				assertTrue(session.sendString(typeAhead, true));
				typeAhead = null;
			}
			events.add(m.getName() + (a.length > 1 ? " " + a[1] + (a.length > 2 ? " " + a[2] : "") : ""));
			return null;
		}));
		return session;
	}

	/**
	 * Each call rewrites rec.ee with SIGNON then MENU and returns its path.
	 */
	String rec() throws Exception {
		return EEFiles.write(dir.resolve("rec.ee"), SIGNON, MENU).toString();
	}

	/**
	 * With no capture name the session starts on the recording's first screen, SIGNON.
	 */
	HostSession connected() throws Exception {
		HostSession session = session(rec(), null);
		assertTrue(session.connect());
		return session;
	}

	@Test
	void connectShowsTheFirstScreenAndDisconnectEnds() throws Exception {
		HostSession session = connected();
		assertTrue(session.isConnected());
		assertTrue(events.contains("onConnectChange true"), events.toString());
		// Column 0 is the protected field's attribute position, which shows as a blank, so the
		// title text starts at column 1.
		assertEquals("  Sign on", session.getScreen().getStringAbsolute(0, 0, 9, false));
		assertEquals(new Position(8, 1), session.getCursor());
		assertTrue(session.disconnect());
		assertTrue(session.isDisconnected());
		// Disconnecting reports onConnectChange false as the last event, and any text sent
		// afterwards is refused.
		assertEquals("onConnectChange false", events.get(events.size() - 1));
		assertFalse(session.sendString("x"));
	}

	@Test
	void sendStringTypesTextEscapesAndKeys() throws Exception {
		HostSession session = connected();
		HostScreen screen = session.getScreen();
		// @@ types one @ and @T tabs to the password field, where the rest of the input leaves the
		// hidden text ' p'; the user field is padded to its 10 positions.
		assertTrue(session.sendString("jo@@e@T@ p"));
		assertEquals("jo@e      ", screen.getStringAbsolute(8, 1, 10, false));
		assertEquals(" p      ", screen.getHiddenStringAbsolute(30, 1, 8));
		// text at a field end goes on in the next unprotected field
		assertTrue(session.sendString("@0abcdefghijkl"));
		// The ten letters fill the user field from its first position, and kl overwrites the start
		// of the password field.
		assertEquals("abcdefghij", screen.getStringAbsolute(8, 1, 10, false));
		assertEquals("kl      ", screen.getHiddenStringAbsolute(30, 1, 8));
		// a key the terminal lacks stops the rest, and so does a protected position
		assertFalse(session.sendString("@Hxyz"));
		assertEquals("kl      ", screen.getHiddenStringAbsolute(30, 1, 8));
		// (1,1) lies in the protected User: label, so typing there fails and the label stays
		// unchanged.
		assertTrue(session.setCursor(1, 1));
		assertFalse(session.sendString("x"));
		assertEquals(" User:", screen.getStringAbsolute(1, 1, 6, false));
	}

	@Test
	void localKeysMoveAndEditInTheFields() throws Exception {
		HostSession session = connected();
		// Worked example: after abcdef the cursor is at column 14, two left moves bring it to
		// column 12 on e, and deleting there pulls f left, giving abcdf.
		assertTrue(session.sendString("abcdef@L@L@D"));
		assertEquals("abcdf     ", session.getScreen().getStringAbsolute(8, 1, 10, false));
		assertTrue(session.sendString("@B@Z@F"));
		assertEquals("a         ", session.getScreen().getStringAbsolute(8, 1, 10, false));
		assertTrue(session.sendString("@B@B@U"));
		// Local moves can leave the cursor on a protected position, here column 30 of the title
		// row.
		assertEquals(new Position(30, 0), session.getCursor());
		assertTrue(session.sendString("@V@T"));
		assertEquals(new Position(8, 1), session.getCursor());
	}

	@Test
	void sendStringWhileLockedIsTypedOnTheNextScreen() throws Exception {
		HostSession session = connected();
		// This is queued through the listener once the AID key below has locked the keyboard.
		typeAhead = "4@+";
		assertTrue(session.sendKey(0));
		assertNull(typeAhead);
		// The AID key moved from SIGNON to MENU, and the queued text was typed into the option
		// field there.
		assertEquals("  Main menu", session.getScreen().getStringAbsolute(0, 0, 11, false));
		assertEquals("4+", session.getScreen().getStringAbsolute(10, 1, 2, false), "a queued Keypad Plus is typed as +");
		assertFalse(session.isLocked());
	}

	@Test
	void aidKeyShowsTheNextRecordedScreen() throws Exception {
		HostSession session = connected();
		assertTrue(session.sendString("joe"));
		assertTrue(session.sendKey(0));
		assertEquals("  Main menu", session.getScreen().getStringAbsolute(0, 0, 11, false));
		assertEquals(new Position(10, 1), session.getCursor());
		assertEquals("EE-3270", session.getStringType());
		// the recording ends here: the screen stays
		assertFalse(session.sendKey(1));
		assertEquals("  Main menu", session.getScreen().getStringAbsolute(0, 0, 11, false));
	}

	@Test
	void setHostStringSendsOnlyTheChangedPart() throws Exception {
		HostSession session = connected();
		assertTrue(session.sendString("joe"));
		events.clear();
		// Worked example: the field holds joe, so only columns 9 and 10 of row 1 change, with i
		// and m replacing o and e. Their offsets are 80+9=89 and 80+10=90, and the cursor ends
		// just past m, at column 11.
		assertTrue(session.setHostString(8, 1, 0, 10, "jim       "));
		assertEquals("jim       ", session.getScreen().getStringAbsolute(8, 1, 10, false));
		assertTrue(events.contains("onScreenChange 89 90"), events.toString());
		assertEquals(new Position(11, 1), session.getCursor());
		events.clear();
		// Writing the same text again changes nothing, so no event is sent.
		assertTrue(session.setHostString(8, 1, 0, 10, "jim       "));
		assertTrue(events.isEmpty(), events.toString());
	}

	@Test
	void setCursorMovesTheCursorInsideTheScreen() throws Exception {
		HostSession session = connected();
		// (79,23) is the last position of the 80x24 screen; column 80 lies outside it, so that
		// move is refused and the cursor stays where it was.
		assertTrue(session.setCursor(79, 23));
		assertEquals(new Position(79, 23), session.getCursor());
		assertEquals(new Position(79, 23), session.getScreen().getCursor());
		assertFalse(session.setCursor(80, 0));
		assertEquals(new Position(79, 23), session.getCursor());
	}

	@Test
	void performCopyInEachMode() throws Exception {
		HostSession session = connected();
		assertTrue(session.sendString("joe@Tpw"));
		String nl = SystemConfig.LINE_SEPARATOR;
		// performCopy takes the mode, x, y, width and height. In mode 0 each field attribute
		// position comes out as a blank followed by a tab, and text keeps its padding.
		assertEquals(" \t User: \tjoe       " + nl, session.performCopy(0, 0, 1, 18, 1));
		// Mode 1 trims each row and turns each run of blanks into one tab.
		assertEquals("Sign\ton" + nl + "User:\tjoe" + nl, session.performCopy(1, 0, 0, 18, 2));
		// Mode 2 copies the row as it is shown, with the hidden password left blank.
		assertEquals("  User: joe         Password:          " + nl, session.performCopy(2, 0, 1, 39, 1));
		// Columns 70 to 89 run past the 80-column screen, so nothing is copied and null comes
		// back.
		assertNull(session.performCopy(2, 70, 0, 20, 1));
	}

	@Test
	void performPasteSplitsAtTabsAndWrapsLines() throws Exception {
		HostSession session = connected();
		HostScreen screen = session.getScreen();
		// performPaste returns the text it could not place, here none. With both flags set the tab
		// moves to the password field; with both clear, below, the tab is typed as a blank.
		assertEquals("", session.performPaste("joe\tpw", true, true));
		assertEquals("joe       pw      ", screen.getStringAbsolute(8, 1, 10, false) + screen.getHiddenStringAbsolute(30, 1, 8));
		assertTrue(session.setCursor(8, 1));
		assertEquals("", session.performPaste("a\tb", false, false));
		assertEquals("a b       ", screen.getStringAbsolute(8, 1, 10, false));
		assertTrue(session.setCursor(8, 1));
		// With only the second flag set, words that do not fit move on to the next unprotected
		// field: hello fills the user field, world goes into the password field, and again is
		// returned unplaced.
		assertEquals("again", session.performPaste("hello world again", false, true));
		assertEquals("hello     world   ", screen.getStringAbsolute(8, 1, 10, false) + screen.getHiddenStringAbsolute(30, 1, 8));
		assertTrue(session.setCursor(1, 1));
		// At a protected position nothing is pasted and the whole text is returned.
		assertEquals("x", session.performPaste("x", false, false));
	}

	@Test
	void performPasteInTabAndLineModeWrapsTheOverflowIntoTheFollowingFields() throws Exception {
		// The PASTE screen has 10-position fields at columns 5 and 35 of row 2 and 30-position
		// fields at columns 5-34 of rows 3 and 4.
		String[] paste = { "PASTE", "}", "", "    {          }                  {          }",
				"    {                              }", "    {                              }" };
		HostSession session = session(EEFiles.write(dir.resolve("paste.ee"), paste).toString(), null);
		assertTrue(session.connect());
		HostScreen screen = session.getScreen();
		// Worked example: one fills the first field, the tab puts two in the second, and the
		// newline moves to row 3. There the 40-character text splits at the last blank that fits,
		// so 25 characters stay and eight nine ten wraps to row 4.
		assertEquals("", session.performPaste("one\ttwo\nthree four five six seven eight nine ten", true, true));
		assertEquals("three four five six seven|eight nine ten", screen.getStringAbsolute(5, 3, 25, false) + "|" + screen.getStringAbsolute(5, 4, 14, false));
		assertTrue(session.setCursor(5, 2));
		// dos tres cuatro overflows the 10-position field at column 35, so cuatro wraps to the row
		// 3 field, and the newline then moves on to row 4 for cinco.
		assertEquals("", session.performPaste("uno\tdos tres cuatro\ncinco", true, true));
		assertEquals("dos tres  |cuatro|cinco", screen.getStringAbsolute(35, 2, 10, false) + "|" + screen.getStringAbsolute(5, 3, 6, false) + "|" + screen.getStringAbsolute(5, 4, 5, false));
	}

	@Test
	void performClearBlanksUnprotectedFieldsOfTheRectangle() throws Exception {
		HostSession session = connected();
		assertTrue(session.sendString("joe@Tpw"));
		// The rectangle covers columns 0-19 of rows 0 and 1, so the user field is blanked. The
		// password field at column 30 lies outside it and keeps pw, and the protected label stays.
		assertTrue(session.performClear(0, 0, 20, 2));
		assertEquals("          pw      ", session.getScreen().getStringAbsolute(8, 1, 10, false) + session.getScreen().getHiddenStringAbsolute(30, 1, 8));
		assertEquals("  User:", session.getScreen().getStringAbsolute(0, 1, 7, false));
	}

	@Test
	void suspendAndResume() throws Exception {
		HostSession session = connected();
		// Each call succeeds only when it changes the state, so a repeated suspend or resume
		// returns false.
		assertTrue(session.performSuspend());
		assertTrue(session.isSuspended());
		assertFalse(session.performSuspend());
		assertTrue(session.performResume());
		assertFalse(session.isSuspended());
		assertFalse(session.performResume());
	}

	@Test
	void snapshotCopiesTheScreen() throws Exception {
		HostSession session = connected();
		// The snapshot is taken before joe is typed, so it still shows the user field at offset 88
		// (row 1 times 80 plus column 8) as blanks.
		HostScreenSnapshot snapshot = session.snapshot();
		assertTrue(session.sendString("joe"));
		assertEquals(80 * 24, snapshot.width * snapshot.height);
		assertEquals(8, snapshot.cursorX);
		assertEquals("          ", new String(snapshot.characters, 88, 10));
		// Offset 80 is column 0 of row 1, the attribute position of the protected label field.
		assertEquals(HostScreen.ATTR_FIELD_START | HostScreen.ATTR_PROTECTED | HostScreen.DEFAULT_ATTRIBUTE, snapshot.attributes[80]);
	}

	@Test
	void recordingCaptureOrBothAndTheEmptySession() throws Exception {
		String rec = rec();
		// With both a recording and a capture name, the session starts on the recorded screen the
		// capture names, MENU, even though the name is given here in lower case.
		HostSession both = session(rec, "menu");
		assertTrue(both.canConnect());
		assertTrue(both.connect());
		assertFalse(both.canConnect());
		assertEquals("  Main menu", both.getScreen().getStringAbsolute(0, 0, 11, false));
		// getInfo starts with 2 and Recording when a recording is set, adding the capture name and
		// file. With a capture alone it starts with 1 and Capture, followed by the file or (none).
		assertEquals("2Recording\tCapture menu in recording " + rec, both.getInfo());
		assertTrue(both.isCaptured());
		// A capture name given without a recording is read as a file path, and that file's first
		// screen is shown.
		HostSession capture = session(null, rec);
		assertTrue(capture.connect());
		assertEquals("  Sign on", capture.getScreen().getStringAbsolute(0, 0, 9, false));
		assertEquals("1Capture\t" + rec, capture.getInfo());
		assertEquals("2Recording\t" + rec, session(rec, null).getInfo());
		// With neither a recording nor a capture there is nothing to connect to, yet the session
		// still counts as captured.
		HostSession empty = session(null, null);
		assertEquals("EE", empty.getStringType());
		assertFalse(empty.canConnect());
		assertFalse(empty.connect());
		assertTrue(empty.isCaptured());
		assertEquals("1Capture\t(none)", empty.getInfo());
	}

	@Test
	void aMissingCaptureOrFileFailsTheConnect() throws Exception {
		// A capture name that matches no screen of the recording makes connect fail with an
		// IOException, leaves the session disconnected and sends an onSessionFailure event.
		HostSession session = session(rec(), "nosuch");
		assertFalse(session.connect());
		assertTrue(session.isDisconnected());
		assertTrue(session.getLastException() instanceof IOException);
		assertTrue(events.stream().anyMatch(e -> e.startsWith("onSessionFailure")), events.toString());
		assertFalse(session(dir.resolve("none.ee").toString(), null).connect());
	}

	@Test
	void popupWindowsAreFoundOnAFramedScreenOnly() throws Exception {
		HostSession session = connected();
		HostScreen screen = session.getScreen();
		// SIGNON has no frame, so no popup window is found and relative positions count from the
		// screen's top left.
		assertEquals(0, screen.getPopupWindowCount());
		assertNull(screen.getCurrentPopupWindow());
		assertEquals(" Sign on", screen.getStringRelative(1, 0, 8, false));
		assertTrue(session.sendKey(0));
		assertEquals(1, screen.getPopupWindowCount());
		// On MENU the frame's inside, 12 columns of row 5 starting at column 11, becomes the
		// current popup, and relative positions count from it, so relative column 10 is the field
		// at absolute column 21.
		assertEquals(new Rect(11, 5, 12, 1), screen.getCurrentPopupWindow());
		assertEquals("Confirm?", screen.getStringRelative(1, 0, 8, false));
		assertEquals(21, screen.getFieldRelative(10, 0).x);
	}
}
