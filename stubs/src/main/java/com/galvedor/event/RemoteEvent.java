/* Stand-in for the platform class com.galvedor.event.RemoteEvent: an event from the remote client to a prop. */
package com.galvedor.event;

import com.galvedor.prop.PropCnr;

public class RemoteEvent {
    private final int localID;
    private final PropCnr data;

    public RemoteEvent(int localID, PropCnr data) {
        this.localID = localID;
        this.data = data;
    }

    public int getLocalID() {
        return localID;
    }

    public PropCnr getData() {
        return data;
    }
}
