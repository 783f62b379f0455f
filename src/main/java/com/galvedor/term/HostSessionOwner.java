package com.galvedor.term;

import com.galvedor.SessionInfo;
import com.galvedor.Worker;

import java.io.IOException;

/**
 * The owner of a host session: the first listener, and the one that answers for the session.
 */
public interface HostSessionOwner extends HostSessionListener {
	SessionInfo getSessionInfo();

	void onHostPrintPage(HostSessionPeer peer);

	/**
	 * Called when a data stream record starts (processing true) and ends (false); the result at
	 * the end is the pending change count handed on to the other listeners.
	 */
	int onHostDataStreamProcessing(HostSessionPeer peer, boolean processing);

	Worker getWorker() throws IOException;

	boolean printSession(HostSessionPeer peer);
}
