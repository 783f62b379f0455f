/* Stand-in for the platform class com.galvedor.server.monitor.EndPointPropCnr: the monitor end point a remote client connects to; it records the remote events sent to the client. */
package com.galvedor.server.monitor;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

import java.util.ArrayList;
import java.util.List;

public class EndPointPropCnr extends PropCnr {
    /** A remote event sent to the client. */
    public static final class SentRemoteEvent {
        private final int id;
        private final PropCnr data;

        public SentRemoteEvent(GProp<?> source, int id, PropCnr data) {
            this.id = id;
            this.data = data;
        }

        public int getID() {
            return id;
        }

        public PropCnr getData() {
            return data;
        }
    }

    private final ArrayList<SentRemoteEvent> sent = new ArrayList<>();

    public EndPointPropCnr() {
    }

    public EndPointPropCnr(Atom name) {
        super(name);
    }

    /** Records a remote event from a prop in this end point; triggerRemoteEvent calls it. */
    public void recordRemoteEvent(GProp<?> source, int id, PropCnr data) {
        synchronized (sent) {
            sent.add(new SentRemoteEvent(source, id, data));
        }
    }

    /** The remote events recorded so far, oldest first. */
    public List<SentRemoteEvent> getSentRemoteEvents() {
        synchronized (sent) {
            return new ArrayList<>(sent);
        }
    }
}
