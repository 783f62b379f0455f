/* Stand-in for the platform class com.galvedor.server.gyro.AppThreadGroup: the threads of one application session. */
package com.galvedor.server.gyro;

public class AppThreadGroup {
    private final ThreadGroup group;

    public AppThreadGroup(String name) {
        group = new ThreadGroup(name);
    }


    /** Starts a daemon thread of that name and priority in the session's thread group. */
    public Thread startThread(Runnable r, String name, int priority) {
        Thread t = new Thread(group, r, name);
        t.setDaemon(true);
        t.setPriority(Math.max(Thread.MIN_PRIORITY, Math.min(priority, group.getMaxPriority())));
        t.start();
        return t;
    }
}
