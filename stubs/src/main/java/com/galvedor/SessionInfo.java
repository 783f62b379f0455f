/* Stand-in for the platform class com.galvedor.SessionInfo: the identity and remote address of a session. */
package com.galvedor;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicLong;

public class SessionInfo {
    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    private final long id;
    private final String name;
    private final String user;
    private InetSocketAddress remoteAddress;
    private String remoteHostName;
    private String remoteHostAddress;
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
        this.remoteAddress = address;
        this.remoteHostName = hostName;
        this.remoteHostAddress = hostAddress;
        this.remotePort = port;
        this.secure = secure;
    }

    public long getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUser() {
        return user;
    }

    public synchronized InetSocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    public synchronized String getRemoteHostName() {
        return remoteHostName;
    }

    public synchronized String getRemoteHostAddress() {
        return remoteHostAddress;
    }

    public synchronized int getRemotePort() {
        return remotePort;
    }

    public synchronized boolean isSecure() {
        return secure;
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
