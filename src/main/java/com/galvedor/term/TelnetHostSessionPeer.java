package com.galvedor.term;

import com.galvedor.nio.SocketCommNIO;
import com.galvedor.term.prop.TerminalProps;
import com.galvedor.virtual.VirtualThreads;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * What the Telnet peers have in common: the connection through SocketCommNIO, opened off the
 * caller's thread, and the Telnet layer (BINARY and END-OF-RECORD both ways, TERMINAL-TYPE from
 * the terminal's list, records ending with IAC EOR). A connection that is no longer the current
 * one is ignored.
 */
public abstract class TelnetHostSessionPeer extends AbstractHostSessionPeer {
	protected static final int IAC = 255, DONT = 254, DO = 253, WONT = 252, WILL = 251, SB = 250, SE = 240, EOR = 239;
	protected static final int BINARY = 0, TTYPE = 24, EOR_OPT = 25;
	protected final TerminalProps props;
	private final String[] types;
	private volatile Connection conn;
	/** The terminal type last sent to the host, null before. */
	private volatile String terminalType;

	protected TelnetHostSessionPeer(HostSession session, TerminalProps props, String defaultType) {
		super(session, 80, 24);
		this.props = props;
		String t = props.getTerminalTypes();
		types = (t == null || t.isBlank() ? defaultType : t.trim()).split("[,;\\s]+");
	}

	/** Applies one complete record; called on the reader thread while holding the session. */
	protected abstract void onRecord(byte[] record);

	/** Called while holding the session once BINARY and END-OF-RECORD are on both ways. */
	protected void onNegotiated() {
	}

	/** Whether we agree to the host's DO of the option: BINARY, END-OF-RECORD, TERMINAL-TYPE. */
	protected boolean isOptionSupported(int option) {
		return option == BINARY || option == EOR_OPT || option == TTYPE;
	}

	/** Answers a subnegotiation other than TERMINAL-TYPE SEND; none by default. */
	protected void onSubnegotiation(byte[] sb) {
	}

	/** The failure reported when an open connection ends. */
	protected IOException dropCause(IOException cause) {
		return cause;
	}

	/** The charset of the host code page; IBM037 when the JDK does not know it. */
	protected Charset hostCharset() {
		try {
			return Charset.forName(props.getHostCodepage());
		} catch (RuntimeException e) {
			return Charset.forName("IBM037");
		}
	}

	protected String getTerminalType() {
		return terminalType;
	}

	public SocketCommNIO getComm() {
		Connection c = conn;
		return c != null ? c.comm : null;
	}

	public boolean isAutoReconnectSessionEnabled() {
		return props.isAutoReconnect();
	}

	/** Opens the connection off the caller's thread; the result arrives through HostSession. */
	public boolean connect() {
		Connection c = new Connection(new SocketCommNIO(props.getHost(), props.getPort(), props.isSecure()));
		conn = c;
		VirtualThreads.getVirtualThreads().startThread(c::open, "Telnet " + props.getHost());
		return true;
	}

	public boolean disconnect() {
		Connection c = conn;
		conn = null;
		if (c != null)
			c.comm.close();
		session.onConnectChange(this, false);
		return true;
	}

	/** Sends Telnet bytes as they are. */
	protected boolean sendTelnet(byte[] bytes) {
		Connection c = conn;
		return c != null && c.send(bytes);
	}

