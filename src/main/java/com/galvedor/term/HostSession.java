package com.galvedor.term;

import com.galvedor.ILog;
import com.galvedor.Position;
import com.galvedor.SessionInfo;
import com.galvedor.Size;
import com.galvedor.SystemConfig;
import com.galvedor.Worker;
import com.galvedor.comm.State;
import com.galvedor.nio.SocketCommNIO;
import com.galvedor.term.ee.HostSessionEE;
import com.galvedor.term.prop.TerminalProps;
import com.galvedor.term.remote.RemoteHostSessionListener;
import com.galvedor.term.remote.ScreenCompression;
import com.galvedor.term.tn3270e.HostSession3270;
import com.galvedor.term.tn5250e.HostSession5250;
import com.galvedor.virtual.VirtualThreads;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * This class is the single driver interface to the complete host session.
 */

public class HostSession {
	
	private final String sessionId;
	private final TerminalProps properties;
	private final TerminalProps.Type terminalType;
	private final HostScreen screen;
	private final HostSessionPeer peer;
	private ScreenCompression screenCompression; // for remote listeners
	private HostSessionOwner owner;
	private boolean connected;
	private boolean connecting;
	private ArrayList<Object> typeAheadBuffer; // strings and keys (Integer)
	/**
	 * Three states: 0 before the first successful connect and after a cancelled reconnect, -1 once
	 * a connect has succeeded, and a positive timestamp while an automatic reconnect runs. A
	 * failure starts a reconnect only from -1.
	 */
	private long reconnectStartTime; // start time of reconnection, -1 after a connect
	private volatile boolean suspended;

	/**
	 * Insertion order is kept, so listeners are notified in registration order with the owner
	 * first. A listener added twice is held only once.
	 */
	private final LinkedHashSet<HostSessionListener> listeners = new LinkedHashSet<>(2);
	private KeyboardRemapper keyboardRemapper;
	private volatile Throwable lastException;
	private volatile HostSessionListener[] listenerArray; // Cached array for getListeners()
	/**
	 * Set while onStateChange drains the type-ahead buffer. State changes raised by the peer while
	 * it sends then only notify listeners and do not start a second drain.
	 */
	private boolean notifyingStateChange;
	
	/**
	 * Constructor for a HostSession. Creates the peer which implements the protocol
	 * of the terminal type of the properties.
	 * 
	 * @param 	sessionId		Session ID
	 * @param 	properties		Session properties
	 * @param 	control			Owner of the session, also registered as listener
	 * @exception 	IOException  If the terminal type is unknown or the peer cannot be created
	 */
	public HostSession(String sessionId, TerminalProps properties, HostSessionOwner control) throws IOException {
		
		this.sessionId = sessionId;
		this.properties = properties;
		this.owner = control;
		// The owner is registered before the peer is created, so it is the first listener for any
		// event the peer raises.
		addListener(control);
		terminalType = properties.getTerminalType();
		screen = new HostScreen();
		keyboardRemapper = properties.getKeyboardRemapper();
		switch(terminalType) {
			case T3270:
				peer = new HostSession3270(this, properties);
				ILog.INFO(HostSession.class, "3270 host session created");
				break;
			case T5250:
				peer = new HostSession5250(this, properties);
				ILog.INFO(HostSession.class, "5250 host session created");
				break;
			case EE:
				// An EE session with neither a recording nor a capture file gets an empty peer,
				// which canConnect, isCaptured and getInfo treat specially.
				if(properties.getEEMFileName() == null && properties.getCaptureFileName() == null)
					peer = new EmptyHostSession(this);
				else
					peer = new HostSessionEE(this, properties);
				break;
			default:
				throw new IOException("Unknown host type: " + terminalType);
		}
	}
	
	public void addListener(HostSessionListener listener) {
		synchronized(listeners) {
			listenerArray = null; // invalidate the cached array
			listeners.add(listener);
		}
	}
	
	public void removeListener(HostSessionListener listener) {
		synchronized(listeners) {
			listenerArray = null; // invalidate the cached array
			listeners.remove(listener);
		}
	}

	public HostSessionListener[] getListeners() {
		HostSessionListener[] listeners = listenerArray;
		if(listeners == null) {
			synchronized(this.listeners) {
				// Rebuilt under the lock after an add or remove. The returned array is not changed
				// afterwards, so a listener added or removed during an event only takes effect for
				// later events.
				listeners = this.listenerArray = this.listeners.toArray(new HostSessionListener[this.listeners.size()]);
			}
		}
		return listeners;
	}

	public TerminalProps getProperties() {
		return properties;
	}
	
	public KeyboardRemapper getKeyboardRemapper() {
		return keyboardRemapper;
	}

	public TerminalProps.Type getType() {
		return terminalType;
	}

	public String getStringType() {
		
		if(terminalType == TerminalProps.Type.T3270)
			return "3270";
		if(terminalType == TerminalProps.Type.T5250)
			return "5250";
		if(!isConnected())
			return "EE"; // no further differentiation at this stage
		return is3270() ? "EE-3270" : "EE-5250";
		
	}

	public String getID() {
		return sessionId;
	}
	
	public boolean is3270() {

		if(peer != null)
			return peer.is3270();
		// Without a peer the session is treated as 3270.
		return true;
		
	}
	
	public boolean isConnected() {

		return connected;
		
	}

	public boolean isDisconnected() {

		return !connected && !connecting && !isReconnecting();
		
	}

	public boolean isConnecting() {

		return connecting;
		
	}
	
	/**
	 * Determines whether the session is currently being reconnected automatically
	 * because of an error in communication.
	 * 
	 * @return true if currently reconnecting 
	 */
	public boolean isReconnecting() {

		// Only a positive start time counts. Neither -1 (connected once) nor 0 (never connected or
		// cancelled) means reconnecting.
		if(reconnectStartTime > 0)
			return true;
		return false;
		
	}

	/**
	 * Returns true if the session is reconnecting and the peer is not a printer.
	 * Otherwise false is returned.
	 * 
	 * @param peer the peer to check against
	 * @return true if reconnecting for a non-printer peer
	 */
	public boolean isReconnecting(HostSessionPeer peer) {
		
		// Printer peers never report reconnecting.
		if(peer.isPrinter())
			return false;
		return isReconnecting();
		
	}

	public Throwable getLastException() {
		
		return lastException;
		
	}
	
