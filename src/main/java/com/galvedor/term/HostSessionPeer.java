package com.galvedor.term;

import com.galvedor.Position;
import com.galvedor.Size;
import com.galvedor.nio.SocketCommNIO;

/**
 * The protocol side of a host session (TN3270, TN5250, EE or empty). HostSession drives it, and
 * it reports every change back to HostSession.
 */
public interface HostSessionPeer {
	HostSession getHostSession();

	/** The network connection, or null when the peer has none. */
	SocketCommNIO getComm();

	boolean is3270();

	boolean isPrinter();

	/** Starts connecting; the result arrives through HostSession.onConnectChange. */
	boolean connect();

	boolean disconnect();

	boolean sendCharacterString(String text);

	/** Sends the key of a HostSendKeys index; false for keys the terminal does not have. */
	boolean sendKey(int key);

	boolean doesHostNeedFieldExit(int x, int y, int start, int length, String text);

	boolean setHostString(int x, int y, int start, int length, String text);

	boolean setHostStringAsKeys(int x, int y, int start, int length, String text);

	boolean setCursor(int x, int y);

	Position getCursor();

	/** Copies the positions offset .. offset + length - 1 into the first length slots of the buffers. */
	void getCharactersAndAttributes(char[] chars, int[] attributes, int offset, int length);

	void getCharactersAndAttributes(char[] chars, int[] attributes, int offset, int length, char replaceChar);

	Size getScreenSize();

	int getScreenLength();

	/** State bits: 1 keyboard locked, 2 input error, 8 insert mode. */
	int getSessionState();

	boolean isDisplayInSystemRequestMode();

	void refreshHostFields(HostFields fields);

	boolean isAutoReconnectSessionEnabled();

	String getLastError(boolean getAndClear);

	void setLastError(String error);

	String getDeviceName();

	boolean setInsertMode(boolean enabled);

	boolean isProcessingDataStream();

	boolean doesFieldHaveExtendedAttributes(HostField field);

	int getNewCharAttribute(HostField field);

	int getClientHostFieldFlags(HostField field);

	int getHomeAddress();

	boolean setHostField(HostField field, String data, int[] attributes);

	String getAllowedCharacters();

	boolean isFieldFormatted();
}
