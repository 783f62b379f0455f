/* Stand-in for the platform interface com.galvedor.gyro.IAppSessionGyro: an application session as plug-ins see it. */
package com.galvedor.gyro;

import com.galvedor.SessionInfo;
import com.galvedor.Worker;

public interface IAppSessionGyro {
    SessionInfo getAppSessionInfo();

    Worker getAppWorker();
}
