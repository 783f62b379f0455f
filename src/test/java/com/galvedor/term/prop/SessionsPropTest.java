/*
 * Tests the life cycle of the per-application session manager in SessionsProp. A single
 * non-pre-started EE terminal is loaded, started, stopped and unloaded in several orders. After
 * each step the test asks for a fresh monitor end point to see whether a manager still answers for
 * the application session.
 */
package com.galvedor.term.prop;

import static org.junit.jupiter.api.Assertions.*;

import com.galvedor.prop.Atom;
import com.galvedor.server.app.AppFactory;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.monitor.EndPointPropCnr;
import com.galvedor.term.server.ActiveTerminalSessions;

import org.junit.jupiter.api.Test;

class SessionsPropTest {

	private static SessionsProp sessions() {
		// The terminal is EE but not pre-started, so starting a session creates no host.
		SessionsProp sessions = new SessionsProp(Atom.get("sessions"));
		TerminalProps terminal = new TerminalProps(Atom.get("T1"));
		terminal.setTerminalType(TerminalProps.Type.EE);
		sessions.addProp2(terminal);
		return sessions;
	}

	/** The container the end point gets for the application session, or null. */
	private static ActiveTerminalSessions endPoint(SessionsProp sessions, AppSessionGyro gyro) {
		EndPointPropCnr endPoint = new EndPointPropCnr(Atom.get("endPoint"));
		// The end point is new on each call, so the result shows only what the manager adds now.
		sessions.onAppSessionEndPoint(endPoint, gyro);
		ActiveTerminalSessions[] found = endPoint.getProps(ActiveTerminalSessions.class);
		// Null when no ActiveTerminalSessions was added; more than one also counts as none here.
		return found.length == 1 ? found[0] : null;
	}

	@Test
	void applicationSetupFromLoadToUnload() throws Exception {
		SessionsProp sessions = sessions();
		AppSessionGyro gyro = new AppSessionGyro("app");
		sessions.onApplicationLoad(new AppFactory());
		sessions.onApplicationSessionStarted(gyro);

		ActiveTerminalSessions active = endPoint(sessions, gyro);
		assertNotNull(active);
		assertEquals(0, active.getPropCount(), "a terminal that is not pre-started has no host yet");
		// The props keep no created host either.
		assertNull(sessions.getSessions()[0].getCreatedTerminalHost());

		sessions.onApplicationSessionStopped(gyro);
		// Once stopped, the session is unknown to the manager, so nothing is added.
		assertNull(endPoint(sessions, gyro), "a stopped session has no manager");
		sessions.onApplicationUnload(new AppFactory());
		sessions.onApplicationSessionStarted(gyro);
		// After unload, even a newly started session gets no container.
		assertNull(endPoint(sessions, gyro), "after unload no manager handles sessions");
	}

	@Test
	void secondLoadKeepsTheFirstSessionManager() throws Exception {
		SessionsProp sessions = sessions();
		AppSessionGyro gyro = new AppSessionGyro("app");
		sessions.onApplicationLoad(new AppFactory());
		sessions.onApplicationSessionStarted(gyro);
		// The second load comes after the session started; the manager created by the first load
		// must still be the one in use.
		sessions.onApplicationLoad(new AppFactory());
		assertNotNull(endPoint(sessions, gyro), "the first manager still knows the session");
	}

	@Test
	void unloadWithoutLoadIsIgnored() throws Exception {
		SessionsProp sessions = sessions();
		AppSessionGyro gyro = new AppSessionGyro("app");
		// An unload with nothing loaded must not break the load that follows.
		sessions.onApplicationUnload(new AppFactory());
		sessions.onApplicationLoad(new AppFactory());
		sessions.onApplicationSessionStarted(gyro);
		assertNotNull(endPoint(sessions, gyro));
	}
}
