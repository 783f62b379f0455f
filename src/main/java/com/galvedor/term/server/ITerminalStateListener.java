package com.galvedor.term.server;

/**
 * Told when the connection state of a terminal host changes.
 */
public interface ITerminalStateListener {
	void onConnectionStateChanged();
}
