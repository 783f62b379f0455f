/* Stand-in for the platform class com.galvedor.nio.SocketCommNIO: a TCP connection, TLS when secure, read by a thread of its own. */
package com.galvedor.nio;

import com.galvedor.comm.State;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SocketCommNIO {
    /** Receives what the connection reads. */
    public interface Handler {
        /** Called on the reader thread for each read; buf is reused after the call. */
        void onData(byte[] buf, int len);

        /** Called once when the connection ends; an EOFException for a normal end of stream. */
        void onClosed(IOException cause);
    }

    public int port;
    public String host;
    public boolean doResolveHostNames;

    private final boolean secure;
    private volatile State state = State.CLOSED;
    private volatile Socket socket;
    private volatile boolean closed;
    private final Object sendLock = new Object();

    public SocketCommNIO(String host, int port, boolean secure) {
        this.host = host;
        this.port = port;
        this.secure = secure;
    }

    /**
     * Opens the connection (the TLS handshake included) before returning, then starts a daemon
     * thread that reads it.
     */
    public void connect(Handler h) throws IOException {
        Socket s;
        synchronized (this) {
            if (socket != null) {
                throw new IOException("Already connected");
            }
            closed = false;
            state = State.CONNECTING;
        }
        try {
            s = new Socket();
            s.connect(new InetSocketAddress(host, port));
            s.setTcpNoDelay(true);
            if (secure) {
                state = State.SECURING;
                SSLSocketFactory f = (SSLSocketFactory) SSLSocketFactory.getDefault();
                SSLSocket ssl = (SSLSocket) f.createSocket(s, host, port, true);
                ssl.startHandshake();
                s = ssl;
            }
        } catch (IOException e) {
            state = State.CLOSED;
            throw e;
        }
        synchronized (this) {
            socket = s;
            if (closed) {
                state = State.CLOSED;
                s.close();
                throw new IOException("Closed while connecting");
            }
            state = State.CONNECTED;
        }
        final Socket rs = s;
        Thread t = new Thread(() -> read(rs, h), "SocketCommNIO " + host + ":" + port);
        t.setDaemon(true);
        t.start();
    }

    private void read(Socket s, Handler h) {
        IOException cause;
        byte[] buf = new byte[8192];
        try {
            InputStream in = s.getInputStream();
            for (;;) {
                int n = in.read(buf);
                if (n < 0) {
                    cause = new EOFException("Connection closed by the remote host");
                    break;
                }
                if (n > 0) {
                    h.onData(buf, n);
                }
            }
        } catch (IOException e) {
            cause = e;
        }
        boolean notify;
        synchronized (this) {
            notify = !closed;
            closed = true;
            state = State.CLOSED;
            if (socket == s) {
                socket = null;
            }
        }
        try {
            s.close();
        } catch (IOException e) {
            // already gone
        }
        if (notify) {
            h.onClosed(cause);
        }
    }

    public void send(byte[] data, int off, int len) throws IOException {
        Socket s = socket;
        if (s == null || state != State.CONNECTED) {
            throw new IOException("Not connected");
        }
        synchronized (sendLock) {
            OutputStream out = s.getOutputStream();
            out.write(data, off, len);
            out.flush();
        }
    }

    /** Closes the connection; the handler's onClosed is then not called. */
    public void close() {
        Socket s;
        synchronized (this) {
            closed = true;
            state = State.CLOSED;
            s = socket;
            socket = null;
        }
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                // already gone
            }
        }
    }

    public State getState() {
        return state;
    }

    public boolean isSecure() {
        return secure;
    }

    /** The peer's host name (resolved when doResolveHostNames is set), else the host connected to. */
    public String getRemoteHost() {
        Socket s = socket;
        if (doResolveHostNames && s != null && s.getInetAddress() != null) {
            return s.getInetAddress().getHostName();
        }
        return host;
    }

    /** The peer's address; unresolved from host and port while not connected. */
    public InetSocketAddress getSocketAddress() {
        Socket s = socket;
        if (s != null && s.getRemoteSocketAddress() instanceof InetSocketAddress) {
            return (InetSocketAddress) s.getRemoteSocketAddress();
        }
        return InetSocketAddress.createUnresolved(host, port);
    }
}
