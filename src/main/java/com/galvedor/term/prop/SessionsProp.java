/*
 * Holds the terminal session properties and drives one TerminalSessionManager through the server
 * application lifecycle. Loading creates the manager under this object's lock and hands it a clone
 * of this container. Unloading takes the manager and clears the field under the same lock, then
 * disposes it outside the lock. Session start, stop and end-point events read the volatile field
 * without locking and forward to the manager when one exists. Before load or after unload, start
 * and stop events are logged and end-point events are dropped.
 */
package com.galvedor.term.prop;

import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.server.app.AppFactory;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.server.monitor.EndPointPropCnr;
import com.galvedor.server.prop.IServerApplicationSetup;
import com.galvedor.server.prop.IServerApplicationSetupPropCnr;
import com.galvedor.server.prop.ServerApplicationSetupException;
import com.galvedor.term.TerminalPlugin;
import com.galvedor.term.server.TerminalSessionManager;

import java.util.ArrayList;
import java.util.List;

public class SessionsProp extends PropCnr implements IServerApplicationSetup,
											         IServerApplicationSetupPropCnr
{
	/**
	 * Writes happen only inside synchronized blocks, while volatile lets the event forwarders read
	 * the field without taking the lock.
	 */
	private volatile TerminalSessionManager sessionManager;

	/**
	 * Constructs a SessionsProp.
	 */
	public SessionsProp()
	{
		// Nothing to do.
	}

	/**
	 * Constructs a SessionsProp with the given Atom.
	 *
	 * @param name
	 *            Atom to use as prop name.
	 */
	public SessionsProp(final Atom name)
	{
		super(name);
	}

	@Override
	public SessionsProp clone()
	{
		try {
			return (SessionsProp) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError("Shouldn't be", e);
		}
	}

	/**
	 * Returns the terminal session properties.
	 */
	public TerminalProps[] getSessions()
	{
		return getProps(TerminalProps.class);
	}

	/*
	 * IServerApplicationSetup
	 */
	public String getID()
	{
		return TerminalPlugin.PLUGIN_ID;
	}

	public String getDescription()
	{
		return getString(Atom.DESCR, "Terminal sessions");
	}

	/*
	 * IServerApplicationSetupPropCnr
	 */
	public List<IServerApplicationSetupPropCnr> getSetupPropertyContainers(
			PropCnr accountCnr)
	{
		ArrayList<IServerApplicationSetupPropCnr> setupPropCnrs =
				new ArrayList<IServerApplicationSetupPropCnr>();
		// The list holds only this container, whatever accountCnr is passed.
		setupPropCnrs.add(this);
		return setupPropCnrs;
	}

	public String getDefaultName(PropCnr accountCnr)
	{
		return "default";
	}

	public void onApplicationLoad(AppFactory appFactory)
			throws ServerApplicationSetupException
	{
		TerminalSessionManager mgr;
		synchronized (this) {
			// A repeated load while a manager exists logs and returns, so the first manager stays
			// in place.
			if (sessionManager != null) {
				ILog.SEVERE(getClass(),
						"Application load" + "Allocating " +
								"terminal session manager");
				return;
			} else {
				// Only the assignment runs inside the lock; assignSessions runs after the lock is
				// released.
				sessionManager = mgr = new TerminalSessionManager();
			}
		}
		// assign a detached copy
		mgr.assignSessions(clone());
		ILog.INFO(getClass(), "Terminal session manager allocated");
	}

	public void onApplicationUnload(AppFactory appFactory)
	{
		TerminalSessionManager mgr;
		synchronized (this) {
			// Reading and clearing together under the lock means only one unload gets a non-null
			// manager to dispose; a later unload only logs a warning.
			mgr = sessionManager;
			sessionManager = null;
		}
		if (mgr != null) {
			mgr.dispose();
		} else {
			ILog.WARNING(
					getClass(),
					"Clean-up of terminal" + " session manager ignored as it"
							+ " has not been allocated");
		}
	}

	public void onApplicationSessionStarted(AppSessionGyro appSession)
	{
		// The field is read once into a local, so a concurrent unload that nulls it cannot cause a
		// failure between the check and the call.
		TerminalSessionManager mgr = sessionManager;
		if (mgr != null) {
			mgr.onApplicationSessionStarted(appSession);
		} else {
			ILog.SEVERE(getClass(),
					"Terminal manager not allocated to"
							+ " handle application session started: "
							+ appSession.getAppSessionInfo());
		}
	}

	public void onApplicationSessionStopped(AppSessionGyro appSession)
	{
		TerminalSessionManager mgr = sessionManager;
		if (mgr != null) {
			mgr.onApplicationSessionStopped(appSession);
		} else {
			ILog.SEVERE(getClass(),
					"Terminal manager not allocated to"
							+ " handle application session stopped: "
							+ appSession.getAppSessionInfo());
		}
	}

	public void onAppSessionEndPoint(EndPointPropCnr endPoint,
			AppSessionGyro appSession)
	{
		TerminalSessionManager mgr = sessionManager;
		// Unlike start and stop events, an end-point event with no manager is ignored without
		// logging.
		if (mgr != null) {
			mgr.onAppSessionEndPoint(endPoint, appSession);
		}
	}
}