	/**
	 * Finally request the connection to be established if not already done.
	 * 
	 * @return 	true if already connected or attempt started. 
	 * 			false if no connect attempt could be started.
	 */
	public synchronized boolean connect() {

		suspended = false; // automatically resumes on connect
		boolean ok = true;
		if(!connected && !connecting) {
			lastException = null;
			connecting = true;
			if(terminalType != TerminalProps.Type.EE)
				ILog.INFO(HostSession.class, "Host session " + getStringType() + " connecting to " + properties.getHost());
			else if(!(peer instanceof HostSessionEE))
				ILog.INFO(HostSession.class, "Host session " + getStringType() + " connecting");
			else if(((HostSessionEE)peer).hasScreenCaptures())
				ILog.FINE(HostSession.class, "Recording session connecting");
			// Listeners are told about the connecting state before the peer starts. This keeps the
			// order connecting, then connected or disconnected, even if the peer reports its
			// result before returning.
			onStateChange(peer);
			ok = peer.connect();
			// A refused start leaves no connecting state behind, and listeners are notified again
			// so they do not keep showing it.
			if(!ok) {
				connecting = false;
				onStateChange(peer);
			}
		}
		return ok;
		
	}
	
	/**
	 * Disconnects from the session immediately if connected.
	 * 
	 * @return 	true 	After the network connection has already been disconnected or 
	 * 					disconnecting has begun and will be completed momentarily. 
	 */
	public synchronized boolean disconnect() {

		suspended = false; // automatically resumes on disconnect
		if(connected || connecting) {
			if(terminalType != TerminalProps.Type.EE)
				ILog.INFO(HostSession.class, "Host session " + getStringType() + " disconnected from " + properties.getHost());
			else
				ILog.FINE(HostSession.class, "Recording session disconnected");
			clearTypeAhead();
			return peer.disconnect();
		}
		// Only reached when neither connected nor connecting. Zeroing the start time makes
		// isReconnected() in the reconnect thread true, so its loop ends after the current sleep.
		if(reconnectStartTime > 0) {
			reconnectStartTime = 0; // cancel further reconnects in this session
			onStateChange(peer);
		}
		return true;

	}

	/**
	 * Disconnects from the session immediately if connected, without resuming the
	 * session, logging or cancelling a reconnect as the public {@link #disconnect()}
	 * method does. Used when auto reconnect takes place.
	 * 
	 * @return 	true 	After the network connection has already been disconnected or 
	 * 					disconnecting has begun and will be completed momentarily. 
	 */
	private boolean disconnectIfActive() {

		if(connected || connecting) {
			clearTypeAhead();
			return peer.disconnect();
		}
		return true;

	}
	
	/**
	 * Sends some string (possibly containing action codes) to the host. Text parts between
	 * action codes are sent as character strings, "@@" and "@ " send the second character.
	 * 
	 * @param text				Host string to be "sent" (may contain action codes)
	 * @return					true if host accepted keystroke, false if failure of some kind
	 */
	public boolean sendString(String text) {
		
		return sendString(text, false);
		
	}
	
	/**
	 * Sends some string (possibly containing action codes) to the host. Text parts between
	 * action codes are sent as character strings, "@@" and "@ " send the second character.
	 * 
	 * @param text				Host string to be "sent" (may contain action codes)
	 * @param queueIfBusy		If true, enqueue if busy (usually macros), if false return false
	 * @return					true if host accepted keystroke, false if failure of some kind
	 */
	public synchronized boolean sendString(String text, boolean queueIfBusy) {
		
		if(!connected)
			return false;
		boolean rc = true;
		int len = text.length();
		StringBuilder buffer = new StringBuilder(len);
		int i = 0;
		// Escapes are checked first, then action codes at the current position. Plain characters
		// collect in buffer and are flushed before each key, so the host receives text and keys in
		// input order. Example: "ab@@c" sends "ab@c" as one string.
		while(i < len) {
			if(i < len - 1 &&
				text.charAt(i) == '@' && (text.charAt(i + 1) == '@' || text.charAt(i + 1) == ' ')) {
				buffer.append(text.charAt(i + 1));
				i += 2;
				continue;
			}
			// Looks for an action code at the start of the remaining text. The length of the
			// returned code tells how many characters to skip.
			String s = HostSendKeys.getSendKey(text.substring(i));
			if(s == null) {
				buffer.append(text.charAt(i));
				i++;
				continue;
			}
			if(buffer.length() > 0) {
				rc = sendCharacterString(buffer.toString(), queueIfBusy);
				buffer.setLength(0);
				// After the first rejected part the remaining text is not sent, and false is
				// returned.
				if(!rc) {
					break;
				}
			}
			rc = sendKey(HostSendKeys.getSendKeyIndex(s), queueIfBusy);
			if(!rc) {
				break;
			}
			i += s.length();
		}
		if(rc && buffer.length() > 0) {
			rc = sendCharacterString(buffer.toString(), queueIfBusy);
		}
		return rc;
		
	}
	
	/**
	 * Processes a series of character keystrokes to set in the data stream. This string must consist
	 * of "normal" characters only, no action codes.
	 * 
	 * @param text				Host string to be "sent" ("normal" characters only)
	 * @return					true if host accepted keystroke, false if failure of some kind
	 */
	public boolean sendCharacterString(String text) {
		
		return sendCharacterString(text, false);
		
	}
	
	/**
	 * Processes a series of character keystrokes to set in the data stream. This string must consist
	 * of "normal" characters only, no action codes.
	 * 
	 * @param text				Host string to be "sent" ("normal" characters only)
	 * @param queueIfBusy		If true, enqueue if busy (usually macros), if false return false
	 * @return					true if host accepted keystroke, false if failure of some kind
	 */
	public synchronized boolean sendCharacterString(String text, boolean queueIfBusy) {

		if(!connected)
			return false;
		// An error drops the queued input, and the text then goes directly to the peer instead of
		// being queued.
		if(hasError())
			clearTypeAhead();
		else if(typeAheadBuffer != null && (!typeAheadBuffer.isEmpty() || !isKeyboardInputAllowed())) {
			if(!queueIfBusy)
				return false;
			typeAheadBuffer.add(text);
			return true;
		}
		return peer.sendCharacterString(text);
		
	}

	public boolean isTypeAheadEnabled() {
		
		return properties.isTypeAheadEnabled();
		
	}
	
	/**
	 * Processes a key at the current cursor position.
	 * 
	 * @param key				Key code to be "pressed"
	 * @return					true if host accepted keystroke, false if failure of some kind
	 */
	public boolean sendKey(int key) {

		return sendKey(key, false);
		
	}

