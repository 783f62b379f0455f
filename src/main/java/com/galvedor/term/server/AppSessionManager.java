/*
 * Runs the terminal sessions of one application session. start clones the given session props and,
 * for each one marked pre-started, creates and connects its host session on a thread of the
 * application's thread group. dispose marks the manager disposed and releases the clone, and
 * because both methods are synchronized, a start that comes after dispose does nothing.
 * addEndPointProps lists the hosts created so far for monitoring.
 */
package com.galvedor.term.server;

import com.galvedor.ILog;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.monitor.EndPointPropCnr;
import com.galvedor.term.HostSession;
import com.galvedor.term.prop.SessionsProp;
import com.galvedor.term.prop.TerminalProps;

import java.io.IOException;

public class AppSessionManager {
	private final AppSessionGyro appSessionGyro;
	private SessionsProp sessionsProp;
	private boolean disposed;

	AppSessionManager(AppSessionGyro gyro) {
		this.appSessionGyro = gyro;
	}

	public AppSessionGyro getAppSessionGyro() {
		return this.appSessionGyro;
	}
	
	public boolean isDisposed() {
		return this.sessionsProp.isDisposed();
	}
	
	synchronized void start(SessionsProp terminalSessionsProps)  {
		// Works on its own clone, which dispose releases. The props passed in stay with the
		// caller. A session that stopped before it started is not started.
		if (this.disposed)
			return;
		this.sessionsProp = terminalSessionsProps.clone();
		for (TerminalProps sessionProp : this.sessionsProp.getSessions()) {
			if (sessionProp.isPreStarted())
				this.appSessionGyro.getAppThreadGroup().startThread(() -> prepareTerminal(sessionProp), "TermPrepare", 3);
		}
	}
	synchronized void dispose()  {
		this.disposed = true;
		if (this.sessionsProp != null)
			this.sessionsProp.dispose();
	}
	
	void addEndPointProps(EndPointPropCnr endPointPropCnr) {
		// The field is read once into a local, so the null check, the disposed check and the
		// listing all use the same object while start or dispose may run on other threads.
		SessionsProp sessions = this.sessionsProp;
		if ((sessions != null) && (!sessions.isDisposed()))
			endPointPropCnr.addProp2(new ActiveTerminalSessions(sessions));
	}

	private void prepareTerminal(TerminalProps terminalProps) {
		if (terminalProps.isDisposed())
			return;
		TerminalHost terminalHost = terminalProps.createTerminalHost(this.appSessionGyro);
		try {
			HostSession hostSession = terminalHost.createHostSession();
			hostSession.connect();
		} catch (IOException e) {
			// A failure seen after the props were disposed, for example because the application
			// session stopped meanwhile, is not logged.
			if (!terminalProps.isDisposed())
				ILog.SEVERE(getClass(), "Failed preparing terminal session at application session start",
						new Object[] { "Application session = " + this.appSessionGyro.getAppSessionInfo(),
								e });
		}
	}
}
