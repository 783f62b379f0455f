/* Stand-in for the platform class com.galvedor.server.gyro.AppSessionGyro: one application session, with its worker, its threads and the modules the host loaded. */
package com.galvedor.server.gyro;

import com.galvedor.SessionInfo;
import com.galvedor.Worker;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropMgr;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppSessionGyro implements IAppSessionGyro {
    private final SessionInfo sessionInfo;
    private final Worker worker;
    private final AppThreadGroup threadGroup;
    private final ConcurrentHashMap<String, CopyOnWriteArrayList<GProp<?>>> modules = new ConcurrentHashMap<>();

    public AppSessionGyro(String name) {
        sessionInfo = new SessionInfo(SessionInfo.getNextID(), name, null);
        worker = new Worker("AppWorker " + name);
        threadGroup = new AppThreadGroup("AppSession " + name);
    }

    @Override
    public SessionInfo getAppSessionInfo() {
        return sessionInfo;
    }

    /** The one worker of this session. */
    @Override
    public Worker getAppWorker() {
        return worker;
    }

    public AppThreadGroup getAppThreadGroup() {
        return threadGroup;
    }

    /** Records a module (a loaded prop tree) of the plug-in; references by name resolve into it. */
    public void addModule(String pluginID, GProp<?> module) {
        modules.computeIfAbsent(pluginID, k -> new CopyOnWriteArrayList<>()).add(module);
        if (module instanceof PropCnr) {
            PropMgr.register((PropCnr) module);
        }
    }

    /** The modules loaded for the plug-in, in the order added; empty when none. */
    public List<GProp<?>> getModules(String pluginID) {
        CopyOnWriteArrayList<GProp<?>> list = modules.get(pluginID);
        return list != null ? List.copyOf(list) : List.of();
    }

    /** Stops the worker after its queued tasks. */
    public void dispose() {
        worker.dispose();
    }

    @Override
    public String toString() {
        return sessionInfo.toString();
    }
}