	/**
	 * Processes a key at the current cursor position.
	 * 
	 * @param key			Key code to be "pressed"
	 * @param queueIfBusy	If true, enqueue if busy (usually macros), if false return false
	 * @return				true if host accepted keystroke, false if failure of some kind
	 */
	public synchronized boolean sendKey(int key, boolean queueIfBusy) {

		if(!connected)
			return false;
		// clear marks keys that bypass the queue, even while the keyboard is locked.
		boolean clear = false;
		// These keys discard the pending type-ahead and are sent immediately
		if(isTypeAheadEnabled() && 
				(key == 12 || key == 57 || key == 63)) {
				clear = true;
				clearTypeAhead();
		}
		if(hasError())
			clearTypeAhead();
		// Same queuing rule as sendCharacterString. The key is stored as an Integer so that
		// onStateChange can tell it from text.
		if(!clear && typeAheadBuffer != null && (!typeAheadBuffer.isEmpty() || !isKeyboardInputAllowed())) {
			if(!queueIfBusy)
				return false;
			typeAheadBuffer.add(key); // Integer
			return true;
		}
		switch(key) {
			// These key codes go to printSession, which always returns false.
			case 11: // print keys
			case 87:
				return printSession(peer);
			// On a 3270 peer these key codes are sent as the characters shown, and other peers get
			// the key code itself. 95 and 96 are always sent as characters.
			case 90:
				if(is3270())
					return peer.sendCharacterString("-");
				return peer.sendKey(key);
			case 91:
				if(is3270())
					return peer.sendCharacterString("+");
				return peer.sendKey(key);
			case 95:
				return peer.sendCharacterString("-");
			case 96:
				return peer.sendCharacterString("+");
		}
		return peer.sendKey(key);

	}

	/**
	 * Sends the page to some printer for local printing. Printing is not supported.
	 * 
	 * @param peer the peer which is supposed to print the session
	 * @return always false
	 */
	public boolean printSession(HostSessionPeer peer) {
		
		return false;

	}
	
	public synchronized boolean doesHostNeedFieldExit(int x, int y, int start, int length, String text) {
		 
		return peer.doesHostNeedFieldExit(x, y, start, length, text);
		
	}
	
	/**
	 * Replaces a sequence of characters in the data stream. This method can be used to 
	 * change some part of an itemized field.
	 * Note: The method skips the characters which match those in the current host string
	 * on either end.
	 * 
	 * @param x					Host column where replacement starts
	 * @param y					Host row where replacement starts
	 * @param start				Start position in text to be set to host
	 * @param length			Number of characters to be set to host
	 * @param text				Contents of host string to be set
	 * @return					true if host accepted executing set command, false if failure of some kind
	 */
	public synchronized boolean setHostString(int x, int y, int start, int length, String text) {

		// If the comparison throws, for example with text shorter than start + length, the peer is
		// called with the arguments unchanged.
		try {
			// Determine which part of the string is really set at all
			String hostString = screen.getHiddenStringAbsolute(x, y, length);
			int firstChange = -1;
			int count = 0;
			for(int i = 0; i < length; i++) {
				if(hostString.charAt(i) != text.charAt(start + i)) {
					if(firstChange < 0)
						firstChange = i;
					count = i - firstChange + 1;
				}
			}
			if(count == 0) // no change, skip host call
				return true;
			if(firstChange != 0) {
				start += firstChange;
				int width = screen.getWidth();
				// The shifted start is a linear screen offset wrapped at the screen end. Example:
				// on an 80x24 screen, x=79, y=23, firstChange=2 give (79 + 1840 + 2) % 1920 = 1, so
				// x=1, y=0.
				int pos = (x + y * width + firstChange) % (width * screen.getHeight());
				x = pos % width;
				y = pos / width;
			}
			length = count;
		}
		catch(Throwable th1) {
			// Ignored, the complete string is set
		}
		return peer.setHostString(x, y, start, length, text);

	}
	
	public synchronized boolean setHostStringAsKeys(int x, int y, int start, int length, String text) {

		return peer.setHostStringAsKeys(x, y, start, length, text);

	}

	/**
	 * Sets the host position to some location and updates the internal cursor position.
	 * 
	 * @param x					X position of new cursor position
	 * @param y					Y position of new cursor position
	 * @return					true if host accepted executing set command, false if failure of some kind
	 */
	public synchronized boolean setCursor(int x, int y) {

		return peer.setCursor(x, y);

	}
		
	/**
	 * Gets the host cursor position as the peer sees it.
	 * 
	 * @return the current cursor position
	 */
	public Position getCursor() {

		return peer.getCursor();

	}
		
	/**
	 * Obtains all or some characters and attributes from the "screen" beginning at a certain point.
	 * 
	 * @param chars 			Buffer where the character data is to be written (assumed to be allocated)
	 * @param attributes			Buffer where the attribute data is to be written (assumed to be allocated)
	 * @param offset			Start offset
	 * @param length			Number of screen characters to return, must be within the screen length
	 */
	public synchronized void getCharactersAndAttributes(char[] chars, int[] attributes, int offset, int length) {

		peer.getCharactersAndAttributes(chars, attributes, offset, length);
		
	}

	/**
	 * Obtains all or some characters and attributes from the "screen" beginning at a certain point.
	 * Empty character spots are replaced.
	 * 
	 * @param chars 			Buffer where the character data is to be written (assumed to be allocated)
	 * @param attributes			Buffer where the attribute data is to be written (assumed to be allocated)
	 * @param offset			Start offset
	 * @param count				Number of screen characters to return, must be within the screen length
	 * @param replaceChar		Character to be used for replacements
	 */
	public synchronized void getCharactersAndAttributes(char[] chars, int[] attributes, int offset, int count, char replaceChar) {

		peer.getCharactersAndAttributes(chars, attributes, offset, count, replaceChar);
		
	}

	/** 
	 * Creates a snapshot of the current screen state.
	 *
	 * @return a HostScreenSnapshot object with the most recent screen info
	 */
	public synchronized HostScreenSnapshot snapshot() {

		return new HostScreenSnapshot(screen);
		
	}

	/** 
	 * Returns the current screen generation number. Components may use this to decide whether
	 * screen contents should be updated. This generation number is driven by
	 * {@link com.galvedor.term.HostScreen#getGeneration}.
	 *
	 * @return the screen generation number
	 */
	public long getScreenGeneration() {
		
		return screen.getGeneration();

	}
	
	/** 
	 * Listener event method called by the host session peer when characters in the
	 * screen buffer have changed.
	 * 
	 * NOTE: If the start position is larger than the end position, the change interval
	 * wraps around the end of the screen buffer.
	 * 
	 * @param peer 				Session peer reporting the change
	 * @param changeStart		Change interval start (may be larger than end if wrapped)
	 * @param changeEnd			Change interval end
	 */
	public void onScreenChange(HostSessionPeer peer, int changeStart, int changeEnd) {
		
		if(peer.isPrinter())
			return;

		int length = screen.getCharacters().length;
		// A wrapped interval is split in two for the local screen copy: from start to the buffer
		// end, then from 0 to end.
		if(changeEnd >= changeStart)
			screen.onHostScreenChange(this, changeStart, changeEnd);
		else {
			screen.onHostScreenChange(this, changeStart, length - 1);
			screen.onHostScreenChange(this, 0, changeEnd);
		}
		// Remote listeners are not called in this loop. The compressed data is built only once,
		// and only if at least one remote listener exists.
		boolean hasRemoteListener = false;
		for(HostSessionListener listener : getListeners()) {
			if(listener instanceof RemoteHostSessionListener) // only when needed
				hasRemoteListener = true;
			else
				listener.onScreenChange(peer, changeStart, changeEnd);
		}
		if(hasRemoteListener)
			onScreenChange(null, peer, changeStart, changeEnd);
		
	}
	
