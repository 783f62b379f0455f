package com.galvedor.term.server;

import com.galvedor.GenericListener;
import com.galvedor.ILog;
import com.galvedor.Position;
import com.galvedor.SessionInfo;
import com.galvedor.Worker;
import com.galvedor.nio.SocketCommNIO;
import com.galvedor.prop.GProp;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.term.HostScreen;
import com.galvedor.term.HostSession;
import com.galvedor.term.HostSessionOwner;
import com.galvedor.term.HostSessionPeer;
import com.galvedor.term.TerminalPlugin;
import com.galvedor.term.prop.ScreenMatcher;
import com.galvedor.term.prop.ScreenProp;
import com.galvedor.term.prop.TerminalModelSettings;
import com.galvedor.term.prop.TerminalProps;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;

public class TerminalHost implements HostSessionOwner {
	private final TerminalProps props;

	private final AppSessionGyro appSession;
	
	/**
	 * Volatile because the getters and state checks read it without holding the lock.
	 */
	private volatile HostSession hostSession;
	private final SessionInfo sessionInfo = new SessionInfo(SessionInfo.getNextID(), null, null);
	
	private final GenericListener<ITerminalStateListener> listeners = new GenericListener<ITerminalStateListener>(ITerminalStateListener.class);

	private boolean screenDirty;
	private boolean sizeChanged;
	private boolean fieldsDirty;
	// List of screens currently matching the screen on the terminal.
	private final ArrayList<ScreenProp> matchingScreens = new ArrayList<ScreenProp>();
	// Built on the first screen change from the application's screen definitions.
	private ScreenMatcher screenMatcher;

	public TerminalHost(final TerminalProps props, final AppSessionGyro appSession) {
		this.props = props;
		this.appSession = appSession;
	}
	
	public void dispose() {
		// Removing this host as a listener before disconnecting keeps the disconnect's callbacks
		// from reaching it.
		if (this.hostSession != null) {
			this.hostSession.removeListener(this);
			this.hostSession.disconnect();
		}
		
		listeners.clear();
	}

	public boolean addListener(final ITerminalStateListener listener) {
		return listeners.addListener(listener);
	}

	public boolean removeListener(final ITerminalStateListener listener) {
		return listeners.removeListener(listener);
	}

	/**
	 * Returns the host session, creating it if none exists yet.
	 * 
	 * @return The host session.
	 */
	public HostSession createHostSession() throws IOException {
		boolean created = false;
		HostSession result = null;
		
		// Only the first caller creates the session, and later callers get the existing one.
		// Listeners are notified after the lock is released.
		synchronized (this) {
			result = hostSession;
	
			if (result == null) {
				String host = props.getHost();
				
				// With no host, the remote address stays unset until onConnectChange assigns it
				// from the live socket.
				if (host != null) {
					sessionInfo.assignRemoteAddress(new InetSocketAddress(host, props.getPort()), host, host, props.getPort(), props.isSecure());
				}
				
				hostSession = result = new HostSession(props.getPropName(), props, this);
				
				created = true;
			}
		}
		
		if (created) {
			notifyListeners();
		}
		
		return result;
	}

	/**
	 * @return The current host session.
	 */
	public HostSession getHostSession() {
		return this.hostSession;
	}

	/**
	 * @return The screens matching the current screens of the terminal.
	 */
	public ScreenProp[] getMatchingScreens() {
		ScreenProp[] result = null;
		
		synchronized (matchingScreens) {
			// Callers get a copy. An empty list yields the shared EMPTY_ARRAY.
			result = matchingScreens.isEmpty() ? ScreenProp.EMPTY_ARRAY : matchingScreens.toArray(new ScreenProp[matchingScreens.size()]);
		}
		
		return result;
	}

	private int processPendingChanges() {
		// Result bits are 1 when the screen was dirty and 2 when fields were dirty. Both give 3,
		// and neither gives 0.
		int result = screenDirty ? 1 : 0;
		HostScreen screen = hostSession.getScreen();

		if (fieldsDirty) {
			hostSession.refreshHostFields();
			result |= 2;
		}
	
		// A size change also sets screenDirty, so it is handled by the screen branch below.
		if (sizeChanged) {
			sizeChanged = false;
		}
	
		if (fieldsDirty || screenDirty) {
			screen.analyzePopupWindows();
	
			int count = screen.getPopupWindowCount();
			// The current popup is chosen only when the cursor lies inside exactly one of several
			// popups. No match or several matches keep the current selection.
			if (count > 1) {
				Position p = hostSession.getCursor();
				
				int i = -1;
				int matches = 0;
				for (int k = 0; k < count; ++k) {
					if (screen.getPopupWindow(k).isInside(p)) {
						i = k;
						++matches;
					}
				}
				if (matches == 1) {
					screen.setCurrentPopupWindow(i);
				}
			}
			
			// The flags are cleared only here, after the fields were refreshed and the popups
			// analyzed.
			screenDirty = false;
			fieldsDirty = false;

			onScreenChanged(null, false);
		}
		
		return result;
	}
	
	/**
	 * Handle changes to the current host screen.
	 */
	public void onScreenChanged(final ScreenProp removedPFKeyCell, final boolean forPrint) {
		HostSession session = hostSession;
		if ((session == null) || ! session.isConnected()) {
			return;
		}
		HostScreen screen = session.getScreen();
		ArrayList<ScreenProp> found = new ArrayList<ScreenProp>();
		getScreenMatcher().getMatchingScreen(screen, found);
		synchronized (matchingScreens) {
			matchingScreens.clear();
			matchingScreens.addAll(found);
		}
		for (ScreenProp screenProp : found) {
			// Each definition reads from its own popup window, or from the whole screen (-1).
			screen.setCurrentPopupWindow(screenProp.getMatchingPopup(screen));
			screenProp.populateVirtualSpace(screen, false);
		}
	}

