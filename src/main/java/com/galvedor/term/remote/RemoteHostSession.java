package com.galvedor.term.remote;

import com.galvedor.Worker;
import com.galvedor.term.HostSession;
import com.galvedor.term.prop.HostSessionProps;

/**
 * Mirrors a host session to a remote client through a HostSessionProps.
 */
public class RemoteHostSession {
	public RemoteHostSession(Worker worker, HostSessionProps props, boolean readOnly, boolean printer) {
	}

	public void attachHostSession(HostSession session, Runnable onStateChange) {
		throw new UnsupportedOperationException("Remote sessions: issue 'Remote sessions'");
	}

	public void detachHostSession() {
		throw new UnsupportedOperationException("Remote sessions: issue 'Remote sessions'");
	}

	public HostSession getHostSession() {
		throw new UnsupportedOperationException("Remote sessions: issue 'Remote sessions'");
	}
}
