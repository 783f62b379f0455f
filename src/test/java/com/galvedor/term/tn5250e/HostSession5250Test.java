/*
 * Drives 5250 sessions that TerminalHost creates against a Host5250 started before each test and
 * stopped after it. Every listener call goes through a dynamic proxy into a shared list, so tests
 * can compare exact callback sequences, both for the sign-on record and for the order of events on
 * a disconnect. Tests poll with waitFor and check screen text, the cursor, bits of
 * getSessionState, the message row and the reported device name.
 */
package com.galvedor.term.tn5250e;

import static org.junit.jupiter.api.Assertions.*;

import com.galvedor.Rect;
import com.galvedor.prop.Atom;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.standin.Host5250;
import com.galvedor.term.HostSession;
import com.galvedor.term.HostSessionListener;
import com.galvedor.term.prop.TerminalProps;
import com.galvedor.term.server.TerminalHost;

import java.io.EOFException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HostSession5250Test {
	private Host5250 host;
	private int port;
	private final List<String> events = new CopyOnWriteArrayList<>();

	@BeforeEach
	void startHost() throws Exception {
		host = new Host5250(0);
		port = host.start();
	}

	@AfterEach
	void stopHost() {
		host.stop();
	}

	/** A 5250 session made as TerminalHost makes it, connected and showing the sign-on screen. */
	private HostSession signOn(String luName) throws Exception {
		HostSession session = session(luName);
		assertTrue(session.connect());
		// The sign-on screen is known by USER at column 20, row 5 and an unlocked keyboard.
		waitFor(() -> text(session, 20, 5, 4).equals("USER") && !session.isLocked());
		return session;
	}

	private HostSession session(String luName) throws Exception {
		TerminalProps props = new TerminalProps(Atom.get("T"));
		props.setString("terminalType", "5250");
		props.setString("host", "127.0.0.1");
		props.setInt("port", port);
		// Without a luName the host shows a device name of its own, as the sign-on test reads at
		// column 70.
		if (luName != null)
			props.setString("luName", luName);
		HostSession session = new TerminalHost(props, new AppSessionGyro("t")).createHostSession();
		// A proxy records every listener method, including ones that Recorder in the 3270 test
		// ignores.
		session.addListener((HostSessionListener)Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HostSessionListener.class }, (proxy, method, args) -> {
					if (method.getDeclaringClass() == Object.class) // equals and hashCode of the listener set
						return method.getName().equals("equals") ? proxy == args[0] : 0;
					// The name gets the second argument appended only when it is a Boolean, so
					// onConnectChange(peer, false) becomes "onConnectChangefalse" and a
					// data-stream start becomes "onHostDataStreamProcessingtrue".
					events.add(method.getName() + (args.length > 1 && args[1] instanceof Boolean ? args[1] : ""));
					// Null fits here because every listener method returns void.
					return null;
				}));
		return session;
	}

	private static String text(HostSession session, int x, int y, int length) {
		// Trimming makes a blank or hidden field read as the empty string.
		return session.getScreen().getStringAbsolute(x, y, length, false).trim();
	}

	private static void waitFor(BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(10);
		}
	}

	private static void waitForMessage(HostSession session, String message) throws Exception {
		// Row 23 is read across all 80 columns as the message row.
		waitFor(() -> text(session, 0, 23, 80).equals(message) && !session.isLocked());
	}

	@Test
	void signOnShowsTheComputedScreenWithItsPopup() throws Exception {
		HostSession session = signOn(null);
		// Starts from the last data-stream start, so only the sign-on record's callbacks are
		// compared, in order.
		List<String> record = events.subList(events.lastIndexOf("onHostDataStreamProcessingtrue"), events.size());
		assertEquals(List.of("onHostDataStreamProcessingtrue", "onScreenChange", "onFieldChange",
				"onCursorPositionChange", "onStateChange", "onHostDataStreamProcessingfalse"), record);
		assertEquals("STANDIN01", text(session, 70, 0, 10));
		assertEquals(35, session.getCursor().x);
		assertTrue(session.sendString("alice@Tsecret@T21"));
		// With false the hidden password reads as blanks and trims to empty, while true below
		// reveals it.
		assertEquals("", text(session, 35, 6, 10), "the password is hidden");
		assertEquals("secret", session.getScreen().getStringAbsolute(35, 6, 6, true));
		assertEquals(3, session.getScreen().getFields().size());
		assertTrue(session.sendKey(0));
		waitFor(() -> session.getScreen().getPopupWindowCount() == 1 && !session.isLocked());
		assertEquals("WELCOME ALICE", text(session, 1, 2, 20));
		assertEquals("NUMBER 21 DOUBLED IS 42", text(session, 1, 3, 30));
		assertEquals("PASSWORD LENGTH 6", text(session, 1, 4, 20));
		Rect popup = session.getScreen().getCurrentPopupWindow();
		assertEquals(List.of(21, 9, 38, 5), List.of(popup.x, popup.y, popup.cx, popup.cy));
		assertEquals("SIGNED ON AS ALICE", session.getScreen().getStringRelative(0, 0, 18, false));
	}

	@Test
	void theDeviceNameReachesTheHost() throws Exception {
		HostSession session = signOn("DEV5250A");
		assertEquals("DEV5250A", text(session, 70, 0, 10));
		assertEquals("DEV5250A", session.getDeviceName());
	}

	@Test
	void aSignedNumericFieldNeedsFieldExitAndFieldMinusMakesItNegative() throws Exception {
		HostSession session = signOn(null);
		// Column 35, row 7 holds the signed numeric field, and the user field at row 5 needs no
		// Field Exit.
		assertTrue(session.doesHostNeedFieldExit(35, 7, 0, 2, "42"));
		assertFalse(session.doesHostNeedFieldExit(35, 5, 0, 2, "AB"));
		assertTrue(session.setHostStringAsKeys(35, 7, 0, 3, "123"));
		// Field Exit right-adjusts 123 in the field and moves the cursor on, here back to the user
		// field on row 5.
		assertEquals("  123", session.getScreen().getStringAbsolute(35, 7, 5, false), "Field Exit right-adjusts");
		assertEquals(5, session.getCursor().y, "and leaves the field");
		assertTrue(session.setCursor(35, 7));
		assertFalse(session.sendCharacterString("1X"), "a letter in a numeric field");
		// The low two bits of the state read 3 while an input error stands, and Reset (key 12)
		// brings them back to 0.
		assertEquals(3, session.getSessionState() & 3);
		assertTrue(session.sendKey(12));
		assertTrue(session.setCursor(35, 7));
		assertTrue(session.sendString("@F42@A@-"));
		// Field Minus leaves the 42 right-adjusted with a minus sign in the last column, and the
		// host then doubles -42 to -84.
		assertEquals("   42-", session.getScreen().getStringAbsolute(35, 7, 6, false));
		assertTrue(session.sendKey(0));
		waitFor(() -> text(session, 1, 3, 30).equals("NUMBER -42 DOUBLED IS -84"));
	}

	@Test
	void aRefusedKeyLeavesTheInputErrorUntilReset() throws Exception {
		HostSession session = signOn(null);
		assertTrue(session.sendKey(5));
		waitFor(() -> text(session, 0, 23, 80).equals("UNKNOWN KEY"));
		assertEquals(3, session.getSessionState() & 3);
		// While the error stands, both typing and an AID key are refused.
		assertFalse(session.sendString("A"));
		assertFalse(session.sendKey(0));
		assertTrue(session.sendKey(12));
		assertEquals(0, session.getSessionState() & 3);
		assertEquals("", text(session, 0, 23, 80), "Reset gives the message row back");
		assertTrue(session.sendString("A@E"));
		waitFor(() -> text(session, 1, 2, 20).equals("WELCOME A"));
	}

	@Test
	void systemRequestAndAttention() throws Exception {
		HostSession session = signOn(null);
		// Key 63 puts the display into system request mode; Enter below sends the typed HELLO and
		// leaves the mode.
		assertTrue(session.sendKey(63));
		assertTrue(session.getPeer().isDisplayInSystemRequestMode());
		assertTrue(session.sendString("HELLO@E"));
		assertFalse(session.getPeer().isDisplayInSystemRequestMode());
		waitForMessage(session, "SYSTEM REQUEST HELLO");
		// Key 57 is Attention, which the host answers with its own message and the cursor back in
		// the field.
		assertTrue(session.sendKey(57));
		waitForMessage(session, "ATTENTION");
		assertEquals(35, session.getCursor().x, "the cursor is back in the field");
	}

	@Test
	void editingKeysWorkInTheField() throws Exception {
		HostSession session = signOn(null);
		assertTrue(session.sendString("abcd@L@L@IX"));
		// Bit 8 of the state is set after @I, which turns on insert mode before X is typed.
		assertEquals(8, session.getSessionState() & 8);
		assertTrue(session.sendString("@D"));
		// Trace: ABCD with the cursor moved back onto C, X inserted gives ABXCD, then delete drops
		// C to give ABXD.
		assertEquals("ABXD", text(session, 35, 5, 10));
		assertTrue(session.sendString("@L@F@T@B"));
		// Trace: a left puts the cursor on X and @F clears from there to the field end, leaving
		// AB; @T then @B bring the cursor back to the field start at 35.
		assertEquals("AB", text(session, 35, 5, 10));
		assertEquals(35, session.getCursor().x);
		// Key 49 is Dup, which this field does not allow.
		assertFalse(session.sendKey(49), "Dup is not enabled in the field");
	}

	@Test
	void pf3SignsOffAndTheDropIsReported() throws Exception {
		HostSession session = signOn(null);
		assertTrue(session.sendKey(3));
		waitFor(() -> !session.isConnected());
		// The sign-off shows up as an EOFException kept by the session.
		assertInstanceOf(EOFException.class, session.getLastException());
		// A drop ends with the failure, then the state change, then the disconnect, in that order.
		assertEquals(List.of("onSessionFailure", "onStateChange", "onConnectChangefalse"), events.subList(events.size() - 3, events.size()));
	}

	@Test
	void aRefusedConnectionIsReported() throws Exception {
		try (Socket bound = new Socket()) { // a bound port that does not listen
			bound.bind(new InetSocketAddress("127.0.0.1", 0));
			port = bound.getLocalPort();
			HostSession session = session(null);
			// connect still reports true; the refusal comes later through the listener.
			assertTrue(session.connect());
			waitFor(() -> session.isDisconnected());
			assertEquals(List.of("onSessionFailure", "onStateChange", "onConnectChangefalse"), events.subList(events.size() - 3, events.size()));
		}
	}
}
