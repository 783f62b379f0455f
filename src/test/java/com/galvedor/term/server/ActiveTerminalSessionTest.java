/*
 * Drives the monitor end point of a pre-started EE terminal as the platform and a remote client
 * would. Each test starts from a SIGNON and WELCOME recording, a started application session and a
 * connected host. Remote events change the host's state, which is published as bits in the VALUE
 * of the ActiveTerminalSession. HostSessionProps views carry client messages in and mirror the
 * screen, fields and popups the server sends out. The end point and gyro are disposed after each
 * test.
 */
package com.galvedor.term.server;

import static com.galvedor.term.prop.HostSessionProps.*;
import static org.junit.jupiter.api.Assertions.*;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.event.RemoteEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropMgr;
import com.galvedor.server.app.AppFactory;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.monitor.EndPointPropCnr;
import com.galvedor.server.monitor.EndPointPropCnr.SentRemoteEvent;
import com.galvedor.term.HostSendKeys;
import com.galvedor.term.ee.EEFile;
import com.galvedor.term.ee.EEFiles;
import com.galvedor.term.prop.HostSessionProps;
import com.galvedor.term.prop.SessionsProp;
import com.galvedor.term.prop.TerminalProps;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The monitor end point of a pre-started EE terminal, driven as the platform and its client drive it. */
class ActiveTerminalSessionTest {
	/**
	 * The first entry names the screen; each later line is a screen row.
	 */
	static final String[] SIGNON = { "SIGNON", "} SIGN ON", "} User:{        }" };
	/**
	 * The frame on rows 1 to 3 encloses a 5x1 window at 3,2, which the popup assertion expects.
	 */
	static final String[] WELCOME = { "WELCOME", "} WELCOME", "  +-----+", "  |  X  |", "  +-----+" };
	@TempDir
	Path dir;
	private SessionsProp sessions;
	private AppSessionGyro gyro;
	private EndPointPropCnr endPoint;
	private ActiveTerminalSession terminal;

	@BeforeEach
	void start() throws Exception {
		sessions = new SessionsProp(Atom.get("sessions"));
		TerminalProps props = new TerminalProps(Atom.get("T1"));
		props.setTerminalType(TerminalProps.Type.EE);
		props.setEEMFileName(EEFiles.write(dir.resolve("rec.ee"), SIGNON, WELCOME).toString());
		props.setBool("preStart", true);
		sessions.addProp2(props);
		gyro = new AppSessionGyro("t");
		sessions.onApplicationLoad(new AppFactory());
		sessions.onApplicationSessionStarted(gyro);
		terminal = endPointTerminal();
		// The terminal entry sits two levels below the end point that owns it.
		endPoint = (EndPointPropCnr)terminal.getParent().getParent();
		// A view publishes the state: wait for the connection the session start began.
		new View(terminal, "probe");
		// 0x0D is the connected state with disconnect and suspend enabled; removing the probe
		// afterwards leaves no view open for the tests.
		waitUntil(() -> value(terminal) == 0x0D);
		terminal.removeProp2("probe");
	}

	@AfterEach
	void stop() {
		endPoint.dispose();
		gyro.dispose();
	}

	/** The terminal's entry in a new monitor end point, once the session's preparation thread has created its host. */
	private ActiveTerminalSession endPointTerminal() {
		// Retries with a fresh end point each time, because the terminal only appears once the
		// background preparation has created its host.
		ActiveTerminalSession[] found = new ActiveTerminalSession[1];
		waitUntil(() -> {
			EndPointPropCnr ep = new EndPointPropCnr(Atom.get("endPoint"));
			sessions.onAppSessionEndPoint(ep, gyro);
			ActiveTerminalSession[] t = ep.getProps(ActiveTerminalSessions.class)[0].getProps(ActiveTerminalSession.class);
			found[0] = t.length > 0 ? t[0] : null;
			return found[0] != null;
		});
		return found[0];
	}

	private static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 5000;
		// Polls every 10 ms and fails after 5 seconds; an interrupt also fails the test.
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private static void event(ActiveTerminalSession t, int id) {
		t.onRemoteEvent(new RemoteEvent(id, null));
	}

