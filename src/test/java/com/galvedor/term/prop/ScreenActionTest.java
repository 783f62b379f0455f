/*
 * Checks that a screen action resolves its selection field reference against the fields of the
 * screen that owns it, and that it describes its send-key code. It also checks that a
 * TerminalActionActor built from a reference to the action follows later changes to that action,
 * including its removal. Screens, fields and property values come from the TestScreens helpers.
 */
package com.galvedor.term.prop;

import static com.galvedor.term.prop.TestScreens.*;
import static org.junit.jupiter.api.Assertions.*;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropMgr;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.term.TerminalPlugin;

import org.junit.jupiter.api.Test;

class ScreenActionTest {

	/**
	 * Adding the action to the screen's actions is what lets its field reference find the screen's
	 * fields.
	 */
	private static ScreenActionProp action(ScreenProp screen) {
		ScreenActionProp action = new ScreenActionProp(Atom.get("select"));
		screen.getActions().addProp2(action);
		return action;
	}

	@Test
	void selectionFieldAndSendKeyDescription() {
		ScreenProp screen = screen("LIST", 80, 24, false);
		ScreenFieldProp opt = field(screen, "opt", 1, 5, 2, 1);
		ScreenActionProp action = action(screen);
		set(action, ScreenActionProp.NAME_SEND_KEY, 3, ScreenActionProp.NAME_SELECTION_FIELD,
				new ScreenFieldReference(Atom.get(ScreenActionProp.NAME_SELECTION_FIELD), "opt"));
		assertSame(opt, action.getSelectionField(), "relative to the screen's fields");
		// Key code 3 is described as PF3.
		assertEquals("PF3", action.getSendKeyDescription());

		set(action, ScreenActionProp.NAME_SEND_KEY, 53);
		assertNull(action.getSendKeyDescription(), "an unused code");
		((ScreenFieldReference) action.getProp(ScreenActionProp.NAME_SELECTION_FIELD)).setPropValueIncognito("nosuch");
		assertNull(action.getSelectionField());

		ScreenActionsProp noScreen = new ScreenActionsProp(Atom.get("actions"));
		ScreenActionProp alone = new ScreenActionProp(Atom.get("alone"));
		noScreen.addProp2(set(alone, ScreenActionProp.NAME_SELECTION_FIELD,
				new ScreenFieldReference(Atom.get(ScreenActionProp.NAME_SELECTION_FIELD), "opt")));
		assertNull(alone.getSelectionField(), "actions without a screen have no fields");
	}

	@Test
	void terminalActionActorFollowsItsScreenAction() {
		ScreenProp screen = screen("ACTS", 80, 24, false);
		ScreenActionProp action = action(screen);
		// Registering the screen as a terminal module lets the settings find the action; the
		// finally block unregisters it even when an assertion fails.
		new AppSessionGyro("a").addModule(TerminalPlugin.PLUGIN_ID, screen);
		try {
			TerminalActionActor.Settings settings = new TerminalActionActor.Settings(Atom.get("settings"));
			settings.addScreenActionReference(action);
			VSAction vsAction = new VSAction(Atom.get("go"));
			var actor = settings.getActor(vsAction);
			assertEquals("Terminal action", actor.getDescription(), "no description");
			assertNull(actor.getEnabledState(null, vsAction));

			action.setString(Atom.DESCR, "Select the entry");
			assertEquals("Select the entry", actor.getDescription());

			// Once the action is removed, the description falls back to the default and the
			// enabled state becomes a message.
			screen.getActions().removeProp2("select");
			assertEquals("Terminal action", actor.getDescription());
			assertEquals("Screen Action not found", actor.getEnabledState(null, vsAction));
		} finally {
			PropMgr.unregister(screen);
		}
	}
}
