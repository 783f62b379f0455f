package com.galvedor.term.server;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.term.prop.SessionsProp;
import com.galvedor.term.prop.TerminalProps;

public class ActiveTerminalSessions extends PropCnr {

	public ActiveTerminalSessions() {
	}

	/**
	 * Only terminals whose host was already created get an entry, so the container can be empty.
	 */
	public ActiveTerminalSessions(SessionsProp propertyProps) {
		super(Atom.get("Terminal sessions"));
		TerminalProps[] sessions;
		int j = (sessions = propertyProps.getSessions()).length;
		for (int i = 0; i < j; i++) {
			TerminalProps terminalProps = sessions[i];
			TerminalHost terminalHost = terminalProps.getCreatedTerminalHost();
			if (terminalHost != null)
				addProp2(new ActiveTerminalSession(terminalProps, terminalHost));
		}
	}
}