	private static int value(ActiveTerminalSession t) {
		// -1 while no state has been published.
		return t.getInt(Atom.VALUE, -1);
	}

	private SentRemoteEvent lastSent() {
		List<SentRemoteEvent> sent = endPoint.getSentRemoteEvents();
		// The most recent event the terminal sent; there must have been at least one.
		return sent.get(sent.size() - 1);
	}

	/** A remote client's view: it opens under a terminal, sends messages and mirrors what the server sends. */
	private static class View {
		final HostSessionProps props;
		/**
		 * Empty until a T_SIZE message sets width and height.
		 */
		char[] screen = new char[0];
		int width;
		/**
		 * Position of the first field with flag bit 1 clear, or -1 when none has been seen.
		 */
		int inputField = -1;
		final List<String> popups = new ArrayList<>();

		View(ActiveTerminalSession t, String name) {
			props = new HostSessionProps(Atom.get(name));
			t.addProp2(props);
		}

		/** Takes what the platform sends now and applies it; returns the message types. */
		List<Integer> poll() {
			SendTransaction out = new SendTransaction();
			// The send gives a message count followed by one nested transaction per message, each
			// starting with its type byte; types other than these three are only recorded.
			props.appendValue(null, out);
			ReadTransaction in = new ReadTransaction(out.getData());
			List<Integer> types = new ArrayList<>();
			for (int n = in.readUnsigned(); n > 0; n--) {
				ReadTransaction m = in.readTransaction();
				int type = m.readByte();
				types.add(type);
				if (type == T_SIZE) {
					width = m.readUShort();
					// A new size discards the mirrored content, so a T_SCREEN must follow.
					screen = new char[width * m.readUShort()];
				} else if (type == T_SCREEN) {
					int pos = m.readUShort();
					// After the start position one value is skipped; the length then counts chars
					// in run and char pairs, as packChars produces, hence the division by two.
					m.readUShort();
					for (int k = m.readUnsigned() / 2; k > 0; k--)
						for (int run = m.readUShort(), c = m.readUShort(); run > 0; run--)
							screen[pos++ % screen.length] = (char)c;
				} else if (type == T_FIELDS_POPUPS) {
					inputField = -1;
					for (int k = m.readUnsigned(); k > 0; k--) {
						int pos = m.readUShort();
						m.readUShort();
						int flags = m.readByte();
						// Flag 4 marks an extra value that is skipped here.
						if ((flags & 4) != 0)
							m.readUnsigned();
						m.readUnsigned();
						if ((flags & 1) == 0 && inputField < 0)
							inputField = pos;
					}
					popups.clear();
					for (int k = m.readUnsigned(); k > 0; k--)
						popups.add(m.readUShort() + "," + m.readUShort() + " " + m.readUShort() + "x" + m.readUShort());
				}
			}
			return types;
		}

		String text() {
			return new String(screen);
		}

		void send(int type, Consumer<SendTransaction> body) throws Exception {
			SendTransaction m = new SendTransaction();
			m.appendByte(type);
			body.accept(m);
			SendTransaction t = new SendTransaction();
			t.appendUnsigned(1);
			t.append(m.getData());
			// Same framing as a platform receive: a message count of 1, then the message.
			props.initializeValue(new PropMgr(), new ReadTransaction(t.getData()));
		}

		/** Polls until the mirrored screen shows the text. */
		void waitFor(String text) {
			waitUntil(() -> {
				poll();
				return text().contains(text);
			});
		}
	}

	@Test
	void remoteEventsDriveTheHostSessionAndPublishTheStateBits() {
		new View(terminal, "view");
		assertEquals(0x0D, value(terminal), "pre-started: connected, disconnect and suspend enabled");
		event(terminal, ActiveTerminalSession.REMOTE_EVENT_SUSPEND);
		// 0x15: connected, with disconnect and resume enabled instead of suspend.
		assertEquals(0x15, value(terminal), "suspended: connected, disconnect and resume enabled");
		event(terminal, ActiveTerminalSession.REMOTE_EVENT_RESUME);
		assertEquals(0x0D, value(terminal));
		event(terminal, ActiveTerminalSession.REMOTE_EVENT_DISCONNECT);
		// Disconnect and connect complete asynchronously, so the state is awaited rather than read
		// at once; 0x02 is the state after the disconnect.
		waitUntil(() -> value(terminal) == 0x02);
		event(terminal, ActiveTerminalSession.REMOTE_EVENT_CONNECT);
		waitUntil(() -> value(terminal) == 0x0D);
	}

