/*
 * Keeps one AppSessionManager for each running application session, keyed by its gyro, and gives
 * each one the shared SessionsProp that assignSessions sets. Application session start and stop
 * events create and dispose these managers, and endpoint requests are passed to the matching
 * manager. The map and the sessions field are guarded by this object's lock. Starting, disposing
 * and logging happen after the lock is released. dispose clears the sessions, so starts that come
 * later are ignored.
 */
package com.galvedor.term.server;

import com.galvedor.ILog;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.monitor.EndPointPropCnr;
import com.galvedor.term.prop.SessionsProp;

import java.util.HashMap;

public class TerminalSessionManager {
	private final HashMap<IAppSessionGyro, AppSessionManager> sessionManagers;
	private SessionsProp sessions;
	
	{
		this.sessionManagers = new HashMap();
	}
	
	/**
	 * Throws if sessions are already set. After dispose the field is null again, so a new
	 * assignment is accepted.
	 */
	public synchronized void assignSessions(SessionsProp sessionsProp) {
		if (this.sessions != null)
			throw new IllegalStateException("Sessions already assigned");
		this.sessions = sessionsProp;
	}
	
	public synchronized boolean isDisposed() {
		return this.sessions == null;
	}
	
	public void dispose() {
		SessionsProp sessionsProp;
		AppSessionManager[] managers;
		synchronized (this) {
			if (this.sessions == null)
				return;
			sessionsProp = this.sessions;
			this.sessions = null;
			// Managers are copied out under the lock so that their dispose runs without holding
			// it. The map is not cleared here, so each entry stays until its stop event removes
			// it.
			managers = this.sessionManagers.isEmpty() ? null
					: this.sessionManagers.values()
							.toArray(new AppSessionManager[this.sessionManagers.size()]);
		}
		if (managers != null) {
			ILog.WARNING(getClass(), "Disposing of " + managers.length + " sessions");
			for (AppSessionManager manager : managers) {
				manager.dispose();
			}
		}
		sessionsProp.dispose();
		ILog.INFO(getClass(), "Terminal session manager disposed of");
	}

	public void onApplicationSessionStarted(AppSessionGyro appSessionGyro) {
		String str = appSessionGyro.getAppSessionInfo().toString();
		AppSessionManager appSessionManager;
		SessionsProp sessions;
		synchronized (this) {
			// Without sessions (not yet assigned, or disposed of) the start is logged and ignored.
			if ((sessions = this.sessions) == null) {
				ILog.SEVERE(getClass(), "No sessions to handle application session started: " + str);
				return;
			}
			if (this.sessionManagers.containsKey(appSessionGyro)) {
				ILog.SEVERE(getClass(), "Application session manager already allocated: " + str);
				return;
			}
			this.sessionManagers.put(appSessionGyro,
					appSessionManager = new AppSessionManager(appSessionGyro));
		}
		ILog.INFO(getClass(), "Preparing application session manager: " + appSessionGyro.getAppSessionInfo());
		// This runs outside the lock. If the session stops in between, dispose runs first and
		// start then returns without cloning anything.
		appSessionManager.start(sessions);
	}

	public void onApplicationSessionStopped(AppSessionGyro appSessionGyro) {
		AppSessionManager appSessionManager;
		synchronized (this) {
			appSessionManager = this.sessionManagers.remove(appSessionGyro);
		}
		if (appSessionManager != null)
			appSessionManager.dispose();
		else
			ILog.WARNING(getClass(),
					"Application session manager not found: " + appSessionGyro.getAppSessionInfo());
	}
	
	public void onAppSessionEndPoint(EndPointPropCnr endPointPropCnr, AppSessionGyro appSessionGyro) {
		AppSessionManager appSessionManager;
		synchronized (this) {
			appSessionManager = this.sessionManagers.get(appSessionGyro);
		}
		if (appSessionManager != null)
			appSessionManager.addEndPointProps(endPointPropCnr);
	}
	
}