	/** Sends a record with IAC doubled and IAC EOR at the end. */
	protected boolean sendRecord(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 8);
		for (byte b : data) {
			out.write(b);
			if ((b & 0xFF) == IAC)
				out.write(IAC);
		}
		out.write(IAC);
		out.write(EOR);
		return sendTelnet(out.toByteArray());
	}

	/** The connection and its Telnet state. */
	private final class Connection implements SocketCommNIO.Handler {
		final SocketCommNIO comm;
		final boolean[] mine = new boolean[256], his = new boolean[256];
		final ByteArrayOutputStream record = new ByteArrayOutputStream(), sub = new ByteArrayOutputStream();
		int mode, command, typeIndex;
		boolean negotiated;

		Connection(SocketCommNIO comm) {
			this.comm = comm;
		}

		void open() {
			try {
				comm.connect(this);
			} catch (IOException e) {
				failed(e);
				return;
			}
			if (conn != this) // disconnected before the socket was open
				comm.close();
		}

		public void onData(byte[] buf, int len) {
			for (int i = 0; i < len; i++) {
				int b = buf[i] & 0xFF;
				switch (mode) {
					case 0: // data
						if (b == IAC)
							mode = 1;
						else
							record.write(b);
						break;
					case 1: // after IAC
						mode = 0;
						if (b == IAC)
							record.write(b);
						else if (b == EOR) {
							byte[] r = record.toByteArray();
							record.reset();
							synchronized (session) {
								if (conn == this)
									onRecord(r);
							}
						} else if (b >= WILL && b <= DONT) {
							command = b;
							mode = 2;
						} else if (b == SB) {
							sub.reset();
							mode = 3;
						}
						break;
					case 2: // option of WILL, WONT, DO, DONT
						mode = 0;
						option(command, b);
						break;
					case 3: // subnegotiation
						if (b == IAC)
							mode = 4;
						else
							sub.write(b);
						break;
					default: // IAC in subnegotiation
						mode = b == SE ? 0 : 3;
						if (b == SE)
							subnegotiation(sub.toByteArray());
						else
							sub.write(b);
				}
			}
		}

		/** Agrees to BINARY and EOR both ways and to the supported options of ours; refuses the rest. */
		private void option(int command, int option) {
			boolean ours = command == DO || command == DONT, enable = command == DO || command == WILL;
			boolean[] on = ours ? mine : his;
			if (enable && (ours ? isOptionSupported(option) : option == BINARY || option == EOR_OPT)) {
				if (!on[option]) {
					on[option] = true;
					send(new byte[] {(byte)IAC, (byte)(ours ? WILL : DO), (byte)option});
				}
			} else if (enable)
				send(new byte[] {(byte)IAC, (byte)(ours ? WONT : DONT), (byte)option});
			else if (on[option]) {
				on[option] = false;
				send(new byte[] {(byte)IAC, (byte)(ours ? WONT : DONT), (byte)option});
			}
			if (!negotiated && mine[BINARY] && mine[EOR_OPT] && his[BINARY] && his[EOR_OPT]) {
				negotiated = true;
				synchronized (session) {
					if (conn == this)
						onNegotiated();
				}
			}
		}

		/** Answers TERMINAL-TYPE SEND with the next type of the list, the last one repeated. */
		private void subnegotiation(byte[] sb) {
			if (sb.length < 2 || (sb[0] & 0xFF) != TTYPE || sb[1] != 1) {
				onSubnegotiation(sb);
				return;
			}
			String type = types[Math.min(typeIndex++, types.length - 1)];
			terminalType = type;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.writeBytes(new byte[] {(byte)IAC, (byte)SB, (byte)TTYPE, 0});
			out.writeBytes(type.getBytes(StandardCharsets.US_ASCII));
			out.writeBytes(new byte[] {(byte)IAC, (byte)SE});
			send(out.toByteArray());
		}

		boolean send(byte[] b) {
			try {
				comm.send(b, 0, b.length);
				return true;
			} catch (IOException e) {
				return false; // the reader reports the end
			}
		}

		public void onClosed(IOException cause) {
			failed(dropCause(cause));
		}

		private void failed(IOException cause) {
			synchronized (session) {
				if (conn != this)
					return;
				conn = null;
				session.onSessionFailure(TelnetHostSessionPeer.this, cause);
				session.onConnectChange(TelnetHostSessionPeer.this, false);
			}
		}
	}
}