	/** 
	 * Called when listeners are present which are positioned on a network connection.
	 * In that case, compressed screen change data is needed.
	 * 
	 * @param listener			Remote listener to notify, or null for all remote listeners
	 * @param peer 				Session peer reporting the change
	 * @param changeStart		Change interval start (may be larger than end if wrapped)
	 * @param changeEnd			Change interval end
	 */
	public void onScreenChange(RemoteHostSessionListener listener, HostSessionPeer peer, int changeStart, int changeEnd) {
		
		char[] characters = screen.getCharacters();
		int length = characters.length;
		int[] attributes = screen.getAttributes();
		// Number of positions in the interval, counting the wrap. Example: length 1920, start
		// 1900, end 10 give (10 + 1920 - 1900) % 1920 + 1 = 31. Start 5, end 9 give 5. Start ==
		// end + 1 covers the whole buffer.
		int max = (changeEnd + length - changeStart) % length + 1;
		char[] chars = new char[max];
		byte[] attrLow = new byte[max];
		byte[] attrHigh = new byte[max];
		for(int i = 0, pos = changeStart; i < max; i++, pos++) {
			int pos1 = pos % length;
			chars[i] = characters[pos1];
			int attribute = attributes[pos1]; 
			// Only the low 16 bits of each attribute are transferred, split into two byte planes
			// that are compressed separately.
			attrLow[i] = (byte)attribute; // attribute low byte
			attrHigh[i] = (byte)(attribute >> 8); // attribute high byte
		}
		ScreenCompression compression = getScreenCompression();
		chars = compression.packChars(chars, 0, max);
		attrLow = compression.packBytes(attrLow, 0, max);
		attrHigh = compression.packBytes(attrHigh, 0, max);
		if(listener == null) { // intended for all listeners
			for(HostSessionListener l : getListeners()) {
				if(l instanceof RemoteHostSessionListener)
					((RemoteHostSessionListener)l).onScreenChange(peer, changeStart, changeEnd, chars, attrLow, attrHigh);
			}
		}
		else
			listener.onScreenChange(peer, changeStart, changeEnd, chars, attrLow, attrHigh);
		
	}
	
	/** 
	 * Screen compression object for saving bandwidth when sent over a remote connection.
	 * This object is cached for fast access.
	 */
	public ScreenCompression getScreenCompression() {
		
		// Created on first use without a lock. Concurrent first calls may each create an instance,
		// and the last assignment stays.
		ScreenCompression compression = screenCompression;
		if(compression == null)
			screenCompression = compression = new ScreenCompression();
		return compression;
	    
	}	

	/** 
	 * Listener event method called by the host session peer when fields have changed.
	 * 
	 * @param peer 				Session peer reporting the change
	 */
	public void onFieldChange(HostSessionPeer peer) {
		
		if(peer.isPrinter())
			return;

		for(HostSessionListener listener : getListeners())
			listener.onFieldChange(peer);
		
	}
	
	/** 
	 * Listener event method called in the current host session if the screen size has changed.
	 * 
	 * @param peer 				Session peer reporting the change
	 * @param width				New screen width
	 * @param height			New screen height
	 */
	public void onScreenSizeChange(HostSessionPeer peer, int width, int height) {
		
		if(peer.isPrinter())
			return;

		// The local screen is resized before listeners are told, so they read the new size.
		screen.setSize(width, height);
		for(HostSessionListener listener : getListeners())
			listener.onScreenSizeChange(peer, width, height);
		
	}

	/** 
	 * Listener event method called in the current host session if the cursor position has changed.
	 * 
	 * @param peer 				Session peer reporting the change
	 * @param x					Cursor X position
	 * @param y					Cursor Y position
	 */
	public void onCursorPositionChange(HostSessionPeer peer, int x, int y) {

		if(peer.isPrinter())
			return;

		// The local cursor is updated before listeners are told, so they read the new position.
		screen.setCursor(x, y);
		for(HostSessionListener listener : getListeners())
			listener.onCursorPositionChange(peer, x, y);
		
	}
	
	/** 
	 * Listener event method called in the current host session if the connection has changed.
	 * May be a connect or disconnect.
	 * 
	 * @param peer 				Session peer reporting the change
	 * @param connected			If true, connected, if false, disconnected
	 */
	public void onConnectChange(HostSessionPeer peer, boolean connected) {
		
		if(peer.isPrinter())
			return;
		// Repeated reports of the same state are ignored, unless a connect attempt is pending,
		// which must be ended either way.
		if(this.connected == connected && !connecting)
			return;
		// Queued input belongs to the previous connection state and is dropped.
		clearTypeAhead();
		connecting = false;
		this.connected = connected;
		// Listeners notified here see connected already updated. reconnectStartTime is set only
		// afterwards, so isReconnecting() may still be true during this call.
		onStateChange(peer);
		if(this.connected)
			reconnectStartTime = -1; // enables auto reconnect after a later failure
		for(HostSessionListener listener : getListeners())
			listener.onConnectChange(peer, connected);
		
	}

	/**
	 * Listener event method called in the current host session when some state has changed.
	 * Notifies the listeners and then sends the queued type-ahead input while the host
	 * accepts it.
	 * 
	 * @param peer Session peer reporting the change
	 */
	public synchronized void onStateChange(HostSessionPeer peer) {
		
		// Errors, including the disconnected state, drop queued input before listeners are
		// notified.
		if(hasError())
			clearTypeAhead();
		if(!peer.isPrinter()) {
			for(HostSessionListener listener : getListeners())
				listener.onStateChange(peer);
		}

		// Type-ahead buffer processing
		if(notifyingStateChange) // don't run nested loops
			return;
		notifyingStateChange = true; // will be reset on all returns
		// Turning type-ahead off drops the buffer at the next state change.
		if(!isTypeAheadEnabled()) {
			typeAheadBuffer = null;
			notifyingStateChange = false;
			return;
		}
		ArrayList<Object> buffer = typeAheadBuffer;
		if(buffer == null) {
			notifyingStateChange = false;
			return;
		}
		 
		// Queued items are sent one at a time while the host accepts input. A locked keyboard
		// stops the loop, and the rest waits for the next state change. Any failure drops the
		// whole queue.
		while(!buffer.isEmpty()) {
			if(hasError()) {
				clearTypeAhead();
				break;
			}
			if(isLocked()) // wait for unlock
				break;
			// Re-read on each pass: clearTypeAhead replaces the list instead of emptying it, and a
			// nested state change during sending may have done so.
			buffer = typeAheadBuffer;
			if(buffer == null || buffer.isEmpty())
				break;
			Object item = buffer.remove(0);
			if(item instanceof String) {
				if(!peer.sendCharacterString((String)item)) {
					clearTypeAhead();
					break;
				}
			}
			else {
				// Queued keys are mapped as in sendKey: print keys, and the minus and plus keys.
				int key = (Integer)item;
				boolean rc;
				switch(key) {
					case 11: // print keys
					case 87:
						rc = printSession(peer);
						break;
					case 90:
					case 91:
						rc = is3270() ? peer.sendCharacterString(key == 90 ? "-" : "+") : peer.sendKey(key);
						break;
					case 95:
					case 96:
						rc = peer.sendCharacterString(key == 95 ? "-" : "+");
						break;
					default:
						rc = peer.sendKey(key);
				}
				if(!rc) {
					clearTypeAhead();
					break;
				}
			}
		}
		notifyingStateChange = false;
		
	}
	
