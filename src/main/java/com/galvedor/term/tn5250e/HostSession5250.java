package com.galvedor.term.tn5250e;

import com.galvedor.term.AbstractHostSessionPeer;
import com.galvedor.term.HostFields;
import com.galvedor.term.HostSession;
import com.galvedor.term.prop.TerminalProps;

/**
 * The TN5250 peer.
 */
public class HostSession5250 extends AbstractHostSessionPeer {
	public HostSession5250(HostSession session, TerminalProps props) {
		super(session, 80, 24);
	}

	public boolean is3270() {
		return false;
	}

	public boolean connect() {
		throw new UnsupportedOperationException("TN5250 peer: issue 'TN5250 peer'");
	}

	public boolean disconnect() {
		throw new UnsupportedOperationException("TN5250 peer: issue 'TN5250 peer'");
	}

	public boolean sendCharacterString(String text) {
		throw new UnsupportedOperationException("TN5250 peer: issue 'TN5250 peer'");
	}

	public boolean sendKey(int key) {
		throw new UnsupportedOperationException("TN5250 peer: issue 'TN5250 peer'");
	}

	public void refreshHostFields(HostFields fields) {
		throw new UnsupportedOperationException("TN5250 peer: issue 'TN5250 peer'");
	}
}
