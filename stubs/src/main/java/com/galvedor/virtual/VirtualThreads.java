/* Stand-in for the platform class com.galvedor.virtual.VirtualThreads: starts background threads. */
package com.galvedor.virtual;

public class VirtualThreads {
    private static final VirtualThreads INSTANCE = new VirtualThreads();

    public static VirtualThreads getVirtualThreads() {
        return INSTANCE;
    }

    /** Starts a daemon thread of that name. */
    public Thread startThread(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
        return t;
    }
}
