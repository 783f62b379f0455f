/*
 * Runs a TerminalHost built by the statically imported TestScreens helpers over a recording in a
 * per-test temporary directory. It checks that getMatchingScreens follows the screen the host
 * shows and that VirtualSpace fields joined to those screens take the field values. The second
 * test also shows the effect of TerminalModelSettings with popupWindows off. Each test disposes
 * the host in a finally block, so a timed-out wait still releases it.
 */
package com.galvedor.term.server;

import static com.galvedor.term.prop.TestScreens.*;
import static org.junit.jupiter.api.Assertions.*;

import com.galvedor.prop.Atom;
import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.term.prop.ScreenProp;
import com.galvedor.term.prop.TerminalModelSettings;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TerminalHostScreensTest {
	@TempDir
	Path dir;

	/**
	 * Makes a field with the given name and registers it on the space with addProp2, so screens
	 * joined to that space can refer to it by name.
	 */
	private static VSField vsField(VirtualSpace vs, String name) {
		VSField f = new VSField(Atom.get(name));
		vs.addProp2(f);
		return f;
	}

	/**
	 * Turns get_String's checked exception into an AssertionError, so the value can be read inside
	 * the lambda conditions given to waitFor.
	 */
	private static String value(VSField f) {
		try {
			return f.get_String();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	void matchingScreensAndTheirVirtualSpaceFollowTheHost() throws Exception {
		ScreenProp main = id(screen("T_MAIN", 80, 24, false), 1, 0, 9, 1, "MAIN MENU");
		field(main, "user", 7, 2, 10, 1, "stripLead", true, "vs", vsRef("USER"));
		ScreenProp confirm = id(screen("T_CONFIRM", 19, 3, true), 0, 0, 7, 1, "CONFIRM");
		field(confirm, "answer", 9, 1, 3, 1, "vs", vsRef("ANSWER"));
		VirtualSpace vs = new VirtualSpace(Atom.get("vs"));
		VSField user = vsField(vs, "USER");
		VSField answer = vsField(vs, "ANSWER");
		join(main, vs);
		join(confirm, vs);

		TerminalHost host = connect(recording(dir), null, main, confirm);
		try {
			// Both parts are needed: matching may settle before the joined USER field is written,
			// or the other way round.
			waitFor(() -> host.getMatchingScreens().length == 1 && "JOHN".equals(value(user)));
			assertSame(main, host.getMatchingScreens()[0]);
			// Key 0 is the key the 3270 tests use as Enter; after it the confirm screen must be
			// the only match and must have written N into ANSWER.
			host.getHostSession().sendKey(0);
			waitFor(() -> host.getMatchingScreens().length == 1 && host.getMatchingScreens()[0] == confirm);
			assertEquals("N", answer.get_String());
		} finally {
			host.dispose();
		}
	}

	@Test
	void modelSettingsOfTheTerminal() throws Exception {
		ScreenProp main = id(screen("M_MAIN", 80, 24, false), 1, 0, 9, 1, "MAIN MENU");
		field(main, "user", 7, 2, 10, 1, "stripLead", true, "vs", vsRef("USER"));
		ScreenProp confirm = id(screen("M_CONFIRM", 19, 3, true), 0, 0, 7, 1, "CONFIRM");
		VirtualSpace vs = new VirtualSpace(Atom.get("vs"));
		VSField user = vsField(vs, "USER");
		join(main, vs);
		TerminalModelSettings settings = new TerminalModelSettings(Atom.get("modelSettings"));
		settings.setBool("popupWindows", false);
		TerminalHost host = connect(recording(dir), settings, main, confirm);
		try {
			waitFor(() -> "JOHN".equals(value(user)));
			// Clearing USER lets the last wait prove that main is still being read after the popup
			// shows, by JOHN being written again.
			user.set_String("");
			host.getHostSession().sendKey(0);
			waitFor(() -> host.getHostSession().getScreen().getPopupWindowCount() == 1);
			// The confirm screen is not expected to match the popup while popupWindows is false,
			// so main stays the only match even though a popup window is counted.
			assertArrayEquals(new ScreenProp[] { main }, host.getMatchingScreens(), "the window is not looked at");
			waitFor(() -> "JOHN".equals(value(user)));
		} finally {
			host.dispose();
		}
	}
}