	/**
	 * Returns the screen of this session.
	 * 
	 * @return an object holding screen information
	 */
	public HostScreen getScreen() {
		
		return screen;
		
	}
	
	/** 
	 * Returns the current screen size as width and height.
	 * 
	 * @return the screen size as width and height
	 */
	public Size getHostScreenSize() {

		return peer.getScreenSize();
			
	}

	/** 
	 * Returns the current screen length according to the mode.
	 * 
	 * @return the screen length
	 */
	public int getHostScreenLength() {

		return peer.getScreenLength();
			
	}

	/**
	 * Returns the session state bit coded for the details
	 * 
	 * @return state bits for various session states
	 */
	public int getSessionState() {

		// Peer bits are combined with session bits set above them. Bit 1 is read by isLocked, bit
		// 8 by inInsertMode, and hasError reads bit 2 from the peer state alone.
		int sessionState = peer.getSessionState();
		if(connected) {
			sessionState |= 0x20000000; // connected
		}
		else {
			// Reconnecting and connecting are only reported while not connected.
			if(isReconnecting())
				sessionState |= 0x10000000; // reconnecting
			if(connecting)
				sessionState |= 0x8000000; // connecting
		}
		SocketCommNIO comm = peer.getComm();
		if(comm != null) {
			State state = comm.getState();
			// Secure is reported during the securing handshake, and otherwise only while a
			// connection is active or starting.
			if(state == State.SECURING || ((connected || connecting) && comm.isSecure()))
				sessionState |= 0x40; // secure
			if(connected || connecting || state == State.PROXY_SETUP || state == State.SECURING)
				sessionState |= 4;
		}
		return sessionState;
		
	}

	/**
	 * Returns whether the host is currently locked operation wise (usually busy).
	 * True is also returned if not currently connected so that no keyboard
	 * input is accepted (e.g. for macros).
	 * 
	 * @return true if locked
	 */
	public boolean isLocked() {
		
		if(!connected)
			return true;
		if((getSessionState() & 1) == 0)
			return false;
		return true;
		
	}

	/**
	 * Returns whether keyboard input is allowed at this time OR the display is in 
	 * SYSTEM REQUEST mode.
	 * 
	 * @return true if input OK, otherwise false
	 */
	public boolean isKeyboardInputAllowed() {

		if(!isLocked()) {
			return true;
		}
		return peer != null ? peer.isDisplayInSystemRequestMode() : false;
		
	}
	
	/**
	 * Returns whether the host currently shows an error. True is also returned if not connected.
	 * 
	 * @return true on error
	 */
	public boolean hasError() {
		
		if(!connected)
			return true;
		if((peer.getSessionState() & 2) == 0)
			return false;
		return true;
		
	}

	/**
	 * Returns whether the host is currently in insert mode.
	 * 
	 * @return true if in insert mode
	 */
	public boolean inInsertMode() {
	
		if((getSessionState() & 8) != 0)
			return true;
		return false;
		
	}

	/**
	 * Refreshes the fields of the screen from the host peer.
	 */
	public final synchronized void refreshHostFields() {
		
		// The field list is reset and filled in place by the peer. onFieldsRefreshed runs only
		// after the filling completes.
		HostFields fields = screen.getFields();
		fields.reset();
		peer.refreshHostFields(fields);
		screen.onFieldsRefreshed();

	}
	
	/**
	 * Returns the session info object provided by the owner.
	 * 
	 * @return session info object
	 */
	public SessionInfo getSessionInfo() {
		
		return owner.getSessionInfo();
		
	}

	/**
	 * Signals beeps as provided in the host protocol.
	 * 
	 * @param peer the peer which requests the beeps
	 */
	public void soundAlarm(HostSessionPeer peer) {
		
		for(HostSessionListener listener : getListeners())
			listener.soundAlarm(peer);
		
	}

	/**
	 * Called from the peer when some session fails and the session must not keep running,
	 * causing disconnect. If auto-reconnect is enabled, these steps will be taken:
	 * - Disconnect
	 * - Delay
	 * - Reconnect
	 * 
	 * @param peer the failing peer
	 * @param th the failure
	 */
	public void onSessionFailure(HostSessionPeer peer, Throwable th) {
		
		// Stored before listeners run, so they can read it through getLastException.
		lastException = th;
		for(HostSessionListener listener : getListeners())
			listener.onSessionFailure(peer, th);
		if(peer.isAutoReconnectSessionEnabled()) {
			// A reconnect starts only from -1, that is, after a successful connect. With start
			// time 0 nothing happens here, not even a disconnect, and a positive time means a
			// reconnect is already running.
			if(reconnectStartTime < 0) { // only if not reconnecting already
				// Set before disconnecting, so the connection change raised by the disconnect
				// already reports reconnecting.
				reconnectStartTime = System.currentTimeMillis();
				disconnectIfActive();
				if(!(th instanceof EOFException)) { // no warning on normal disconnect
					ILog.WARNING(this.getClass(), "Host communication failure: " + th.getLocalizedMessage());
				}
				ILog.INFO(this.getClass(), "Auto reconnect of the session now starts");
				Runnable run = new Runnable() {

					// The loop continues only while a reconnect is active and the session is not
					// connected. A start time reset to 0 by disconnect() ends it.
					private boolean isReconnected() {
						if(reconnectStartTime > 0 && !connected)
							return false;
						return true;
					}
					@Override
					public void run() {
						long delay = properties.getAutoReconnectInterval();
						int attempts = properties.getAutoReconnectAttempts();
						int originalAttempts = attempts;
						// Each pass sleeps, connects and waits for the attempt to end. Example: an
						// interval of 5000 and 3 attempts try three times about five seconds
						// apart, then fail with the attempts message on the fourth pass.
						while(!isReconnected()) {
							// Allow specific number of attempts
							if(attempts-- <= 0) {
								// When nothing is connecting, disconnect() also zeroes the start
								// time, so isReconnecting() turns false.
								disconnect();
								owner.onSessionFailure(peer, new IOException("Amount of attempts (" + 
										originalAttempts + ") for auto reconnect session reached"));
								break;
							}
							// First, wait. External calls to disconnect terminate here.
							try {
								Thread.sleep(delay);
							}
							catch(Exception exc) {
					        }
							// A disconnect or a success during the sleep ends the loop before
							// connecting again.
							if(isReconnected())
								break;
							// Now, try to reconnect to the host
							connect();
							
							// Then wait until the connect attempt has ended
							while(isConnecting()) {
								// connect() only starts the attempt. The peer ends it through
								// onConnectChange, which is polled here once a second.
								try {
									Thread.sleep(1000);
								}
								catch(Exception exc) {
						        }
							}
							// Done if successfully connected
							if(connected)
								break;
							// Not? Limit the time a session gets reconnected
							if(System.currentTimeMillis() - reconnectStartTime > 30000) { // 30 seconds reached
								// The start time is reset after every failed attempt, so the 30
								// seconds apply to a single attempt, sleep included.
								disconnect();
								owner.onSessionFailure(peer, new IOException("Auto reconnect session time-out"));
								break;
							}
							// Reset the start time for the next attempt
							reconnectStartTime = System.currentTimeMillis();
						}
					}
				};
				// The reconnect runs on its own thread, so the failure callback of the peer
				// returns without waiting for the delays.
				VirtualThreads.getVirtualThreads().startThread(run, "Reconnect");
			}
			else if(reconnectStartTime > 0) {
				// Reconnect already in progress
			}
		}
		else
			disconnect();

	}

