package com.galvedor.term;

/**
 * The peer of an EE session with neither a recording nor a capture file: a blank 80x24 screen
 * that cannot connect.
 */
public class EmptyHostSession extends AbstractHostSessionPeer {
	public EmptyHostSession(HostSession session) {
		super(session, 80, 24);
	}

	public boolean is3270() {
		return true;
	}

	public boolean connect() {
		return false;
	}

	public boolean disconnect() {
		return true;
	}

	public boolean sendCharacterString(String text) {
		return false;
	}

	public boolean sendKey(int key) {
		return false;
	}

	public void refreshHostFields(HostFields fields) {
	}
}
