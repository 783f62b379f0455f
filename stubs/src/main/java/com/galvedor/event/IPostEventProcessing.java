/* Stand-in for the platform interface com.galvedor.event.IPostEventProcessing: work to run after an event was handled. */
package com.galvedor.event;

public interface IPostEventProcessing {
    void postProcess(Runnable r);
}
