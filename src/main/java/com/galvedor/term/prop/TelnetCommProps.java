package com.galvedor.term.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

/**
 * The Telnet connection settings of a terminal.
 */
public class TelnetCommProps extends PropCnr {

	public TelnetCommProps() {
	}

	public TelnetCommProps(final Atom name) {
		super(name);
	}

	@Override
	public TelnetCommProps clone() {
		try {
			return (TelnetCommProps) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError("Shouldn't be", e);
		}
	}

	public String getHost() {
		return getString(Atom.HOST);
	}

	public int getPort() {
		return getInt(Atom.PORT, 23);
	}

	public boolean isSecure() {
		return getBool(Atom.SSL);
	}

	public boolean isAutoReconnect() {
		return getBool("autoReconnect");
	}

	/** Milliseconds between two reconnect attempts. */
	public long getAutoReconnectInterval() {
		return getInt("autoReconnectInterval", 5000);
	}

	public int getAutoReconnectAttempts() {
		return getInt("autoReconnectAttempts", 3);
	}

	/** The EBCDIC code page, a JDK charset name; IBM037 when unset. */
	public String getHostCodepage() {
		return getString("hostCodepage", "IBM037");
	}

	/** The terminal types to offer, or null for the peer's default. */
	public String getTerminalTypes() {
		return getString("terminalTypes");
	}

	public String getLuName() {
		return getString("luName");
	}
}