	/**
	 * Returns the last error remembered in the peer.
	 * 
	 * @param getAndClear if true, the last error is read, then cleared
	 */
	public String getLastError(boolean getAndClear) {

		return peer.getLastError(getAndClear);
		
	}

	/**
	 * Sets the last error in the peer.
	 * 
	 * @param err the error to be set
	 */
	public void setLastError(String err) {
		
		peer.setLastError(err);
		
	}
	
	/**
	 * Returns the device name of the peer.
	 * 
	 * @return name or null
	 */
	public String getDeviceName() {
		
		return peer.getDeviceName();

	}
	
	/**
	 * Signals end-of-page for a printer to the owner.
	 * 
	 * @param peer the peer object
	 */
	public void onHostPrintPage(HostSessionPeer peer) {

		owner.onHostPrintPage(peer);
		
	}
	
	/**
	 * Returns the session peer.
	 * 
	 * @return the peer object
	 */
	public HostSessionPeer getPeer() {
		
		return peer; 
		
	}
	
	/**
	 * Clears the type ahead buffer (after failure or to be able to send user keys).
	 */
	public synchronized void clearTypeAhead() {
		
		// A new list replaces the old one instead of clearing it, so a reference taken earlier
		// keeps the old items. null disables queuing.
		typeAheadBuffer = isTypeAheadEnabled() ? new ArrayList<>() : null;
		
	}
	
	/**
	 * Performs an insert key function.
	 * 
	 * @param enabled	If true, turns insert mode on, if false, off
	 * @return			true on success, false if any error occurred.
	 */
	public synchronized boolean setInsertMode(boolean enabled) {
		
		return peer.setInsertMode(enabled);

	}
	
	/** 
	 * Allow to replace the owner context.
	 *
	 * @param control	new owner context
	 */
	public void replaceOwner(HostSessionOwner control) {
		
		owner = control;
		
	}

	/**
	 * Returns whether the host is currently processing a data stream.
	 * 
	 * @return true if processing
	 */
	public boolean isProcessingDataStream() {
		
		return peer.isProcessingDataStream();
		
	}
	
	/**
	 * Signals host data stream activity or completion.
	 * 
	 * @param processing true if starting, false if finished, in that case the listeners are also called
	 *  					with the value returned by the owner
	 */
	public void onHostDataStreamProcessing(HostSessionPeer peer, boolean processing) {

		// On start, listeners are notified before the owner. On end, the owner runs first, because
		// its return value is passed to listeners as the pending count. The owner is called for
		// printers too.
		if(processing) {
			if(!peer.isPrinter()) {
				for(HostSessionListener listener : getListeners())
					listener.onHostDataStreamProcessing(peer, true, 0);
			}
			owner.onHostDataStreamProcessing(peer, processing);
		}
		else {
			int pending = owner.onHostDataStreamProcessing(peer, processing);
			if(!peer.isPrinter()) {
				for(HostSessionListener listener : getListeners())
					listener.onHostDataStreamProcessing(peer, false, pending);
			}
		}

	}
	
	/*************************************************************************************
	 *	Internal interface methods
	 *************************************************************************************/
	
	boolean fieldHasExtendedAttributes(HostField field) {
		
		return peer.doesFieldHaveExtendedAttributes(field);
		
	}
	
	int getNewCharAttribute(HostField field) {
		
		return peer.getNewCharAttribute(field);
		
	}
		
	int getClientFieldFlags(HostField field) {
		
		return peer.getClientHostFieldFlags(field);
		
	}
	
	int getHomeAddress() {
		
		return peer.getHomeAddress();
		
	}
	
	synchronized boolean setHostField(HostField field, String data, int[] attributes) {

		return peer.setHostField(field, data, attributes);

	}

	/** 
	 * Returns the allowed characters in the peer, this can differ per peer.
	 *
	 * @return  a list of characters for validation
	 */
	public String getAllowedCharacters() {
	    
		return peer.getAllowedCharacters();
	    
	}

	// Returns whether the fields on the screen are field formatted
	public boolean isFieldFormatted() {
		
		return peer.isFieldFormatted();
		
	}

	/**
	 * Returns the worker of the owner.
	 * 
	 * @return the worker
	 */
	public Worker getWorker() throws IOException {
		
		return owner.getWorker();
		
	}
	
