package com.galvedor.term;

import com.galvedor.Position;
import com.galvedor.Size;
import com.galvedor.nio.SocketCommNIO;

/**
 * What the peers have in common: the screen buffer (characters and HostScreen attribute bits),
 * the cursor, the state bits and the last error, and the reports to HostSession.
 */
public abstract class AbstractHostSessionPeer implements HostSessionPeer {
	protected final HostSession session;
	protected int width;
	protected int height;
	/** Screen characters; 0 is an empty position. */
	protected char[] chars;
	/** HostScreen attribute bits of each position. */
	protected int[] attrs;
	/** Linear cursor address. */
	protected int cursor;
	/** Session state bits: 1 keyboard locked, 2 input error, 8 insert mode. */
	protected int state;
	private volatile boolean processing;
	private String lastError;

	protected AbstractHostSessionPeer(HostSession session, int width, int height) {
		this.session = session;
		this.width = width;
		this.height = height;
		clearBuffer();
	}

	/** Blanks the whole buffer: new arrays of the current size. */
	protected void clearBuffer() {
		chars = new char[width * height];
		attrs = new int[width * height];
		java.util.Arrays.fill(attrs, HostScreen.DEFAULT_ATTRIBUTE);
	}

	/** Sets a new size, blanks the buffer and reports the size when it changed. */
	protected void resize(int width, int height) {
		boolean changed = width != this.width || height != this.height;
		this.width = width;
		this.height = height;
		clearBuffer();
		if (cursor >= width * height)
			cursor = 0;
		if (changed)
			session.onScreenSizeChange(this, width, height);
	}

	/** Starts a record: changes are collected until endRecord. */
	protected void beginRecord() {
		processing = true;
		session.onHostDataStreamProcessing(this, true);
	}

	protected void endRecord() {
		processing = false;
		session.onHostDataStreamProcessing(this, false);
	}

	protected void screenChanged(int start, int end) {
		session.onScreenChange(this, start, end);
	}

	protected void moveCursor(int pos) {
		cursor = pos;
		session.onCursorPositionChange(this, pos % width, pos / width);
	}

	protected void setState(int newState) {
		if (newState != state) {
			state = newState;
			session.onStateChange(this);
		}
	}

	public HostSession getHostSession() {
		return session;
	}

	public SocketCommNIO getComm() {
		return null;
	}

	public boolean isPrinter() {
		return false;
	}

	public Position getCursor() {
		return new Position(cursor % width, cursor / width);
	}

	public boolean setCursor(int x, int y) {
		if (x < 0 || y < 0 || x >= width || y >= height)
			return false;
		moveCursor(x + y * width);
		return true;
	}

	public void getCharactersAndAttributes(char[] chars, int[] attributes, int offset, int length) {
		getCharactersAndAttributes(chars, attributes, offset, length, (char)0);
	}

	public synchronized void getCharactersAndAttributes(char[] chars, int[] attributes, int offset, int length, char replaceChar) {
		for (int i = 0; i < length; i++) {
			int pos = (offset + i) % this.chars.length;
			if (chars != null)
				chars[i] = this.chars[pos] == 0 ? replaceChar : this.chars[pos];
			if (attributes != null)
				attributes[i] = attrs[pos];
		}
	}

	public Size getScreenSize() {
		return new Size(width, height);
	}

	public int getScreenLength() {
		return width * height;
	}

	public int getSessionState() {
		return state;
	}

	public boolean isDisplayInSystemRequestMode() {
		return false;
	}

	public boolean isAutoReconnectSessionEnabled() {
		return false;
	}

	public synchronized String getLastError(boolean getAndClear) {
		String error = lastError;
		if (getAndClear)
			lastError = null;
		return error;
	}

	public synchronized void setLastError(String error) {
		lastError = error;
	}

	public String getDeviceName() {
		return null;
	}

	public boolean setInsertMode(boolean enabled) {
		setState(enabled ? state | 8 : state & ~8);
		return true;
	}

	public boolean isProcessingDataStream() {
		return processing;
	}

	public boolean doesHostNeedFieldExit(int x, int y, int start, int length, String text) {
		return false;
	}

	/** Types the part of the text at the position. */
	public boolean setHostString(int x, int y, int start, int length, String text) {
		return setCursor(x, y) && sendCharacterString(text.substring(start, start + length));
	}

	public boolean setHostStringAsKeys(int x, int y, int start, int length, String text) {
		return setHostString(x, y, start, length, text);
	}

	public boolean setHostField(HostField field, String data, int[] attributes) {
		return setHostString(field.x, field.y, 0, Math.min(field.length, data.length()), data);
	}

	public boolean doesFieldHaveExtendedAttributes(HostField field) {
		return false;
	}

	public int getNewCharAttribute(HostField field) {
		return 0;
	}

	public int getClientHostFieldFlags(HostField field) {
		return 0;
	}

	public int getHomeAddress() {
		return 0;
	}

	public String getAllowedCharacters() {
		return null;
	}

	public boolean isFieldFormatted() {
		return true;
	}
}
