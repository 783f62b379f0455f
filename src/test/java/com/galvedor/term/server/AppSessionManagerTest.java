package com.galvedor.term.server;

import static org.junit.jupiter.api.Assertions.*;

import com.galvedor.prop.Atom;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.monitor.EndPointPropCnr;
import com.galvedor.term.prop.SessionsProp;

import org.junit.jupiter.api.Test;

class AppSessionManagerTest {

	@Test
	void aSessionOutsideItsManagersLifeStartsNothing() {
		AppSessionGyro gyro = new AppSessionGyro("app");
		new TerminalSessionManager().onApplicationSessionStarted(gyro); // no sessions assigned yet

		AppSessionManager manager = new AppSessionManager(gyro);
		manager.dispose(); // the session stopped before its start ran
		manager.start(new SessionsProp(Atom.get("sessions")));
		EndPointPropCnr endPoint = new EndPointPropCnr(Atom.get("endPoint"));
		manager.addEndPointProps(endPoint);
		assertEquals(0, endPoint.getPropCount());
	}
}