	/**
	 * Copies a rectangle of the screen as text. Modes:
	 * 0: positions outside fields are copied as a space followed by a tab
	 * 1: positions outside fields and blanks are skipped, a gap between values becomes a tab
	 * other: positions outside fields are copied as spaces
	 * Trailing tabs of each line are removed, each line ends with a line separator.
	 * 
	 * @param mode		copy mode
	 * @param left		left column in characters
	 * @param top		top row in characters
	 * @param width		width in characters
	 * @param height	height in characters
	 * @return the copied text, or null if the rectangle is outside the screen or there are no fields
	 */
	public synchronized String performCopy(int mode, int left, int top, int width, int height) {
		
		if(width == 0 || height == 0)
			return "";
		int hostWidth = screen.getWidth();
		int hostHeight = screen.getHeight();
		if(left + width > hostWidth || top + height > hostHeight)
			return null;
		HostFields fields = screen.getFields();
		if(fields == null)
			return null;
		StringBuilder buffer = new StringBuilder((width + 1) * height);
		int y = top;
		boolean valueFound, blankSkipped;
		while(height > 0) {
			blankSkipped = false;
			valueFound = false;
			int pos = hostWidth * y + left;
			int count = width;
			while(--count >= 0) {
				HostField field = fields.get(pos);
				if(field == null) {
					// Mode 0 writes two characters for each position outside a field, so such
					// lines are longer than the rectangle.
					if(mode == 0) {
						buffer.append(' ');
						buffer.append('\t');
					}
					else if(mode == 1)
						blankSkipped = true;
					else
						buffer.append(' ');
				}
				else {
					// hidden text can only be copied as spaces
					char ch = screen.mapBoxChar(field.isHidden ? ' ' : screen.getCharAbsolute(pos), pos);
					// A zero character, an empty position, is copied as a space.
					if(ch == 0)
						ch = ' ';
					// In mode 1, blanks only mark a gap. A tab is written before the next value
					// after a gap, never before the first value. Example: "AB  C" gives "AB", a
					// tab, then "C".
					if(mode == 1) { // free
						if(ch == ' ' && mode == 1)
							blankSkipped = true;
						else {
							if(valueFound && blankSkipped)
								buffer.append('\t');
							valueFound = true;
							blankSkipped = false;
							buffer.append(ch);
						}
					}
					else
						buffer.append(ch);
				}
				pos++;
			}
			// Now skip any trailing tabs at the line end
			int length = buffer.length();
			// Only the trailing tabs of the current line are removed; the separator of the
			// previous line stops the loop.
			while(length > 0 && buffer.charAt(length - 1) == '\t') {
				length--;
				buffer.setLength(length);
			}
			buffer.append(SystemConfig.LINE_SEPARATOR);
			height--;
			y++;
		}
		return buffer.toString();

	}

	/**
	 * Clears the unprotected field parts inside a rectangle of the screen.
	 * 
	 * @param left		left column in characters
	 * @param top		top row in characters
	 * @param width		width in characters (0 is OK and does nothing)
	 * @param height	height in characters (0 is OK and does nothing)
	 * @return true on success
	 */
	public synchronized boolean performClear(int left, int top, int width, int height) {
		
		if(width == 0 || height == 0)
			return true; // done, nothing to do
		int hostWidth = screen.getWidth();
		int hostHeight = screen.getHeight();
		if(left + width > hostWidth || top + height > hostHeight)
			return false;
		HostFields fields = screen.getFields();
		if(fields == null)
			return false;
		boolean ok;
		// Process each line of part range
		int y = top;
		while(height > 0) {
			// Inclusive linear screen offsets of this row's part of the rectangle.
			int startPos = y * hostWidth + left;
			int endPos = y * hostWidth + left + width - 1;
			// Find the first field in the line range
			HostField field = null;
			for(int pos = startPos; pos <= endPos; pos++) {
				field = fields.get(pos);
				if(field != null)
					break;
			}
			// Fields are followed through getNextField from the first one in the row part until
			// one lies outside it.
			if(field != null) {
				do {
					int fieldStart = field.position;
					int fieldEnd = fieldStart + field.length - 1;
					// Field must be in [start-end]
					if(fieldEnd < startPos || fieldStart > endPos)
						break;
					if(!field.isProtected) { // only do change if not protected
						// The part of the field that overlaps this row part of the rectangle.
						// Example: width 80, row 2, left 5 and width 10 give 165..174. A field at
						// 170..189 gives overlapStart 170, overlapLength 5 and column 10.
						int overlapStart = Math.max(fieldStart, startPos);
						int overlapLength = Math.min(fieldEnd, endPos) - overlapStart + 1;
						int pos = left + overlapStart - startPos;
						// overlapLength must not exceed the length of the blank literal. setHostString
						// skips positions that are already blank.
						ok = setHostString(pos, y, 0, overlapLength, "                                                                                                                                    "); // max length
						if(!ok)
							return false;
					}
					field = field.getNextField();
				} while(field != null);
			}
			// Next line of range
			height--;
			y++;
		}
		return true;
		
	}

