package com.galvedor.term.tn5250e;

import com.galvedor.term.HostField;
import com.galvedor.term.HostFields;
import com.galvedor.term.HostScreen;
import com.galvedor.term.HostSession;
import com.galvedor.term.TelnetHostSessionPeer;
import com.galvedor.term.prop.TerminalProps;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The TN5250 peer: Telnet with BINARY, END-OF-RECORD, TERMINAL-TYPE and NEW-ENVIRON (RFC 1205,
 * 2877, 4777), and the 5250 data stream in GDS records, through the platform's SocketCommNIO.
 * Input fields are kept as the format table: first data position to {length, FFW}, where the FFW
 * holds its first byte in bits 8-15 (0x2000 bypass, 0x1000 dup enable, 0x0800 MDT, 0x0700 shift)
 * and its second in bits 0-7 (0x80 auto enter, 0x20 monocase, 0x07 right adjust or fill).
 */
public class HostSession5250 extends TelnetHostSessionPeer {
	private static final int NEW_ENVIRON = 39;
	private static final byte ESC = 0x04;
	private static final int BYPASS = 0x2000, DUP = 0x1000, MDT = 0x0800, AUTO_ENTER = 0x80, MONOCASE = 0x20;
	private static final int AID_ENTER = 0xF1;
	/** HostScreen colours of green, white, red, red, turquoise, yellow, pink, blue. */
	private static final int[] COLORS = { 2, 15, 12, 12, 11, 14, 13, 9 };

	private final char[] dec = new char[256];
	private final Map<Character, Integer> enc = new HashMap<>();
	private boolean connected;
	/** The 5250 attribute byte of each position, 0 where there is none. */
	private byte[] fa;
	private final TreeMap<Integer, int[]> fields = new TreeMap<>();
	private boolean fieldsChanged, sysreq;
	/** Write address, insert cursor of the record (-1 none), home position, error row, last read command. */
	private int addr, ic, home = -1, errRow, readCmd;
	/** The message row as it was before an error or the System Request line took it. */
	private char[] lineChars;
	private byte[] lineFa;
	private int lineCursor;

	public HostSession5250(HostSession session, TerminalProps props) {
		super(session, props, "IBM-3179-2");
		byte[] all = new byte[256];
		for (int i = 0; i < 256; i++)
			all[i] = (byte)i;
		new String(all, hostCharset()).getChars(0, 256, dec, 0);
		for (int i = 255; i >= 0; i--)
			enc.put(dec[i], i);
		errRow = height - 1;
	}

	@Override
	protected void clearBuffer() {
		super.clearBuffer();
		fa = new byte[width * height];
	}

	public boolean is3270() {
		return false;
	}

	@Override
	public String getDeviceName() {
		return props.getLuName();
	}

	@Override
	public boolean isDisplayInSystemRequestMode() {
		return sysreq;
	}

	@Override
	public int getHomeAddress() {
		return home >= 0 ? home : next(-1);
	}

	public boolean connect() {
		connected = false;
		state = 1; // locked until the host reads
		return super.connect();
	}

	/** A dropped connection is reported as an EOFException. */
	protected IOException dropCause(IOException cause) {
		return cause instanceof EOFException ? cause : (IOException)new EOFException(cause.getMessage()).initCause(cause);
	}

	protected boolean isOptionSupported(int option) {
		return super.isOptionSupported(option) || option == NEW_ENVIRON;
	}

	/** Answers NEW-ENVIRON SEND with USERVAR DEVNAME. */
	protected void onSubnegotiation(byte[] s) {
		if (s.length < 2 || s[1] != 1 || s[0] != NEW_ENVIRON)
			return;
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.writeBytes(new byte[] { (byte)IAC, (byte)SB, s[0], 0 });
		String device = getDeviceName();
		if (device != null && !device.isEmpty()) {
			o.write(3);
			o.writeBytes("DEVNAME".getBytes(StandardCharsets.US_ASCII));
			o.write(1);
			o.writeBytes(device.getBytes(StandardCharsets.US_ASCII));
		}
		o.writeBytes(new byte[] { (byte)IAC, (byte)SE });
		sendTelnet(o.toByteArray());
	}

