/*
 * Checks that a RemoteHostSession drops client-side field edits when the terminal has local field
 * editing turned off, while typed characters still reach the host. The client view's messages are
 * fed in as the platform does. The test then waits on the worker before reading the host screen.
 */
package com.galvedor.term.remote;

import static com.galvedor.term.prop.HostSessionProps.*;
import static org.junit.jupiter.api.Assertions.*;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.Worker;
import com.galvedor.prop.Atom;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.term.HostSession;
import com.galvedor.term.ee.EEFiles;
import com.galvedor.term.prop.HostSessionProps;
import com.galvedor.term.prop.TerminalProps;
import com.galvedor.term.server.TerminalHost;

import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RemoteHostSessionTest {
	@TempDir
	Path dir;

	/**
	 * Wraps one message in a transaction that starts with a message count of 1, the form
	 * initializeValue reads as client input.
	 */
	private static void send(HostSessionProps view, SendTransaction message) throws Exception {
		SendTransaction t = new SendTransaction();
		t.appendUnsigned(1);
		t.append(message.getData());
		view.initializeValue(null, new ReadTransaction(t.getData()));
	}

	@Test
	void localFieldEditsAreDroppedWhenTheTerminalHasThemOff() throws Exception {
		TerminalProps props = new TerminalProps(Atom.get("T"));
		props.setTerminalType(TerminalProps.Type.EE);
		// A one-screen recording whose input field starts at position 8 of row 0, where the test
		// both edits and reads.
		props.setEEMFileName(EEFiles.write(dir.resolve("rec.ee"), new String[] { "S", "} User:{     }" }).toString());
		props.setClientLocalFieldEditing(false);
		HostSession session = new TerminalHost(props, new AppSessionGyro("t")).createHostSession();
		assertTrue(session.connect());
		Worker worker = new Worker("remote");
		HostSessionProps view = new HostSessionProps(Atom.get("view"));
		RemoteHostSession remote = new RemoteHostSession(worker, view, false, false);
		remote.attachHostSession(session, () -> { });
		SendTransaction edit = new SendTransaction();
		// A field edit: one entry at position 8 with the flag false and text XYZ, which must be
		// dropped because local editing is off.
		edit.appendByte(T_CLIENTINPUT);
		edit.appendUnsigned(1);
		edit.appendUShort(8);
		edit.appendBoolean(false);
		edit.appendString("XYZ");
		send(view, edit);
		SendTransaction typed = new SendTransaction();
		typed.appendByte(T_CHAR);
		typed.appendString("AB");
		send(view, typed);
		view.clone(); // a copy leaves the view's queued input in place
		view.appendValue(null, new SendTransaction()); // the platform's next send takes the input
		CountDownLatch done = new CountDownLatch(1);
		// The latch task is posted after the input, so waiting for it gives the input time to be
		// applied on the worker.
		worker.post(done::countDown);
		assertTrue(done.await(5, TimeUnit.SECONDS));
		// XYZ never arrives, and AB is typed at the field start, leaving three spaces of the
		// five-character field.
		assertEquals("AB   ", session.getScreen().getStringAbsolute(8, 0, 5, false), "only the typed text reaches the field");
		remote.detachHostSession();
		worker.dispose();
	}
}
