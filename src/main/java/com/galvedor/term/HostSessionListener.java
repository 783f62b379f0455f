/*
 * Declares the callbacks through which a host session passes on its peer's screen, field, size,
 * cursor, connection, state and record changes, each naming the reporting peer.
 */
package com.galvedor.term;

/**
 * Receives the changes a host session peer reports through its HostSession.
 */
public interface HostSessionListener {
	void onScreenChange(HostSessionPeer peer, int start, int end);

	void onFieldChange(HostSessionPeer peer);

	void onScreenSizeChange(HostSessionPeer peer, int width, int height);

	void onCursorPositionChange(HostSessionPeer peer, int x, int y);

	void onConnectChange(HostSessionPeer peer, boolean connected);

	void onStateChange(HostSessionPeer peer);

	void soundAlarm(HostSessionPeer peer);

	void onSessionFailure(HostSessionPeer peer, Throwable th);

	/**
	 * pending is the change count the owner returns when a record ends, handed on to the other
	 * listeners.
	 */
	void onHostDataStreamProcessing(HostSessionPeer peer, boolean processing, int pending);
}