	/** Wraps 5250 data in a GDS record header and sends it as one Telnet record. */
	private boolean send(int flags, int opcode, byte[] data) {
		int n = 10 + data.length;
		ByteArrayOutputStream o = new ByteArrayOutputStream(n);
		o.writeBytes(new byte[] { (byte)(n >> 8), (byte)n, 0x12, (byte)0xA0, 0, 0, 4, (byte)flags, 0, (byte)opcode });
		o.writeBytes(data);
		return sendRecord(o.toByteArray());
	}

	// ---- 5250 data stream, host to display ----

	/** Applies one record (the base holds the session), then reports the screen, fields, cursor and state. */
	protected void onRecord(byte[] r) {
		if (!connected) { // the first record ends the negotiation
			connected = true;
			session.onConnectChange(this, true);
		}
		int oldState = state;
		beginRecord();
		fieldsChanged = false;
		ic = -1;
		try {
			apply(r);
		} finally {
			paint();
			screenChanged(0, chars.length - 1);
			if (fieldsChanged)
				session.onFieldChange(this);
			moveCursor(ic >= 0 ? ic : cursor);
			if (state != oldState)
				session.onStateChange(this);
			endRecord();
		}
	}

	private void apply(byte[] r) {
		int n = r.length;
		if (n < 10 || r[2] != 0x12 || r[3] != (byte)0xA0)
			return;
		if (r[9] == 4) // Save Screen operation
			saveScreen();
		for (int p = 6 + (r[6] & 0xFF); p + 1 < n;) {
			if (r[p] != ESC) {
				p++;
				continue;
			}
			int cmd = r[p + 1] & 0xFF;
			p += 2;
			switch (cmd) {
			case 0x40: // Clear Unit
				clearBuffer();
				fields.clear();
				fieldsChanged = true;
				addr = cursor = 0;
				home = -1;
				errRow = height - 1;
				lineChars = null;
				sysreq = false;
				state |= 1;
				break;
			case 0x50: // Clear Format Table
				fields.clear();
				fieldsChanged = true;
				state |= 1;
				break;
			case 0x11:
				p = writeToDisplay(r, p);
				break;
			case 0x21:
				p = writeErrorCode(r, p);
				break;
			case 0x42: // Read Input Fields
			case 0x52: // Read MDT Fields
			case 0x82: // Read MDT Alternate
				readCmd = cmd;
				p += 2;
				if ((state & 2) == 0)
					state &= ~1;
				if (ic < 0 && home < 0 && !fields.isEmpty())
					ic = next(-1);
				break;
			case 0x02:
				saveScreen();
				break;
			case 0x12: // Restore Screen: the saved stream follows and rebuilds the screen
				break;
			default:
				return;
			}
		}
	}

	private int at(byte[] r, int p) {
		return Math.floorMod(((r[p] & 0xFF) - 1) * width + (r[p + 1] & 0xFF) - 1, chars.length);
	}

	/** Writes a data byte at the write address: 0x20-0x3F is a display attribute, else an EBCDIC character. */
	private void put(int b) {
		boolean attribute = b >= 0x20 && b < 0x40;
		fa[addr] = (byte)(attribute ? b : 0);
		chars[addr] = attribute ? 0 : dec[b];
		addr = (addr + 1) % chars.length;
	}

