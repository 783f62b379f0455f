/*
 * Builds a named property container holding one ActiveTerminalSession for each terminal in the
 * given sessions whose host has already been created; terminals without a host are left out.
 */
package com.galvedor.term.server;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.term.prop.SessionsProp;
import com.galvedor.term.prop.TerminalProps;

public class ActiveTerminalSessions extends PropCnr {

	public ActiveTerminalSessions() {
	}

	public ActiveTerminalSessions(SessionsProp sessionsProp) {
		super(Atom.get("Terminal sessions"));
		for (TerminalProps terminalProps : sessionsProp.getSessions()) {
			TerminalHost terminalHost = terminalProps.getCreatedTerminalHost();
			if (terminalHost != null)
				addProp2(new ActiveTerminalSession(terminalProps, terminalHost));
		}
	}
}
