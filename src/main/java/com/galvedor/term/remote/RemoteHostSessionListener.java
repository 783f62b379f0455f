package com.galvedor.term.remote;

import com.galvedor.term.HostSessionListener;
import com.galvedor.term.HostSessionPeer;

/**
 * A listener on a network connection: it gets screen changes as packed arrays.
 */
public interface RemoteHostSessionListener extends HostSessionListener {
	void onScreenChange(HostSessionPeer peer, int start, int end, char[] chars, byte[] attrLow, byte[] attrHigh);
}