	private int writeToDisplay(byte[] r, int p) {
		int cc1 = r[p] & 0xFF, cc2 = r[p + 1] & 0xFF, m = cc1 >> 5;
		p += 2;
		if (m != 0) { // lock the keyboard, then reset MDT flags and null fields as the control character asks
			state |= 1;
			for (Map.Entry<Integer, int[]> e : fields.entrySet()) {
				int[] f = e.getValue();
				boolean bypass = (f[1] & BYPASS) != 0;
				if (!bypass && (m >= 6 || m >= 4 && (f[1] & MDT) != 0))
					Arrays.fill(chars, e.getKey(), e.getKey() + f[0], (char)0);
				if (m == 3 || m == 7 || !bypass && (m == 2 || m == 5 || m == 6))
					f[1] &= ~MDT;
			}
		}
		if ((cc2 & 0x08) != 0 && (state & 2) == 0)
			state &= ~1;
		if ((cc2 & 0x04) != 0)
			session.soundAlarm(this);
		while (p < r.length && r[p] != ESC) {
			int b = r[p++] & 0xFF;
			switch (b) {
			case 0x11: // Set Buffer Address
				addr = at(r, p);
				p += 2;
				break;
			case 0x13: // Insert Cursor
				ic = home = at(r, p);
				p += 2;
				break;
			case 0x14: // Move Cursor
				ic = at(r, p);
				p += 2;
				break;
			case 0x02: { // Repeat to Address, the address included
				int to = at(r, p), c = r[p + 2] & 0xFF;
				p += 3;
				boolean last;
				do {
					last = addr == to;
					put(c);
				} while (!last);
				break;
			}
			case 0x01: { // Start of Header: its fourth byte is the error row; the format table starts anew
				int l = r[p] & 0xFF;
				if (l >= 4 && (r[p + 4] & 0xFF) > 0 && (r[p + 4] & 0xFF) <= height)
					errRow = (r[p + 4] & 0xFF) - 1;
				p += 1 + l;
				fields.clear();
				fieldsChanged = true;
				break;
			}
			case 0x1D:
				p = startField(r, p);
				break;
			case 0x12: // Write Extended Attribute: not kept
				p += 2;
				break;
			case 0x15: // Write Structured Field: skipped
				p += (r[p] & 0xFF) << 8 | r[p + 1] & 0xFF;
				break;
			default:
				put(b);
			}
		}
		return p;
	}

	/** SF: optional FFW, field control words, the attribute (at the write address), the length. */
	private int startField(byte[] r, int p) {
		int ffw = 0;
		if ((r[p] & 0xC0) == 0x40) {
			ffw = (r[p] & 0xFF) << 8 | r[p + 1] & 0xFF;
			p += 2;
		}
		while ((r[p] & 0xC0) == 0x80)
			p += 2;
		put(r[p++] & 0xFF);
		if (ffw != 0) {
			fields.put(addr, new int[] { (r[p] & 0xFF) << 8 | r[p + 1] & 0xFF, ffw });
			fieldsChanged = true;
		}
		return p + 2;
	}

	/** Shows the message on the error row, keeping the row for Reset, and sets the input error. */
	private int writeErrorCode(byte[] r, int p) {
		openLine();
		int a = addr;
		addr = errRow * width + 1;
		while (p < r.length && r[p] != ESC) {
			int b = r[p++] & 0xFF;
			if (b == 0x13) {
				ic = at(r, p);
				p += 2;
			} else
				put(b);
		}
		addr = a;
		state |= 3;
		return p;
	}

	/** Keeps the error row (once) and blanks it behind a normal attribute. */
	private void openLine() {
		int s = errRow * width;
		if (lineChars == null) {
			lineChars = Arrays.copyOfRange(chars, s, s + width);
			lineFa = Arrays.copyOfRange(fa, s, s + width);
			lineCursor = cursor;
		}
		Arrays.fill(chars, s, s + width, (char)0);
		Arrays.fill(fa, s, s + width, (byte)0);
		fa[s] = 0x20;
	}

	private void closeLine() {
		if (lineChars == null)
			return;
		System.arraycopy(lineChars, 0, chars, errRow * width, width);
		System.arraycopy(lineFa, 0, fa, errRow * width, width);
		lineChars = null;
		paint();
		screenChanged(0, chars.length - 1);
		moveCursor(lineCursor);
	}

	/** Derives the HostScreen attributes from the 5250 attribute bytes and the input fields. */
	private void paint() {
		int cur = 0x20;
		for (int i = 0; i < chars.length; i++) {
			int a = fa[i] & 0xFF;
			if (a != 0)
				cur = a;
			int k = (cur >> 2 & 6) | (cur >> 1 & 1);
			int v = COLORS[k];
			if ((cur & 7) == 7)
				v |= HostScreen.ATTR_HIDDEN;
			else
				v |= ((cur & 1) != 0 ? HostScreen.ATTR_REVERSE : 0) | ((cur & 4) != 0 ? HostScreen.ATTR_UNDERLINE : 0) | (k == 1 ? HostScreen.ATTR_INTENSIFIED : 0);
			Map.Entry<Integer, int[]> f = field(i);
			if (a != 0)
				v |= HostScreen.ATTR_FIELD_START | HostScreen.ATTR_PROTECTED;
			else if (f == null || (f.getValue()[1] & BYPASS) != 0)
				v |= HostScreen.ATTR_PROTECTED;
			attrs[i] = v;
		}
	}

