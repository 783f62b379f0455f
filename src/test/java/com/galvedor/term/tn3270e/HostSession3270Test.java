package com.galvedor.term.tn3270e;

import static org.junit.jupiter.api.Assertions.*;

import com.galvedor.Rect;
import com.galvedor.prop.Atom;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.standin.Host3270;
import com.galvedor.term.HostScreen;
import com.galvedor.term.HostSession;
import com.galvedor.term.HostSessionListener;
import com.galvedor.term.HostSessionPeer;
import com.galvedor.term.prop.TerminalProps;
import com.galvedor.term.server.TerminalHost;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HostSession3270Test {
	private Host3270 host;
	private int port;
	/**
	 * Written by the listener on session threads and read by the test thread, hence a
	 * copy-on-write list; JUnit makes a new instance per test, so each test starts with an empty
	 * list.
	 */
	private final List<String> events = new CopyOnWriteArrayList<>();

	@BeforeEach
	void startHost() throws Exception {
		host = new Host3270(0);
		// The port returned here is what connect puts into the TerminalProps.
		port = host.start();
	}

	@AfterEach
	void stopHost() {
		host.stop();
	}

	/** A session made as TerminalHost makes it, connected and showing the sign-on screen. */
	private HostSession signOnScreen(boolean autoReconnect) throws Exception {
		HostSession session = connect(autoReconnect);
		waitForSignOn(session);
		return session;
	}

	private HostSession connect(boolean autoReconnect) throws Exception {
		TerminalProps props = new TerminalProps(Atom.get("T"));
		props.setString("host", "127.0.0.1");
		props.setInt("port", port);
		props.setBool("autoReconnect", autoReconnect);
		// With a 200 ms interval and 2 attempts, the auto-reconnect test expects exactly two
		// refused connections once the host is gone.
		props.setInt("autoReconnectInterval", 200);
		props.setInt("autoReconnectAttempts", 2);
		HostSession session = new TerminalHost(props, new AppSessionGyro("t")).createHostSession();
		// The listener goes on before connect, so the first "connect true" event is never missed.
		session.addListener(new Recorder());
		// connect reports true even when nothing listens on the port, as the refused-connection
		// test shows; the failure arrives afterwards as events.
		assertTrue(session.connect());
		return session;
	}

	private static void waitForSignOn(HostSession session) throws Exception {
		// USER at column 1, row 4 marks the sign-on screen; the lock and data-stream checks make
		// sure typing is accepted before a test sends keys.
		waitFor(() -> text(session, 1, 4, 4).equals("USER") && !session.isLocked() && !session.isProcessingDataStream());
	}

	private static String text(HostSession session, int x, int y, int length) {
		// The false argument reads hidden fields as blanks, as the password test shows.
		return session.getScreen().getStringAbsolute(x, y, length, false);
	}

	/**
	 * Polls every 10 ms and fails with "timed out" after 10 seconds.
	 */
	private static void waitFor(BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(10);
		}
	}

	private static void waitForWelcome(HostSession session) throws Exception {
		// The answer to a sign-on arrives as one popup window, so its appearance with the keyboard
		// unlocked means the welcome can be read.
		waitFor(() -> session.getScreen().getPopupWindowCount() == 1 && !session.isLocked());
	}

	@Test
	void signOnGivesTheComputedScreenAndItsPopup() throws Exception {
		HostSession session = signOnScreen(false);
		// In sendString, @T moves to the next field and @E is Enter: the three values land in the
		// user, password and number fields.
		assertTrue(session.sendString("ALICE@Tsecret@T42@E"));
		waitForWelcome(session);
		assertEquals("WELCOME ALICE", text(session, 1, 2, 13));
		assertEquals("NUMBER 42 DOUBLED IS 84", text(session, 1, 3, 23));
		assertEquals("PASSWORD LENGTH 6", text(session, 1, 4, 17));
		HostScreen screen = session.getScreen();
		// The popup starts at column 21, row 9 and is 38 wide and 5 high; getStringRelative then
		// counts from its corner.
		assertEquals(new Rect(21, 9, 38, 5), screen.getCurrentPopupWindow());
		assertEquals("SIGNED ON AS ALICE", screen.getStringRelative(1, 0, 18, false));
	}

	@Test
	void hiddenPasswordReadsAsBlanksUnlessAsked() throws Exception {
		HostSession session = signOnScreen(false);
		assertTrue(session.sendString("@Tsecret"));
		HostScreen screen = session.getScreen();
		assertTrue(screen.getFieldAbsolute(20, 5).isHidden);
		// The field at column 20, row 5 is hidden, so a plain read gives eight blanks while
		// getHiddenStringAbsolute gives the typed text padded to eight.
		assertEquals("        ", screen.getStringAbsolute(20, 5, 8, false));
		assertEquals("secret  ", screen.getHiddenStringAbsolute(20, 5, 8));
	}

	@Test
	void unknownAidLocksUntilResetAndTypeAheadWaitsForUnlock() throws Exception {
		HostSession session = signOnScreen(false);
		// @5 sends a key the host does not know, and the host answers with the message on row 22
		// and a locked keyboard.
		assertTrue(session.sendString("@5"));
		waitFor(() -> text(session, 1, 22, 11).equals("UNKNOWN KEY") && !session.isProcessingDataStream());
		assertTrue(session.isLocked());
		assertFalse(session.sendString("BOB"), "a locked keyboard refuses input");
		// Key 12 is the Reset that the test name refers to, and it unlocks the keyboard.
		assertTrue(session.sendKey(12));
		assertFalse(session.isLocked());
		// Enter locks; the second Enter waits for the second screen, BOB for the next sign-on screen
		assertTrue(session.sendString("@E@EBOB", true));
		waitFor(() -> text(session, 20, 4, 3).equals("BOB"));
		assertEquals("USER", text(session, 1, 4, 4));
	}

	@Test
	void pf3DisconnectsWithListenersTold() throws Exception {
		HostSession session = signOnScreen(false);
		// Key 3 makes the host close the connection, which the session reports as an EOFException
		// failure and then a disconnect.
		assertTrue(session.sendKey(3));
		waitFor(() -> events.size() == 3);
		assertEquals(List.of("connect true", "failure EOFException", "connect false"), events);
		assertTrue(session.isDisconnected());
	}

	@Test
	void autoReconnectAfterTheHostDropsAndItsAttemptsLimit() throws Exception {
		HostSession session = signOnScreen(true);
		assertTrue(session.sendKey(3));
		// The fourth event is the automatic "connect true" after the drop.
		waitFor(() -> events.size() == 4);
		waitForSignOn(session);
		assertEquals(List.of("connect true", "failure EOFException", "connect false", "connect true"), events);
		// the reconnect loop notices the success at its next poll; a drop before that starts a second loop
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("Reconnect")));
		// With the host gone, each reconnect attempt is refused until the limit is reached.
		host.stop();
		waitFor(() -> events.size() > 4 && session.isDisconnected());
		// Two refused failures match autoReconnectAttempts set to 2 in connect.
		assertEquals(2, events.stream().filter(HostSession3270Test::refused).count());
	}

	@Test
	void setHostStringThenEnterSendsOnlyTheModifiedField() throws Exception {
		HostSession session = signOnScreen(false);
		// Puts 42 into the number field at column 20, row 6, so that Enter carries only that one
		// modified field.
		assertTrue(session.setHostString(20, 6, 0, 2, "42"));
		assertTrue(session.sendKey(0));
		waitForWelcome(session);
		assertEquals("NUMBER 42 DOUBLED IS 84", text(session, 1, 3, 23));
		// The host counts the fields it received, and here that count must be 1.
		assertEquals("MODIFIED FIELDS RECEIVED 1", text(session, 1, 5, 26));
	}

	/**
	 * Gives the cursor as "x,y", so one string comparison checks both coordinates.
	 */
	private static String cursor(HostSession session) {
		return session.getCursor().x + "," + session.getCursor().y;
	}

	@Test
	void localKeysEditTheFieldsAndMoveTheCursor() throws Exception {
		HostSession session = signOnScreen(false);
		// Trace: ABCDEF leaves the cursor after F, two lefts put it on E, delete gives ABCDF,
		// inserting X before F gives ABCDXF, and the last keys leave ABCDX padded with blanks.
		assertTrue(session.sendString("ABCDEF@L@L@D@IX@R@F"));
		assertEquals("ABCDX   ", text(session, 20, 4, 8));
		assertTrue(session.sendString("@0@q"));
		assertEquals("25,4", cursor(session));
		assertTrue(session.sendString("@N@B@T@T@U@Z"));
		assertEquals("21,5", cursor(session));
		assertTrue(session.sendString("@A@F@L"));
		assertEquals("     ", text(session, 20, 4, 5));
		// The cursor now sits on the field attribute position, so typing is refused and the
		// session keeps an error until @R.
		assertFalse(session.sendString("Q"), "the field attribute position is protected");
		assertTrue(session.hasError());
		assertTrue(session.sendString("@R@E"));
		waitForWelcome(session);
		assertEquals("MODIFIED FIELDS RECEIVED 0", text(session, 1, 5, 26), "Erase Input resets the modified tags");
	}

	@Test
	void refusedConnectionIsAFailureAndADisconnect() throws Exception {
		// Stopping the host first makes the port refuse, so no "connect true" event is ever sent.
		host.stop();
		HostSession session = connect(false);
		// Exactly two events: the refusal failure, then "connect false".
		waitFor(() -> events.size() == 2);
		assertTrue(refused(events.get(0)), events.toString());
		assertEquals("connect false", events.get(1));
		assertTrue(session.isDisconnected());
	}

	@Test
	void ordersOfTheOutboundStreamAndTheInboundAddresses() throws Exception {
		int[] record = {0xF5, 0xC3, // Erase/Write, restore keyboard
			0x29, 2, 0xC0, 0x60, 0x42, 0xF2, 0xC1, 0xC2, 0x08, 0xC5, // SFE protected red, "AB", GE corner
			0x28, 0x41, 0xF4, 0xC3, 0x28, 0, 0, // SA underscore "C", SA reset
			0x11, 0x00, 0x50, 0x1D, 0x40, 0x3C, 0x00, 0x56, 0xE7, // 14-bit SBA 80, SF, RA 'X' to 86
			0x11, 0x00, 0x53, 0x12, 0x00, 0x55, // EUA 83 to 85
			0x11, 0x00, 0x5A, 0x1D, 0x60, 0x11, 0x00, 0x9F, 0x1D, 0x40, // SF protected at 90, SF at 159
			0x11, 0x00, 0x50, 0x2C, 1, 0xC0, 0x4C, // MF at 80: non-display
			0x11, 0x41, 0x56, 0x1D, 0xC1, 0xC8, 0xC9, 0x05}; // 12-bit SBA 86, SF with MDT, "HI", PT
		int[] pt = {0xE9, 0x13, 0xFF, 0xEF}; // "Z" where PT went, IC, end of record
		// A backlog of 1 on the loopback address is enough for the single session this test
		// accepts.
		try (java.net.ServerSocket server = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			port = server.getLocalPort();
			HostSession session = connect(false);
			try (java.net.Socket socket = server.accept()) {
				// The buffer holds the 12 telnet bytes, then the record, then the follow-up bytes,
				// filled in that order by the loop below.
				byte[] out = new byte[12 + record.length + pt.length];
				// IAC DO and IAC WILL for the binary option (0) and for end-of-record (25), three
				// bytes each.
				int[] telnet = {255, 253, 0, 255, 251, 0, 255, 253, 25, 255, 251, 25};
				for (int i = 0; i < out.length; i++)
					out[i] = (byte)(i < 12 ? telnet[i] : i < 12 + record.length ? record[i - 12] : pt[i - 12 - record.length]);
				socket.getOutputStream().write(out);
				// Waiting for the unlock and the end of processing ensures both records are on the
				// screen before anything is read.
				waitFor(() -> !session.isLocked() && !session.isProcessingDataStream());
				HostScreen screen = session.getScreen();
				assertEquals("AB\u250CC", screen.getStringAbsolute(1, 0, 4, false));
				assertEquals(12, screen.getColorAbsolute(1, 0));
				// Cell 4 holds the C written after the underscore Set Attribute.
				assertNotEquals(0, screen.getAttributes()[4] & HostScreen.ATTR_UNDERLINE);
				assertTrue(screen.getFieldAbsolute(1, 1).isHidden);
				// Cells 81 to 85 of row 1: the repeat writes X over them, then the erase from 83
				// to 85 blanks 83 and 84, giving XX, two blanks, X.
				assertEquals("XX  X", screen.getHiddenStringAbsolute(1, 1, 5));
				assertEquals("HI Z", text(session, 7, 1, 2) + " " + text(session, 0, 2, 1));
				// Address 161 on an 80-wide screen is row 2, column 1.
				assertEquals("1,2", cursor(session));
				assertTrue(session.sendKey(0));
				// The first 12 bytes read are skipped, and the next 10 make up the inbound record.
				byte[] in = socket.getInputStream().readNBytes(22);
				// In the 12-bit form, 0xC2 0x61 is 2 times 64 plus 33, which is 161, and 0xC1 0xD7
				// is 64 plus 23, which is 87; 0xFF 0xEF closes the record.
				assertArrayEquals(new byte[] {0x7D, (byte)0xC2, 0x61, 0x11, (byte)0xC1, (byte)0xD7, (byte)0xC8, (byte)0xC9, (byte)0xFF, (byte)0xEF},
						java.util.Arrays.copyOfRange(in, 12, 22), "Enter, cursor 161, the modified field at 87 in 12-bit addresses");
			}
		}
	}

	/** A refused connection; some network stacks answer a closed port with a reset, a plain SocketException. */
	private static boolean refused(String event) {
		return event.equals("failure ConnectException") || event.equals("failure SocketException");
	}

	/** Records connection changes and failures. */
	private final class Recorder implements HostSessionListener {
		public void onConnectChange(HostSessionPeer peer, boolean connected) {
			// Only the connected flag is kept, giving "connect true" or "connect false".
			events.add("connect " + connected);
		}

		public void onSessionFailure(HostSessionPeer peer, Throwable th) {
			// Only the simple class name is kept, so expected lists do not depend on exception
			// messages.
			events.add("failure " + th.getClass().getSimpleName());
		}

		/**
		 * The other callbacks record nothing, so events holds only connection changes and
		 * failures.
		 */
		public void onScreenChange(HostSessionPeer peer, int start, int end) {}
		public void onFieldChange(HostSessionPeer peer) {}
		public void onScreenSizeChange(HostSessionPeer peer, int width, int height) {}
		public void onCursorPositionChange(HostSessionPeer peer, int x, int y) {}
		public void onStateChange(HostSessionPeer peer) {}
		public void soundAlarm(HostSessionPeer peer) {}
		public void onHostDataStreamProcessing(HostSessionPeer peer, boolean processing, int pending) {}
	}
}
