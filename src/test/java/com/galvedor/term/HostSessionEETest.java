package com.galvedor.term;

import static org.junit.jupiter.api.Assertions.*;

import com.galvedor.prop.Atom;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.term.ee.EEFiles;
import com.galvedor.term.prop.TerminalProps;
import com.galvedor.term.server.TerminalHost;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HostSessionEETest {
	@TempDir
	Path dir;

	static final String[] SIGNON = { "SIGNON", "} Sign on", "} User:{          } Password:~        }" };
	static final String[] MENU = { "MENU", "} Main menu", "} Option:{  }" };

	HostSession session(String file, String capture) throws Exception {
		TerminalProps props = new TerminalProps(Atom.get("T"));
		props.setTerminalType(TerminalProps.Type.EE);
		if (file != null)
			props.setEEMFileName(file);
		if (capture != null)
			props.setCaptureFileName(capture);
		return new TerminalHost(props, new AppSessionGyro("t")).createHostSession();
	}

	String rec() throws Exception {
		return EEFiles.write(dir.resolve("rec.ee"), SIGNON, MENU).toString();
	}

	@Test
	void connectShowsTheRecordingAndEnterMovesOn() throws Exception {
		HostSession session = session(rec(), null);
		assertTrue(session.connect());
		assertTrue(session.isConnected());
		HostScreen screen = session.getScreen();
		assertEquals("  Sign on", screen.getStringAbsolute(0, 0, 9, false));
		assertTrue(session.sendString("joe@Tsecret"));
		assertEquals("  User: joe       ", screen.getStringAbsolute(0, 1, 18, false));
		assertEquals("secret  ", screen.getHiddenStringAbsolute(30, 1, 8));
		assertEquals("        ", screen.getStringAbsolute(30, 1, 8, false));
		assertTrue(session.sendString("@E"));
		assertEquals("  Main menu", screen.getStringAbsolute(0, 0, 11, false));
		assertEquals(new com.galvedor.Position(10, 1), session.getCursor());
	}
}