	/** Answers Save Screen with a stream that rebuilds the screen when the host sends it back. */
	private void saveScreen() {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.writeBytes(new byte[] { ESC, 0x40, ESC, 0x11, 0, 0, 0x01, 4, 0, 0, 0, (byte)(errRow + 1), 0x11, 1, 1 });
		for (int i = 0; i < chars.length; i++) {
			int a = fa[i] & 0xFF;
			int[] f = fields.get(i + 1);
			if (a != 0 && f != null)
				o.writeBytes(new byte[] { 0x1D, (byte)(f[1] >> 8), (byte)f[1], (byte)a, (byte)(f[0] >> 8), (byte)f[0] });
			else
				o.write(a != 0 ? a : ebcdic(chars[i]));
		}
		o.writeBytes(new byte[] { 0x13, (byte)(cursor / width + 1), (byte)(cursor % width + 1) });
		send(0, 4, o.toByteArray());
	}

	private int ebcdic(char c) {
		Integer b = enc.get(c);
		return b == null ? 0x6F : b;
	}

	// ---- the fields ----

	/** The input field covering the position, or null. */
	private Map.Entry<Integer, int[]> field(int pos) {
		Map.Entry<Integer, int[]> e = fields.floorEntry(pos);
		return e != null && pos < e.getKey() + e.getValue()[0] ? e : null;
	}

	/** The end of the positions that take data: a signed numeric field keeps its last one for the sign. */
	private static int end(Map.Entry<Integer, int[]> e) {
		return e.getKey() + e.getValue()[0] - (signed(e.getValue()) ? 1 : 0);
	}

	private static boolean signed(int[] f) {
		return (f[1] >> 8 & 7) == 7;
	}

	/** The first input field after the position, wrapping to the first one; 0 without fields. */
	private int next(int pos) {
		int first = -1;
		for (Map.Entry<Integer, int[]> e : fields.entrySet())
			if ((e.getValue()[1] & BYPASS) == 0) {
				if (first < 0)
					first = e.getKey();
				if (e.getKey() > pos)
					return e.getKey();
			}
		return Math.max(first, 0);
	}

	/** The last input field before the position, wrapping to the last one. */
	private int previous(int pos) {
		int last = -1, found = -1;
		for (Map.Entry<Integer, int[]> e : fields.entrySet())
			if ((e.getValue()[1] & BYPASS) == 0) {
				last = e.getKey();
				if (last < pos)
					found = last;
			}
		return found >= 0 ? found : Math.max(last, 0);
	}

	public void refreshHostFields(HostFields hostFields) {
		for (Map.Entry<Integer, int[]> e : fields.entrySet()) {
			int p = e.getKey();
			hostFields.add(new HostField(p, width, e.getValue()[0], (e.getValue()[1] & BYPASS) != 0,
					(fa[(p + chars.length - 1) % chars.length] & 7) == 7));
		}
	}

	@Override
	public boolean doesHostNeedFieldExit(int x, int y, int start, int length, String text) {
		Map.Entry<Integer, int[]> e = field(x + y * width);
		return e != null && (signed(e.getValue()) || (e.getValue()[1] & 7) >= 5);
	}

	/** Types the text at the position, then Field Exit while the cursor is still in that field. */
	@Override
	public boolean setHostStringAsKeys(int x, int y, int start, int length, String text) {
		Map.Entry<Integer, int[]> e = field(x + y * width);
		if (!setHostString(x, y, start, length, text))
			return false;
		Map.Entry<Integer, int[]> now = field(cursor);
		return e == null || now == null || now.getValue() != e.getValue() || cursor <= x + y * width && length > 0 || sendKey(48);
	}

	// ---- keyboard ----

	private boolean go(int pos) {
		moveCursor(pos);
		return true;
	}

	/** An operator error: the keyboard locks with the input error until Reset. */
	private boolean error() {
		setState(state | 3);
		return false;
	}

	public boolean sendCharacterString(String text) {
		for (int i = 0; i < text.length(); i++)
			if (!type(text.charAt(i)))
				return false;
		return true;
	}