	/**
	 * Sends the string onto the screen, starting at the current cursor position, which
	 * must be in an unprotected field.
	 * 
	 * @param source the text to paste
	 * @param tabMode enable interpreting tabs to split the string and to send one part per field
	 * @param lineMode if on, too long parts are wrapped at word ends into the following fields
	 * @return the rest of the string that was not sent, "" when done, or null if there are no fields
	 */
	public synchronized String performPaste(String source, boolean tabMode, boolean lineMode) {

		source = source.replace("\r", ""); // only LF separates lines
		if(!tabMode)
			source = source.replace('\t', ' '); // plain input
		int width = screen.getWidth();
		int height = screen.getHeight();
		HostFields fields = screen.getFields();
		if(fields == null)
			return null;
		Position cursor = getCursor();
		int hostX = cursor.x;
		int saveHostX = hostX; // column where following lines start
		int hostY = cursor.y;
		HostField field = fields.get(hostX, hostY);
		// Pasting only starts in an unprotected field at the cursor. Otherwise the source is
		// returned with CRs removed and, without tab mode, tabs turned into blanks.
		if(field != null && !field.isProtected) {
			while(hostY < height) {
				if(source.length() == 0 || field == null)
					return source;
				String temp = source; // returned if the host rejects the part
				// Room from the cursor to the field end, capped at the row end so that a part
				// never wraps. Example: width 80, a field at 85 with length 20 and the cursor at
				// x=10, y=1 give 85 + 20 - 90 = 15, and min(15, 70) = 15.
				int lengthLeft = field.position + field.length - (hostX + hostY * width); 
				lengthLeft = Math.min(lengthLeft, width - hostX); // avoid wrap
				if(tabMode) {
					int pos = source.indexOf('\t');
					int posLF = source.indexOf('\n');
					boolean isTab = pos >= 0;
					// The nearer separator wins, so a line feed before the next tab takes
					// precedence.
					if(pos < 0 || posLF >= 0 && posLF < pos) {
						pos = posLF;
						isTab = false;
					}
					String part = source;
					String rest;
					if(pos < 0) { // no separator, the last part is written
						source = "";
						rest = "";
					}
					else {
						part = part.substring(0, pos);
						// source keeps the separator and rest drops it. Overflow in line mode is
						// put in front of source, so the separator still follows the overflow.
						source = source.substring(pos);
						rest = source.substring(1);
					}
					if(part.length() > lengthLeft) {
						if(!lineMode) // cut off
							part = part.substring(0, lengthLeft);
						else { // search for word to round off
							// Breaks at the last blank at or before lengthLeft and drops that
							// blank. Without a blank past position 0, the part is cut at
							// lengthLeft.
							int wordEnd = part.lastIndexOf(' ', lengthLeft);
							if(wordEnd > 0) {
								source = part.substring(wordEnd + 1) + source;
								part = part.substring(0, wordEnd);
							}
							else { // no word end
								source = part.substring(lengthLeft) + source;
								part = part.substring(0, lengthLeft);
							}
						}
					}
					else
						source = rest;
					if(!setHostString(hostX, hostY, 0, part.length(), part))
						return temp;
					// Without line mode, each part goes to the next line
					if(!lineMode) {
						// Without line mode any overflow is discarded. The next part goes to the
						// first row below whose position at saveHostX lies in an unprotected
						// field.
						source = rest;
						do {
							if(++hostY >= height)
								return source;
							field = fields.get(saveHostX, hostY);
						} while(field == null || field.isProtected);
						hostX = saveHostX;
						continue;
					}
					// Tab, or overflow put in front of source: go to the next unprotected field
					if(isTab || !source.equals(rest)) {
						// A field that wraps into the next row continues at column 0 of that row.
						HostField nextField = ++hostY >= height ? null : fields.get(0, hostY);
						if(nextField == field) { // field continues in the next line
							field = nextField;
							hostX = 0;
							continue;
						}
						do {
							field = field.getNextField();
							if(field == null)
								return source;
						} while(field.isProtected);
						hostX = field.x;
						hostY = field.y;
						continue;
					}
					// Line feed: go to the first unprotected field of the next line
					HostField previousField = field;
					if(posLF < 0)
						return "";
					source = temp.substring(posLF + 1);
					hostY++;
					for(hostX = 0; hostX < width; hostX++) {
						field = fields.get(hostX, hostY);
						if(field != null)
							break;
					}
					// When the next row starts in the same field, pasting continues at that row's
					// first field column. Otherwise the next unprotected field is searched from
					// there.
					if(field != previousField) {
						while(true) {
							if(field == null)
								return source;
							if(!field.isProtected) {
								hostX = field.x;
								hostY = field.y;
								break;
							}
							field = field.getNextField();
						}
					}
					continue;
				}
				// Without tabs, the text is split at line feeds
				int posLF = source.indexOf('\n');
				String part = source;
				String remainder;
				String rest;
				if(posLF < 0) {
					remainder = "";
					rest = "";
				}
				else {
					part = part.substring(0, posLF);
					remainder = source.substring(posLF);
					rest = remainder.substring(1);
				}
				boolean lineWrap = false;
				if(part.length() > lengthLeft) {
					if(!lineMode) {
						part = part.substring(0, lengthLeft);
						source = rest;
					}
					else {
						lineWrap = true;
						// search for last word to keep
						int wordEnd = part.lastIndexOf(' ', lengthLeft);
						if(wordEnd > 0) {
							source = part.substring(wordEnd + 1) + remainder;
							part = part.substring(0, wordEnd);
						}
						else { // no word end
							source = part.substring(lengthLeft) + remainder;
							part = part.substring(0, lengthLeft);
						}
					}
				}
				else
					source = rest;
				if(!setHostString(hostX, hostY, 0, part.length(), part))
					return temp;
				// After a word wrap the rest goes to the next unprotected field in the same row.
				// If there is none, or no wrap took place, it goes to the next row at saveHostX.
				if(lineWrap) {
					do { // go to next non-protected field in the same line
						field = field.getNextField();
						if(field == null)
							break;
						if(field.y != hostY) {
							field = null;
							break;
						}
					} while(field.isProtected);
				}
				else
					field = null;
				if(field == null) { // continue in the next line with an unprotected field
					do {
						if(++hostY >= height)
							return source;
						field = fields.get(saveHostX, hostY);
					} while(field == null || field.isProtected);
					hostX = saveHostX;
					continue;
				}
				hostX = field.x;
			}
			return source;
		}
		return source;

	}

	/**
	 * Suspends the host session.
	 * 
	 * @return	true if suspended now, false if not connected or already suspended
	 */
	public synchronized boolean performSuspend() {

		if(connected && !suspended) {
			suspended = true;
			onStateChange(peer);
			return true;
		}
		return false;

	}

	/**
	 * Returns whether the session is suspended
	 * 
	 * @return true if suspended, otherwise false
	 */
	public boolean isSuspended() {
		
		return suspended;
		
	}

	/**
	 * Wakes up the host session. Calls when not suspended are ignored.
	 * 
	 * @return	true if resumed now, false if not connected or not suspended
	 */
	public synchronized boolean performResume() {

		if(connected && suspended) {
			suspended = false;
			onStateChange(peer);
			return true;
		}
		return false;

	}

	/**
	 * Returns whether this session can connect to a host
	 * 
	 * @return	true if can connect
	 */
	public boolean canConnect() {

		// An empty EE session has nothing to connect to.
		return !connected && !connecting && !(peer instanceof EmptyHostSession);

	}

	/**
	 * Returns whether this session can be suspended
	 * 
	 * @return	true if can enter suspended state
	 */
	public boolean canSuspend() {

		if(!connected || suspended)
			return false;
		return true;

	}

	/**
	 * Returns whether this session can be resumed (the resume command is accepted now)
	 * 
	 * @return	true if can resume
	 */
	public boolean canResume() {

		if(!suspended || !connected)
			return false;
		return true;

	}

	/**
	 * Returns whether this session can be disconnected.
	 * 
	 * @return	true if can disconnect
	 */
	public boolean canDisconnect() {

		if((!connected && !connecting && !isReconnecting()))
			return false;
		return true;

	}

	/**
	 * Returns whether this session is a captured one of some kind, even with no capture file.
	 * 
	 * @return	true if captured (EE or none)
	 */
	public boolean isCaptured() {

		if((peer instanceof HostSessionEE) || (peer instanceof EmptyHostSession))
			return true;
		return false;

	}

	/**
	 * Returns an info string for the session: a leading type digit, a title, a tab
	 * and a description.
	 * 
	 * @return	the info string
	 */
	public String getInfo() {
		
		// The leading digit gives the kind: 0 terminal, 1 capture, 2 recording.
		if(peer instanceof EmptyHostSession)
			return "1Capture\t(none)";
		if(peer instanceof HostSessionEE) {
			String eemFile = properties.getEEMFileName();
			String captureFile = properties.getCaptureFileName();
			if(captureFile == null)
				return eemFile != null ? "2Recording\t" + eemFile : "1Capture\t(Unknown capture file)";
			return eemFile == null ? "1Capture\t" + captureFile : "2Recording\tCapture " + captureFile + " in recording " + eemFile;
		}
		else {
			String propName = properties.getPropName();
			String deviceName = getDeviceName();
			return deviceName != null && !deviceName.isEmpty() ? "0" + deviceName + "\t" + getStringType() + " - " + propName : "0" + getStringType() + "\t" + propName;
		}

	}
	
}
