/* Stand-in for the platform class com.galvedor.SessionInfo: the identity and remote address of a session. */
package com.galvedor;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicLong;

public class SessionInfo {
    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    private final long id;
    private final String name;
    private final String user;
    private String remoteHostName;
    private int remotePort;
    private boolean secure;

    public SessionInfo(long id, String name, String user) {
        this.id = id;
        this.name = name;
        this.user = user;
    }

    public static long getNextID() {
        return NEXT_ID.getAndIncrement();
    }

    public synchronized void assignRemoteAddress(InetSocketAddress address, String hostName, String hostAddress,
            int port, boolean secure) {
        this.remoteHostName = hostName;
        this.remotePort = port;
        this.secure = secure;
    }

    @Override
    public synchronized String toString() {
        StringBuilder sb = new StringBuilder("Session ").append(id);
        if (name != null) {
            sb.append(' ').append(name);
        }
        if (user != null) {
            sb.append(" user ").append(user);
        }
        if (remoteHostName != null) {
            sb.append(" to ").append(remoteHostName).append(':').append(remotePort);
            if (secure) {
                sb.append(" (secure)");
            }
        }
        return sb.toString();
    }
}