	private boolean type(char c) {
		if (sysreq) {
			if (cursor / width != errRow || cursor % width == 0)
				return false;
			chars[cursor] = c;
			screenChanged(cursor, cursor);
			return go(cursor + 1 < (errRow + 1) * width ? cursor + 1 : cursor);
		}
		if ((state & 3) != 0)
			return false;
		Map.Entry<Integer, int[]> e = field(cursor);
		if (e == null)
			return error();
		int[] f = e.getValue();
		int t = f[1] >> 8 & 7, end = end(e);
		if ((f[1] & MONOCASE) != 0)
			c = Character.toUpperCase(c);
		boolean digit = c >= '0' && c <= '9';
		boolean ok = t == 1 ? Character.isLetter(c) || ",.- ".indexOf(c) >= 0
				: t == 3 ? digit || "+,.- ".indexOf(c) >= 0 : t == 5 || t == 7 ? digit : true;
		if ((f[1] & BYPASS) != 0 || cursor >= end || !ok)
			return error();
		if ((state & 8) != 0) {
			if (chars[end - 1] > ' ')
				return error();
			System.arraycopy(chars, cursor, chars, cursor + 1, end - 1 - cursor);
		}
		chars[cursor] = c;
		f[1] |= MDT;
		screenChanged(cursor, end - 1);
		if (cursor + 1 < end)
			return go(cursor + 1);
		if ((f[1] & AUTO_ENTER) != 0)
			return sendAid(AID_ENTER);
		return go(t == 7 ? end : next(e.getKey()));
	}

	public boolean sendKey(int key) {
		if (sysreq) {
			if (key == 0)
				return sendSystemRequest();
			if (key == 12) {
				sysreq = false;
				closeLine();
				return true;
			}
			return false;
		}
		switch (key) {
		case 12: // Reset
			if ((state & 2) != 0)
				closeLine();
			setState(state & ((state & 2) != 0 ? ~11 : ~8));
			return true;
		case 57: // Attention
			return send(0x40, 0, new byte[0]) && lock();
		case 63: // System Request: its input line replaces the error row
			setState(state & ~2);
			sysreq = true;
			openLine();
			paint();
			screenChanged(0, chars.length - 1);
			return go(errRow * width + 1);
		case 38: // Insert
			return setInsertMode((state & 8) == 0);
		}
		int aid = key == 0 ? AID_ENTER : key >= 1 && key <= 10 ? 0x30 + key : key == 13 || key == 14 ? 0x2E + key
				: key >= 15 && key <= 26 ? 0xA2 + key : key == 30 ? 0xBD : key == 45 ? 0xF5 : key == 46 ? 0xF4
				: key == 47 ? 0xF3 : 0;
		if (aid != 0)
			return sendAid(aid);
		if ((state & 3) != 0)
			return false;
		int len = chars.length;
		Map.Entry<Integer, int[]> e = field(cursor);
		switch (key) {
		case 31: // Tab
			return go(next(cursor));
		case 32: // Backtab
			return go(e != null && cursor > e.getKey() ? e.getKey() : previous(e != null ? e.getKey() : cursor));
		case 33: // Home
			return go(getHomeAddress());
		case 34: // New Line
			return go(next((cursor / width + 1) * width - 1));
		case 39: // Cursor Left
		case 43: // Backspace
			return go((cursor + len - 1) % len);
		case 40:
			return go((cursor + 1) % len);
		case 41:
			return go((cursor + len - width) % len);
		case 42:
			return go((cursor + width) % len);
		case 36: // Erase Input
			for (Map.Entry<Integer, int[]> entry : fields.entrySet())
				if ((entry.getValue()[1] & BYPASS) == 0) {
					Arrays.fill(chars, entry.getKey(), entry.getKey() + entry.getValue()[0], (char)0);
					entry.getValue()[1] |= MDT;
				}
			screenChanged(0, len - 1);
			return go(next(-1));
		case 50: // Field Mark
			return type(dec[0x1E]);
		}
		if (key != 44 && key != 35 && key != 37 && key != 48 && key != 49 && key != 90 && key != 91)
			return false;
		if (e == null || (e.getValue()[1] & BYPASS) != 0)
			return error();
		int p = e.getKey(), end = end(e);
		int[] f = e.getValue();
		int c = Math.min(cursor, end);
		switch (key) {
		case 44: { // End: after the last character of the field
			int i = end;
			while (i > p && chars[i - 1] == 0)
				i--;
			return go(Math.min(i, end - 1));
		}
		case 35: // Erase EOF
			Arrays.fill(chars, c, end, (char)0);
			break;
		case 37: // Delete
			if (c < end) {
				System.arraycopy(chars, c + 1, chars, c, end - c - 1);
				chars[end - 1] = 0;
			}
			break;
		case 49: // Dup
			if ((f[1] & DUP) == 0)
				return error();
			Arrays.fill(chars, c, end, dec[0x1C]);
			f[1] |= MDT;
			screenChanged(p, p + f[0] - 1);
			return go(next(p));
		default:
			return fieldExit(key, e);
		}
		f[1] |= MDT;
		screenChanged(p, p + f[0] - 1);
		return true;
	}

