/* Stand-in for the platform class com.galvedor.Worker: a named thread that runs posted tasks one after another, in order. */
package com.galvedor;

import java.util.concurrent.LinkedBlockingQueue;

public class Worker {
    private static final Runnable STOP = () -> { };

    private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private final Thread thread;
    private volatile boolean disposed;

    public Worker(String name) {
        thread = new Thread(this::run, name);
        thread.setDaemon(true);
        thread.start();
    }

    /** Queues the task; ignored once disposed. */
    public void post(Runnable r) {
        if (!disposed) {
            queue.add(r);
        }
    }


    /** Stops the thread after the tasks already queued. */
    public void dispose() {
        if (!disposed) {
            disposed = true;
            queue.add(STOP);
        }
    }

    public boolean isDisposed() {
        return disposed;
    }

    private void run() {
        for (;;) {
            Runnable r;
            try {
                r = queue.take();
            } catch (InterruptedException e) {
                return;
            }
            if (r == STOP) {
                return;
            }
            try {
                r.run();
            } catch (Throwable t) {
                ILog.SEVERE(Worker.class, "Task failed in worker " + thread.getName(), t);
            }
        }
    }
}
