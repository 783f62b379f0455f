package com.galvedor.term.tn3270e;

import com.galvedor.term.AbstractHostSessionPeer;
import com.galvedor.term.HostFields;
import com.galvedor.term.HostSession;
import com.galvedor.term.prop.TerminalProps;

/**
 * The TN3270 peer.
 */
public class HostSession3270 extends AbstractHostSessionPeer {
	public final Display3270 display = new Display3270();

	public HostSession3270(HostSession session, TerminalProps props) {
		super(session, 80, 24);
	}

	public boolean is3270() {
		return true;
	}

	public boolean connect() {
		throw new UnsupportedOperationException("TN3270 peer: issue 'TN3270 peer'");
	}

	public boolean disconnect() {
		throw new UnsupportedOperationException("TN3270 peer: issue 'TN3270 peer'");
	}

	public boolean sendCharacterString(String text) {
		throw new UnsupportedOperationException("TN3270 peer: issue 'TN3270 peer'");
	}

	public boolean sendKey(int key) {
		throw new UnsupportedOperationException("TN3270 peer: issue 'TN3270 peer'");
	}

	public void refreshHostFields(HostFields fields) {
		throw new UnsupportedOperationException("TN3270 peer: issue 'TN3270 peer'");
	}
}