	@Test
	void captureSendsTheScreenAsEEBytesOrAnError() throws Exception {
		event(terminal, ActiveTerminalSession.REMOTE_EVENT_CAPTURE);
		SentRemoteEvent e = lastSent();
		assertEquals(ActiveTerminalSession.REMOTE_EVENT_CAPTURE, e.getID());
		Path file = dir.resolve("capture.ee");
		// The capture arrives as EE file bytes that contain a screen named REMOTE.
		Files.write(file, (byte[])e.getData().getProp(Atom.VALUE).getPropValue());
		assertTrue(new EEFile(file.toString()).isUsed("REMOTE"));

		// A view is opened so the state after the disconnect is published for the wait below.
		new View(terminal, "view");
		event(terminal, ActiveTerminalSession.REMOTE_EVENT_DISCONNECT);
		waitUntil(() -> value(terminal) == 0x02);
		event(terminal, ActiveTerminalSession.REMOTE_EVENT_CAPTURE);
		e = lastSent();
		assertEquals(ActiveTerminalSession.REMOTE_EVENT_ERROR, e.getID());
		// Without a connection the capture answers with an error event instead.
		assertTrue(e.getData().getString("error").contains("not connected"));
	}

	@Test
	void aViewMirrorsTheScreenAndPassesTheClientsInput() throws Exception {
		View view = new View(terminal, "view");
		List<Integer> types = view.poll();
		// A new view first receives the size, then the whole screen.
		assertEquals(List.of(T_SIZE, T_SCREEN), types.subList(0, 2));
		assertEquals(80 * 24, view.screen.length);
		assertTrue(view.text().startsWith("  SIGN ON "), "the whole screen");
		// 88 is row 1, column 8: the User field on SIGNON.
		assertEquals(88, view.inputField, "the fields give the input field");
		int x = view.inputField % view.width, y = view.inputField / view.width;

		view.send(T_CLIENTINPUT, t -> {
			t.appendUnsigned(1);
			t.appendUShort(view.inputField);
			t.appendBoolean(false);
			t.appendString("XYZ");
		});
		// The edit is applied on the host and comes back through the mirrored screen.
		view.waitFor("XYZ");
		view.send(T_CURSOR, t -> {
			t.appendUShort(x);
			t.appendUShort(y);
		});
		// The cursor is placed at the field start, so JOE overwrites the XYZ typed before it.
		view.send(T_CHAR, t -> t.appendString("JOE"));
		view.waitFor("JOE");
		assertFalse(view.text().contains("XYZ"), "typed over the field at the cursor");
		// The @E send key leaves SIGNON, and the recording moves on to WELCOME.
		view.send(T_KEY, t -> t.appendUShort(HostSendKeys.getSendKeyIndex("@E")));
		view.waitFor("WELCOME");
		// The popup list may arrive in a later poll than the WELCOME text.
		waitUntil(() -> view.poll() != null && !view.popups.isEmpty());
		assertEquals(List.of("3,2 5x1"), view.popups);
	}

	@Test
	void closingAViewStopsItsMessagesAndDisposingTheEndPointDisposesTheHost() throws Exception {
		View first = new View(terminal, "first");
		first.poll();
		terminal.removeProp2("first");
		View second = new View(terminal, "second");
		second.send(T_KEY, t -> t.appendUShort(HostSendKeys.getSendKeyIndex("@E")));
		second.waitFor("WELCOME");
		// A removed view receives nothing more, even though the screen changed after its removal.
		assertEquals(List.of(), first.poll());

		ActiveTerminalSession other = endPointTerminal(); // another monitor of the same terminal
		// Disposing the first end point disposes the shared host, so the other end point's entry
		// reports the disconnected state once a view publishes it.
		endPoint.dispose();
		new View(other, "view");
		waitUntil(() -> value(other) == 0x02);
	}
}
