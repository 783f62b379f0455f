/* Stand-in for the platform interface com.galvedor.server.prop.IServerApplicationSetup: a plug-in's part in the life of an application and its sessions. */
package com.galvedor.server.prop;

import com.galvedor.server.app.AppFactory;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.monitor.EndPointPropCnr;

public interface IServerApplicationSetup {
    String getID();

    String getDescription();

    void onApplicationLoad(AppFactory appFactory) throws ServerApplicationSetupException;

    void onApplicationUnload(AppFactory appFactory);

    void onApplicationSessionStarted(AppSessionGyro appSession);

    void onApplicationSessionStopped(AppSessionGyro appSession);

    void onAppSessionEndPoint(EndPointPropCnr endPoint, AppSessionGyro appSession);
}
