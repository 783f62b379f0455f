// Stand-in host server for the tests and the example start; it is not part of the plug-in.
// Listens on 127.0.0.1 and runs one session per connection in a daemon thread; Host3270 and
// Host5250 give the session.
package com.galvedor.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class StandInHost {
    private final int port;
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private volatile ServerSocket server;
    private Thread acceptor;

    protected StandInHost(int port) {
        this.port = port;
    }

    /** Runs one connection's dialogue until it ends. */
    protected abstract void session(InputStream in, OutputStream out) throws IOException;

    /** Starts the host and serves until the process ends. */
    protected void listen() throws Exception {
        System.out.println(getClass().getSimpleName() + " listening on " + start());
        System.out.flush();
        acceptor.join();
    }

    /** Binds to 127.0.0.1 (port 0 picks a free port), accepts in a daemon thread, returns the bound port. */
    public synchronized int start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), port));
        acceptor = new Thread(this::acceptLoop, getClass().getSimpleName() + "-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return server.getLocalPort();
    }

    public synchronized void stop() {
        try {
            server.close();
            for (Socket socket : sockets) {
                socket.close();
            }
        } catch (IOException e) {
            // closing anyway
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                sockets.add(socket);
                Thread t = new Thread(() -> serve(socket), getClass().getSimpleName() + "-" + socket.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed by stop(); otherwise try again
            }
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            session(socket.getInputStream(), socket.getOutputStream());
        } catch (IOException e) {
            // the client went away
        } finally {
            sockets.remove(socket);
        }
    }
}