	/** Field Exit (48), Field Minus (90) and Field Plus (91): erase to the end, adjust, sign, leave the field. */
	private boolean fieldExit(int key, Map.Entry<Integer, int[]> e) {
		int p = e.getKey(), end = end(e), t = e.getValue()[1] >> 8 & 7, adjust = e.getValue()[1] & 7;
		if (key != 48 && t != 3 && t != 7)
			return error();
		Arrays.fill(chars, Math.min(cursor, end), end, (char)0);
		if (t == 7 || adjust == 5 || adjust == 6) { // right adjust, zero fill for 5
			String s = new String(chars, p, end - p).replace("\0", "");
			Arrays.fill(chars, p, end, adjust == 5 ? '0' : ' ');
			s.getChars(0, s.length(), chars, end - s.length());
		}
		if (t == 7)
			chars[end] = key == 90 ? '-' : ' ';
		else if (key == 90 && end > p && chars[end - 1] >= '0' && chars[end - 1] <= '9')
			chars[end - 1] = dec[0xD0 | chars[end - 1] - '0']; // negative zone in the last digit
		e.getValue()[1] |= MDT;
		screenChanged(p, p + e.getValue()[0] - 1);
		return (e.getValue()[1] & AUTO_ENTER) != 0 ? sendAid(AID_ENTER) : go(next(p));
	}

	private boolean lock() {
		setState(state | 1);
		return true;
	}

	// ---- display to host ----

	/** Sends the AID with the cursor row and column and the fields the last read command asks for. */
	private boolean sendAid(int aid) {
		if ((state & 3) != 0)
			return false;
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.writeBytes(new byte[] { (byte)(cursor / width + 1), (byte)(cursor % width + 1), (byte)aid });
		if (aid != 0xBD && aid != 0xF3) // Clear and Help carry no fields
			for (Map.Entry<Integer, int[]> e : fields.entrySet()) {
				int p = e.getKey();
				int[] f = e.getValue();
				if (readCmd == 0x42 || (f[1] & MDT) != 0 && (f[1] & BYPASS) == 0) {
					if (readCmd != 0x42)
						o.writeBytes(new byte[] { 0x11, (byte)(p / width + 1), (byte)(p % width + 1) });
					byte[] b = new byte[end(e) - p];
					for (int i = 0; i < b.length; i++)
						b[i] = (byte)ebcdic(chars[p + i]);
					// signed numeric: the sign position is not sent, a negative value has zone D in its last digit
					if (signed(f) && chars[p + b.length] == '-' && b.length > 0 && (b[b.length - 1] & 0xF0) == 0xF0)
						b[b.length - 1] = (byte)(0xD0 | b[b.length - 1] & 0x0F);
					o.writeBytes(b);
				}
			}
		return send(0, 3, o.toByteArray()) && lock();
	}

	/** Sends the text of the System Request line with the SRQ flag and gives the row back. */
	private boolean sendSystemRequest() {
		int s = errRow * width + 1;
		String text = new String(chars, s, width - 1).replace('\0', ' ').trim();
		sysreq = false;
		closeLine();
		byte[] b = new byte[text.length()];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte)ebcdic(text.charAt(i));
		return send(0x04, 0, b) && lock();
	}
}
