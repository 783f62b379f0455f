/*
 * Links one terminal host to a client UI and holds clones of selected terminal properties. The
 * constructor copies those properties and registers for host state changes. Self events whose
 * target is a HostSessionProps open or close a RemoteHostSession bound to the host's session.
 * Remote events from the client drive connect, disconnect, suspend, resume and screen capture.
 * After each state change a bitmask is written to Atom.VALUE, and errors and captures go back to
 * the client as remote events.
 */
package com.galvedor.term.server;

import com.galvedor.event.GEvent;
import com.galvedor.event.RemoteEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ByteArrayProp;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.term.HostSession;
import com.galvedor.term.ee.EEMaster;
import com.galvedor.term.prop.HostSessionProps;
import com.galvedor.term.prop.TerminalProps;
import com.galvedor.term.remote.RemoteHostSession;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ActiveTerminalSession extends PropCnr implements ITerminalStateListener {
	/**
	 * Names of the properties copied from the TerminalProps at construction; a name the source
	 * lacks is skipped.
	 */
	protected static final String[] NAMES = new String[] {
		Atom.DESCR.getAtomName(),
		"terminalType",
		"associatePrinter",
		"preStart",
		Atom.FILENAME.getAtomName(),
		"captureFileName",
		"terminalTypes",
		"hostCodepage",
		"TN3270E",
		"3270NumericFieldOverride",
		"5250KbdType",
		"luName",
		"autoReconnect",
		"autoReconnectInterval",
		"autoReconnectAttempts",
		"keepAliveTimeout",
		"keepAliveNOP",
		Atom.SSL.getAtomName(),
		Atom.HOST.getAtomName(),
		Atom.PORT.getAtomName(),
		Atom.BIND.getAtomName(),
		Atom.PROXYHOST.getAtomName(),
		Atom.PROXYPORT.getAtomName(),
		Atom.USER.getAtomName(),
		"smartInsert",
		"boxDrawing",
		"insertModePC",
		"typeAhead",
	};

	protected static final int REMOTE_EVENT_CONNECT = 1;
	protected static final int REMOTE_EVENT_DISCONNECT = 2;
	protected static final int REMOTE_EVENT_SUSPEND = 3;
	protected static final int REMOTE_EVENT_RESUME = 4;
	protected static final int REMOTE_EVENT_CAPTURE = 5;

	/**
	 * Used only for outgoing error events, while the codes above are matched against incoming
	 * local IDs; capture also reuses 5 for its outgoing reply.
	 */
	protected static final int REMOTE_EVENT_ERROR = 1;

	private final TerminalHost terminalHost;
	protected HostSessionProps hostSessionProps;
	private RemoteHostSession remoteSession;

	public ActiveTerminalSession() {
		// With no host, onEventSelf opens and closes nothing and onPropDispose disposes nothing.
		terminalHost = null;
	}
	
	ActiveTerminalSession(final TerminalProps props, final TerminalHost terminalHost) {
		super(props.getPropAtom());
		
		this.terminalHost = terminalHost;
		// Registering makes the host call onConnectionStateChanged whenever its session is created
		// or changes state.
		terminalHost.addListener(this);

		for (String name : NAMES) {
			GProp p = props.getProp(name);
			if (p != null) {
				try {
					// Cloning gives this container its own copy of each property; one whose clone
					// fails is left out.
					addProp2(p.clone());
				} catch (CloneNotSupportedException e) {
				}
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.galvedor.prop.PropCnr#onPropDispose()
	 */
	@Override
	protected void onPropDispose() {
		hostSessionProps = null;
		
		if (remoteSession != null) {
			// The remote session is detached before the host is disposed, because disposing
			// disconnects the host session and clears its listeners.
			remoteSession.detachHostSession();
			remoteSession = null;
		}
		
		if (terminalHost != null) {
			terminalHost.dispose();
		}

		super.onPropDispose();
	}

	/* (non-Javadoc)
	 * @see com.galvedor.prop.PropCnr#onEventSelf(com.galvedor.event.GEvent)
	 */
	@Override
	public void onEventSelf(final GEvent e) {
		super.onEventSelf(e);
		
		if (terminalHost != null) {
			// Only a HostSessionProps target counts: ID 2 opens a host session for it and ID 3
			// closes it.
			if (e.getEventID() == 2) {
				GProp target = e.getEventTarget();
				if (target instanceof HostSessionProps) {
					openHostSession((HostSessionProps)target);
				}
			} else if (e.getEventID() == 3) {
				GProp target = e.getEventTarget();
				if (target instanceof HostSessionProps) {
					closeHostSession((HostSessionProps)target);
				}
			}
		}
	}
	
	/**
	 * Handle remote events from client UI.
	 * 
	 * @param event The received remote event.
	 */
	public void onRemoteEvent(final RemoteEvent event) {
		switch (event.getLocalID()) {
			case REMOTE_EVENT_CONNECT:
				if (remoteSession != null) {
					remoteSession.getHostSession().connect();
					// State is published right after each command, not only on host callbacks.
					onConnectionStateChanged();
				}
				break;
	
			case REMOTE_EVENT_DISCONNECT:
				if (remoteSession != null) {
					remoteSession.getHostSession().disconnect();
					onConnectionStateChanged();
				}
				break;
	
			case REMOTE_EVENT_SUSPEND:
				if (remoteSession != null) {
					remoteSession.getHostSession().performSuspend();
					onConnectionStateChanged();
				}
				break;
	
			case REMOTE_EVENT_RESUME:
				if (remoteSession != null) {
					remoteSession.getHostSession().performResume();
					onConnectionStateChanged();
				}
				break;
	
			case REMOTE_EVENT_CAPTURE:
				captureScreen();
				break;
		}
	}

	private void openHostSession(final HostSessionProps hostSessionProps) {
		// Precondition: at most one host session is open through this object at a time.
		assert this.hostSessionProps == null : "Previous host session properties are defined";
		
		try {
			// Returns the host's existing session if there is one, so repeated opens share a
			// single host session.
			HostSession session = terminalHost.createHostSession();
			
			remoteSession = new RemoteHostSession(terminalHost.getWorker(), hostSessionProps, false, false);
			remoteSession.attachHostSession(session, () -> onConnectionStateChanged());

			this.hostSessionProps = hostSessionProps;
			onConnectionStateChanged();
		} catch (IOException e) {
			// On failure hostSessionProps stays null and the client receives an error event.
			reportError("Failed establising host session: " + e.getLocalizedMessage());
		}
	}

	private void reportError(final String error) {
		PropCnr cnr = new PropCnr();
		cnr.setString("error", error);
		
		triggerRemoteEvent(REMOTE_EVENT_ERROR, cnr);
	}

	private void closeHostSession(final HostSessionProps hostSessionProps) {
		// Compared by reference, so a close for any other props object is ignored.
		if (this.hostSessionProps == hostSessionProps) {
			remoteSession.detachHostSession();
			remoteSession = null;
			
			this.hostSessionProps = null;
		}
	}

	@Override
	public void onConnectionStateChanged() {
		// Bits: 1 connected, 2 connect, 4 disconnect, 8 suspend, 16 resume. With no session the
		// value is 2. A connected, unsuspended session gives 1|4|8 = 13.
		int value = 0;
		HostSession session = terminalHost.getHostSession();
		if (session != null) {
			if (session.isConnected()) {
				value |= 0x01;
			}
		}

		if (terminalHost.isConnectEnabled()) {
			value |= 0x02;
		}
		if (terminalHost.isDisconnectEnabled()) {
			value |= 0x04;
		}
		if (terminalHost.isSuspendEnabled()) {
			value |= 0x08;
		}
		if (terminalHost.isResumeEnabled()) {
			value |= 0x10;
		}
		
		setInt(Atom.VALUE, value);
	}
	
	private void captureScreen() {
		String error = null;
		HostSession session = terminalHost.getHostSession();
		if (session == null) {
			error = "No host session available for capture.";
		} else if (! session.isConnected()) {
			error = "Cannot capture screen, host session is not connected.";
		} else {
			try {
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				
				// Writes the current screen of the connected session into the in-memory stream.
				EEMaster.catchScreenAsEE(session, os, "REMOTE");
				
				byte[] eeBytes = os.toByteArray();
					
				PropCnr cnr = new PropCnr();

				cnr.addProp2(new ByteArrayProp(Atom.VALUE, eeBytes));
				
				// The reply carries the captured bytes under Atom.VALUE.
				triggerRemoteEvent(REMOTE_EVENT_CAPTURE, cnr);
			} catch (IOException e) {
				error = "Capture failed: " + e.getLocalizedMessage();
			}
		}
		
		// Each failure path sets error, so at most one error event is sent per capture.
		if (error != null) {
			reportError(error);
		}
	}
}