	/**
	 * The matcher over the ScreenProp modules of the application session and the terminal's
	 * "modelSettings" (defaults when absent), made once.
	 */
	private synchronized ScreenMatcher getScreenMatcher() {
		if (screenMatcher == null) {
			ArrayList<ScreenProp> screens = new ArrayList<ScreenProp>();
			for (GProp<?> module : appSession.getModules(TerminalPlugin.PLUGIN_ID)) {
				if (module instanceof ScreenProp) {
					screens.add((ScreenProp) module);
				}
			}
			TerminalModelSettings settings = props.getProp("modelSettings", TerminalModelSettings.class);
			screenMatcher = new ScreenMatcher(screens.toArray(new ScreenProp[screens.size()]),
					settings != null ? settings : new TerminalModelSettings());
			screenMatcher.prepareForServer();
		}
		return screenMatcher;
	}

	@Override
	public int onHostDataStreamProcessing(final HostSessionPeer peer, final boolean processing) {
		return processing ? 0 : processPendingChanges();
	}

	@Override
	public void onHostDataStreamProcessing(final HostSessionPeer peer, final boolean processing, final int pending) {
	}

	@Override
	public void onHostPrintPage(final HostSessionPeer peer) {
	}

	@Override
	public boolean printSession(final HostSessionPeer peer) {
		return false;
	}

	@Override
	public Worker getWorker() throws IOException {
		return appSession.getAppWorker();
	}

	@Override
	public SessionInfo getSessionInfo() {
		return sessionInfo;
	}

	@Override
	public void onScreenChange(final HostSessionPeer peer, final int start, final int end) {
		// Callbacks from a peer whose session is not the current one are ignored.
		if (peer.getHostSession() == hostSession) {
			screenDirty = true;

			// While a data stream is being processed, changes only accumulate. They are applied
			// once, when onHostDataStreamProcessing is called with processing false.
			if (! hostSession.isProcessingDataStream()) {
				processPendingChanges();
			}
		}
	}

	@Override
	public void onFieldChange(final HostSessionPeer peer) {
		if (peer.getHostSession() == hostSession) {
			fieldsDirty = true;

			if (! hostSession.isProcessingDataStream()) {
				processPendingChanges();
			}
		}
	}

	@Override
	public void onScreenSizeChange(final HostSessionPeer peer, final int width, final int height) {
		if (peer.getHostSession() == hostSession) {
			sizeChanged = true;
			screenDirty = true;

			if (! hostSession.isProcessingDataStream()) {
				processPendingChanges();
			}
		}
	}

	@Override
	public void soundAlarm(final HostSessionPeer peer) {
	}

	@Override
	public void onCursorPositionChange(final HostSessionPeer peer, final int x, final int y) {
	}

	@Override
	public void onConnectChange(final HostSessionPeer peer, final boolean connected) {
		if (peer.getHostSession() == hostSession) {
			if (connected) {
				// Reset pending change flags on connect.
				fieldsDirty = false;
				screenDirty = false;
				
				// Once connected, the address from the configured host is replaced by the one from
				// the actual socket.
				SocketCommNIO comm = hostSession.getPeer().getComm();
				if (comm != null) {
					comm.doResolveHostNames = true;
					String remoteHost = comm.getRemoteHost();
					
					sessionInfo.assignRemoteAddress(comm.getSocketAddress(), remoteHost, remoteHost, comm.port, comm.isSecure());
				}
			}

			notifyListeners();
		}
	}

	private void notifyListeners() {
		listeners.forEach(ITerminalStateListener::onConnectionStateChanged);
	}

	@Override
	public void onStateChange(final HostSessionPeer peer) {
		if (peer.getHostSession() == hostSession) {
			notifyListeners();
		}
	}

	@Override
	public void onSessionFailure(final HostSessionPeer peer, final Throwable e) {
		// An EOFException is treated as a normal close and not logged, but listeners are notified
		// for every failure.
		if (! (e instanceof EOFException)) {
			ILog.WARNING(getClass(), "Terminal Session '" + props.getPropName() + "': Host Communication Error: " + e.getLocalizedMessage());
		}

		notifyListeners();
	}
	
	/**
	 * Indicate whether a new connection can be established.
	 * 
	 * @return True, if a new connection can be established, false if there
	 *         is already an established connection (connected or connecting).
	 */
	public boolean isConnectEnabled() {
		// Always the exact complement of isDisconnectEnabled.
		if ((hostSession != null)
				&& (hostSession.isConnected() || hostSession.isConnecting() ||hostSession.isReconnecting())) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Indicate whether the terminal can be suspended.
	 * 
	 * @return True, if the underlying host session is connected and can be suspended.
	 */
	public boolean isSuspendEnabled() {
		// Suspend needs a connected session that is not yet suspended, while resume needs only a
		// suspended one.
		if ((hostSession != null)
				&& hostSession.isConnected()
				&& ! hostSession.isSuspended()) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Indicate whether the terminal is resumable.
	 * 
	 * @return True, if the underlying host session is suspended.
	 */
	public boolean isResumeEnabled() {
		if ((hostSession != null)
				&& hostSession.isSuspended()) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Indicate whether the terminal can be disconnected.
	 * 
	 * @return True, if the underlying host session is connected, connecting or reconnecting.
	 */
	public boolean isDisconnectEnabled() {
		if ((hostSession != null)
				&& (hostSession.isConnected() || hostSession.isConnecting() ||hostSession.isReconnecting())) {
			return true;
		}
		
		return false;
	}
}
