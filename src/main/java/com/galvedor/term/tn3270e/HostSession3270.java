package com.galvedor.term.tn3270e;

import com.galvedor.term.HostField;
import com.galvedor.term.HostFields;
import com.galvedor.term.HostScreen;
import com.galvedor.term.HostSession;
import com.galvedor.term.TelnetHostSessionPeer;
import com.galvedor.term.prop.TerminalProps;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The TN3270 peer: Telnet (BINARY, END-OF-RECORD, TERMINAL-TYPE) through SocketCommNIO, the 3270
 * data stream both ways in the EBCDIC code page of the terminal, and the local keys of a 3270.
 */
public class HostSession3270 extends TelnetHostSessionPeer {
	private static final int SF = 0x1D, SFE = 0x29, SBA = 0x11, SA = 0x28, IC = 0x13, PT = 0x05, RA = 0x3C;
	private static final int EUA = 0x12, MF = 0x2C, GE = 0x08, AID_NONE = 0x60, AID_CLEAR = 0x6D;
	/** The 6-bit codes of 12-bit addresses and attribute bytes. */
	private static final int[] CODES = {
		0x40, 0xC1, 0xC2, 0xC3, 0xC4, 0xC5, 0xC6, 0xC7, 0xC8, 0xC9, 0x4A, 0x4B, 0x4C, 0x4D, 0x4E, 0x4F,
		0x50, 0xD1, 0xD2, 0xD3, 0xD4, 0xD5, 0xD6, 0xD7, 0xD8, 0xD9, 0x5A, 0x5B, 0x5C, 0x5D, 0x5E, 0x5F,
		0x60, 0x61, 0xE2, 0xE3, 0xE4, 0xE5, 0xE6, 0xE7, 0xE8, 0xE9, 0x6A, 0x6B, 0x6C, 0x6D, 0x6E, 0x6F,
		0xF0, 0xF1, 0xF2, 0xF3, 0xF4, 0xF5, 0xF6, 0xF7, 0xF8, 0xF9, 0x7A, 0x7B, 0x7C, 0x7D, 0x7E, 0x7F};
	/** HostScreen colours of the 3270 colours 0xF0 .. 0xFF (0xF0 neutral gives the default). */
	private static final int[] COLOURS = {7, 9, 12, 13, 10, 11, 14, 15, 0, 1, 6, 5, 2, 3, 8, 15};
	/** Box-drawing characters of the graphic escape set and their codes. */
	private static final String GE_CHARS = "\u2502\u2500\u2514\u250C\u251C\u2534\u253C\u2518\u2510\u2524\u252C";
	private static final int[] GE_CODES = {0x85, 0xA2, 0xC4, 0xC5, 0xC6, 0xC7, 0xD3, 0xD4, 0xD5, 0xD6, 0xD7};

	public final Display3270 display = new Display3270();
	private final Charset charset;
	private final char[] decode = new char[256];
	/** Character attribute set by SA during a write. */
	private int charAttr;

	public HostSession3270(HostSession session, TerminalProps props) {
		super(session, props, "IBM-3278-2");
		charset = hostCharset();
		for (int i = 1; i < 256; i++)
			decode[i] = i < 0x40 && i != 0x1C && i != 0x1E ? ' ' : new String(new byte[] {(byte)i}, charset).charAt(0);
		display.reset(width, height);
	}

	@Override
	protected void clearBuffer() {
		super.clearBuffer();
		if (display != null)
			display.reset(width, height);
	}

	public boolean is3270() {
		return true;
	}

	public boolean connect() {
		String host = props.getHost();
		if (host == null || host.isEmpty()) {
			setLastError("No host");
			return false;
		}
		setState(1); // locked until the host restores the keyboard
		return super.connect();
	}

	protected void onNegotiated() {
		session.onConnectChange(this, true);
	}

	/** The alternate screen size of the model of the terminal type sent, model 2 before. */
	private int[] altSize() {
		String type = getTerminalType();
		Matcher m = Pattern.compile("327[89]-(\\d)").matcher(type != null ? type : "");
		int model = m.find() ? m.group(1).charAt(0) - '0' : 2;
		return new int[] {model == 5 ? 132 : 80, model == 3 ? 32 : model == 4 ? 43 : model == 5 ? 27 : 24};
	}

	/** Applies one inbound 3270 record (the base holds the session). */
	protected void onRecord(byte[] r) {
		if (r.length == 0)
			return;
		beginRecord();
		try {
			switch (r[0] & 0xFF) {
				case 0xF1: case 0x01: // Write
					write(r, 0, 0);
					break;
				case 0xF5: case 0x05: // Erase/Write
					write(r, 80, 24);
					break;
				case 0x7E: case 0x0D: { // Erase/Write Alternate
					int[] alt = altSize();
					write(r, alt[0], alt[1]);
					break;
				}
				case 0xF2: case 0x02: // Read Buffer
					sendRecord(readBuffer());
					break;
				case 0xF6: case 0x06: case 0x6E: case 0x0E: // Read Modified (All)
					sendRecord(readModified(AID_NONE));
					break;
				case 0xF3: case 0x11: // Write Structured Field
					structuredFields(r);
					break;
			}
		} catch (RuntimeException e) {
			setLastError("Bad 3270 data stream: " + e);
		} finally {
			endRecord();
		}
	}

	private void write(byte[] r, int eraseWidth, int eraseHeight) {
		if (eraseWidth > 0)
			resize(eraseWidth, eraseHeight);
		int[] fa = display.fieldAttrs, ext = display.displayAttrs;
		int size = fa.length, wcc = r.length > 1 ? r[1] & 0xFF : 0;
		if ((wcc & 1) != 0) { // reset the modified data tags
			for (int i = 0; i < size; i++)
				fa[i] &= fa[i] < 0 ? -1 : ~1;
		}
		boolean fieldsChanged = eraseWidth > 0, afterText = false;
		int ba = eraseWidth > 0 ? 0 : cursor, newCursor = ba;
		charAttr = 0;
		for (int i = 2; i < r.length; i++) {
			int b = r[i] & 0xFF;
			boolean text = false;
			switch (b) {
				case SF:
					fa[ba] = r[++i] & 0x3F;
					ext[ba] = chars[ba] = 0;
					ba = (ba + 1) % size;
					fieldsChanged = true;
					break;
				case SFE: case MF: {
					int f = b == SFE ? 0 : fa[ba], e = b == SFE ? 0 : ext[ba];
					for (int n = r[++i] & 0xFF; n > 0; n--) {
						int type = r[++i] & 0xFF, value = r[++i] & 0xFF;
						if (type == 0xC0)
							f = value & 0x3F;
						else
							e = extended(e, type, value);
					}
					if (f >= 0 && (b == SFE || fa[ba] >= 0)) {
						fa[ba] = f;
						ext[ba] = e;
						chars[ba] = 0;
						fieldsChanged = true;
					}
					ba = (ba + 1) % size;
					break;
				}
				case SBA:
					ba = address(r[++i], r[++i]) % size;
					break;
				case SA:
					charAttr = extended(charAttr, r[++i] & 0xFF, r[++i] & 0xFF);
					break;
				case IC:
					newCursor = ba;
					break;
				case PT: {
					int p = ba;
					while (afterText && p < size && fa[p] < 0)
						chars[p++] = 0;
					while (p < size && !isUnprotectedStart(p))
						p++;
					ba = p < size ? (p + 1) % size : 0;
					break;
				}
				case RA: {
					int stop = address(r[++i], r[++i]) % size, c = r[++i] & 0xFF;
					char ch = c == GE ? geChar(r[++i] & 0xFF) : decode[c];
					do {
						fieldsChanged |= put(ba, ch);
						ba = (ba + 1) % size;
					} while (ba != stop);
					break;
				}
				case EUA: {
					int stop = address(r[++i], r[++i]) % size;
					do {
						if (fa[ba] < 0 && (display.getFieldAttribute(ba) & 0x20) == 0)
							chars[ba] = 0;
						ba = (ba + 1) % size;
					} while (ba != stop);
					break;
				}
				case GE:
					fieldsChanged |= put(ba, geChar(r[++i] & 0xFF));
					ba = (ba + 1) % size;
					text = true;
					break;
				default:
					fieldsChanged |= put(ba, decode[b]);
					ba = (ba + 1) % size;
					text = true;
			}
			afterText = text;
		}
		paint();
		screenChanged(0, size - 1);
		if (fieldsChanged)
			session.onFieldChange(this);
		if (newCursor != cursor || eraseWidth > 0)
			moveCursor(newCursor);
		if ((wcc & 4) != 0)
			session.soundAlarm(this);
		if ((wcc & 2) != 0) // keyboard restore
			setState(state & ~1);
	}

	/** Writes a character; true when it replaced a field attribute. */
	private boolean put(int pos, char c) {
		boolean wasAttribute = display.fieldAttrs[pos] >= 0;
		display.fieldAttrs[pos] = -1;
		display.displayAttrs[pos] = charAttr;
		chars[pos] = c;
		return wasAttribute;
	}

	/** Sets an extended attribute (0x41 highlight, 0x42 colour, 0x00 all reset) in colour | highlight << 8. */
	private static int extended(int attr, int type, int value) {
		if (type == 0x00)
			return 0;
		if (type == 0x41)
			return (attr & 0xFF) | value << 8;
		if (type == 0x42)
			return (attr & ~0xFF) | value;
		return attr;
	}

	private char geChar(int code) {
		for (int i = 0; i < GE_CODES.length; i++) {
			if (GE_CODES[i] == code)
				return GE_CHARS.charAt(i);
		}
		return decode[code];
	}

	/** Decodes a 12-bit or 14-bit buffer address. */
	private static int address(byte b1, byte b2) {
		if ((b1 & 0xC0) == 0)
			return (b1 & 0x3F) << 8 | b2 & 0xFF;
		return (b1 & 0x3F) << 6 | b2 & 0x3F;
	}

	/** Computes the HostScreen attributes of every position from the field and extended attributes. */
	private void paint() {
		int[] fa = display.fieldAttrs, ext = display.displayAttrs;
		int size = fa.length, at = display.attributePosition(size - 1);
		for (int i = 0; i < size; i++) {
			if (fa[i] >= 0)
				at = i;
			int f = at < 0 ? 0 : fa[at], fieldExt = at < 0 ? 0 : ext[at];
			int colour = (ext[i] & 0xFF) != 0 ? ext[i] & 0xFF : fieldExt & 0xFF;
			int highlight = (ext[i] >> 8) != 0 ? ext[i] >> 8 : fieldExt >> 8;
			int a = colour >= 0xF0 ? COLOURS[colour & 0x0F] : HostScreen.DEFAULT_ATTRIBUTE;
			if ((f & 0x20) != 0)
				a |= HostScreen.ATTR_PROTECTED;
			if ((f & 0x0C) == 0x0C)
				a |= HostScreen.ATTR_HIDDEN;
			else if ((f & 0x0C) == 0x08)
				a |= HostScreen.ATTR_INTENSIFIED;
			if (fa[i] >= 0)
				a |= HostScreen.ATTR_FIELD_START;
			if (highlight == 0xF2)
				a |= HostScreen.ATTR_REVERSE;
			else if (highlight == 0xF4)
				a |= HostScreen.ATTR_UNDERLINE;
			attrs[i] = a;
		}
	}

	/** Answers a Read Partition Query (or Query List) in the Write Structured Field. */
	private void structuredFields(byte[] r) {
		for (int i = 1; i + 2 < r.length;) {
			int length = (r[i] & 0xFF) << 8 | r[i + 1] & 0xFF;
			if (length == 0)
				length = r.length - i;
			if (length < 3)
				break;
			if (r[i + 2] == 0x01 && i + 4 < r.length && (r[i + 4] == 0x02 || r[i + 4] == 0x03))
				queryReply();
			i += length;
		}
	}

	private void queryReply() {
		int[] alt = altSize();
		int w = alt[0], h = alt[1];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x88);
		queryReply(out, 0x80, 0x80, 0x81, 0x86, 0x87, 0xA6); // summary
		queryReply(out, 0x81, 0x01, 0x00, w >> 8, w, h >> 8, h, 0x01, 0x00, 0x0A, 0x02, 0xE5, 0x00, 0x02, 0x00, 0x6F,
				0x09, 0x0C, w * h >> 8, w * h); // usable area
		queryReply(out, 0x86, 0x00, 0x08, 0x00, 0xF4, 0xF1, 0xF1, 0xF2, 0xF2, 0xF3, 0xF3, 0xF4, 0xF4, 0xF5, 0xF5, 0xF6,
				0xF6, 0xF7, 0xF7); // colour
		queryReply(out, 0x87, 0x04, 0x00, 0xF0, 0xF1, 0xF1, 0xF2, 0xF2, 0xF4, 0xF4); // highlight
		queryReply(out, 0xA6, 0x00, 0x00, 0x0B, 0x01, 0x00, 0x00, 80, 0x00, 24, w >> 8, w, h >> 8, h); // implicit partition
		sendRecord(out.toByteArray());
	}

	private static void queryReply(ByteArrayOutputStream out, int code, int... data) {
		int length = data.length + 4;
		out.write(length >> 8);
		out.write(length);
		out.write(0x81);
		out.write(code);
		for (int d : data)
			out.write(d);
	}

	/** AID, cursor and the modified fields (only the AID for PA keys and Clear). */
	private byte[] readModified(int aid) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(aid);
		if (aid == 0x6C || aid == 0x6E || aid == 0x6B || aid == AID_CLEAR)
			return out.toByteArray();
		writeAddress(out, cursor);
		int[] fa = display.fieldAttrs;
		int size = fa.length;
		boolean formatted = false;
		for (int i = 0; i < size; i++) {
			if (fa[i] < 0)
				continue;
			formatted = true;
			if ((fa[i] & 1) == 0)
				continue;
			out.write(SBA);
			writeAddress(out, (i + 1) % size);
			for (int p = (i + 1) % size; fa[p] < 0; p = (p + 1) % size) {
				if (chars[p] != 0)
					writeChar(out, chars[p]);
			}
		}
		for (int p = 0; !formatted && p < size; p++) {
			if (chars[p] != 0)
				writeChar(out, chars[p]);
		}
		return out.toByteArray();
	}

	private byte[] readBuffer() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(AID_NONE);
		writeAddress(out, cursor);
		for (int p = 0; p < chars.length; p++) {
			if (display.fieldAttrs[p] >= 0) {
				out.write(SF);
				out.write(CODES[display.fieldAttrs[p]]);
			} else
				writeChar(out, chars[p]);
		}
		return out.toByteArray();
	}

	private void writeChar(ByteArrayOutputStream out, char c) {
		int ge = GE_CHARS.indexOf(c);
		if (c == 0)
			out.write(0);
		else if (ge >= 0) {
			out.write(GE);
			out.write(GE_CODES[ge]);
		} else
			out.write(String.valueOf(c).getBytes(charset)[0]);
	}

	private void writeAddress(ByteArrayOutputStream out, int address) {
		if (chars.length > 4096) {
			out.write(address >> 8 & 0x3F);
			out.write(address);
		} else {
			out.write(CODES[address >> 6 & 0x3F]);
			out.write(CODES[address & 0x3F]);
		}
	}

	/** The AID of a HostSendKeys index, or -1. */
	private static int aid(int key) {
		if (key == 0)
			return 0x7D;
		if (key >= 1 && key <= 10)
			return key == 10 ? 0x7A : 0xF0 + key;
		if (key >= 13 && key <= 26) {
			int pf = key - 2;
			return pf <= 12 ? 0x70 + pf : pf <= 21 ? 0xC1 + pf - 13 : 0x4A + pf - 22;
		}
		switch (key) {
			case 27: return 0x6C;
			case 28: return 0x6E;
			case 29: return 0x6B;
			case 30: return AID_CLEAR;
		}
		return -1;
	}

	private boolean isUnprotectedStart(int p) {
		int[] fa = display.fieldAttrs;
		return fa[p] >= 0 && (fa[p] & 0x20) == 0 && fa[(p + 1) % fa.length] < 0;
	}

	/** The first data position of the next unprotected field whose attribute is at or after from, or -1. */
	private int nextUnprotected(int from) {
		int size = chars.length;
		for (int k = 0; k < size; k++) {
			int p = (from + k) % size;
			if (isUnprotectedStart(p))
				return (p + 1) % size;
		}
		return -1;
	}

	/** The number of data positions from pos to the end of its field (to the buffer end when unformatted). */
	private int fieldRest(int pos) {
		int size = chars.length, limit = display.attributePosition(pos) < 0 ? size - pos : size, k = 0;
		while (k < limit && display.fieldAttrs[(pos + k) % size] < 0)
			k++;
		return k;
	}

	private boolean inputError() {
		setState(state | 2);
		return false;
	}

	/** Types the text at the cursor into unprotected fields, setting their modified data tags. */
	public boolean sendCharacterString(String text) {
		if ((state & 3) != 0)
			return false;
		int[] fa = display.fieldAttrs;
		int size = fa.length, pos = cursor;
		boolean ok = true;
		for (int i = 0; i < text.length() && ok; i++) {
			int at = display.attributePosition(pos);
			ok = at != pos && (at < 0 || (fa[at] & 0x20) == 0);
			if (ok && (state & 8) != 0) { // insert: room is needed at the field end
				int n = fieldRest(pos);
				char last = chars[(pos + n - 1) % size];
				ok = last == 0 || last == ' ';
				for (int k = n - 1; ok && k > 0; k--)
					chars[(pos + k) % size] = chars[(pos + k - 1) % size];
			}
			if (!ok)
				break;
			chars[pos] = text.charAt(i);
			display.displayAttrs[pos] = 0;
			if (at >= 0)
				fa[at] |= 1;
			pos = (pos + 1) % size;
			if (fa[pos] >= 0 && (fa[pos] & 0x30) == 0x30) // autoskip
				pos = Math.max(nextUnprotected(pos), 0);
		}
		paint();
		screenChanged(0, size - 1);
		moveCursor(pos);
		return ok || inputError();
	}

	/** Sends an AID, or applies a local key of a 3270 keyboard; false for keys a 3270 lacks. */
	public boolean sendKey(int key) {
		if (key == 12) { // Reset
			setState(state & ~11);
			return true;
		}
		if ((state & 3) != 0)
			return false;
		int aid = aid(key);
		if (aid >= 0)
			return sendAid(aid);
		int[] fa = display.fieldAttrs;
		int size = fa.length, pos = cursor, at = display.attributePosition(cursor);
		boolean input = at != cursor && (at < 0 || (fa[at] & 0x20) == 0);
		int n = input ? fieldRest(cursor) : 0;
		switch (key) {
			case 31: // Tab
				pos = Math.max(nextUnprotected(cursor), 0);
				break;
			case 32: // Backtab
				if (input && at >= 0 && cursor != (at + 1) % size) {
					pos = (at + 1) % size;
					break;
				}
				pos = 0;
				for (int k = 1; at >= 0 && k <= size; k++) {
					if (isUnprotectedStart((at - k + size) % size)) {
						pos = (at - k + 1 + size) % size;
						break;
					}
				}
				break;
			case 33: // Home
				pos = getHomeAddress();
				break;
			case 34: { // New Line
				int next = (cursor / width + 1) * width % size, p = nextUnprotected((next + size - 1) % size);
				pos = p < 0 ? next : p;
				break;
			}
			case 35: // Erase EOF
				if (!input)
					return inputError();
				for (int k = 0; k < n; k++)
					chars[(cursor + k) % size] = 0;
				markModified(at);
				break;
			case 36: { // Erase Input
				int field = display.attributePosition(size - 1);
				for (int p = 0; p < size; p++) {
					if (fa[p] >= 0) {
						field = p;
						if ((fa[p] & 0x20) == 0)
							fa[p] &= ~1;
					} else if (field < 0 || (fa[field] & 0x20) == 0)
						chars[p] = 0;
				}
				pos = getHomeAddress();
				break;
			}
			case 37: // Delete
				if (!input)
					return inputError();
				for (int k = 0; k < n - 1; k++)
					chars[(cursor + k) % size] = chars[(cursor + k + 1) % size];
				chars[(cursor + n - 1) % size] = 0;
				markModified(at);
				break;
			case 38: // Insert
				return setInsertMode((state & 8) == 0);
			case 39: case 43: // Cursor Left, Backspace
				pos = (cursor + size - 1) % size;
				break;
			case 40: // Cursor Right
				pos = (cursor + 1) % size;
				break;
			case 41: // Cursor Up
				pos = (cursor + size - width) % size;
				break;
			case 42: // Cursor Down
				pos = (cursor + width) % size;
				break;
			case 44: // End: after the last character of the field
				for (int k = n - 1; k >= 0; k--) {
					char c = chars[(cursor + k) % size];
					if (c != 0 && c != ' ') {
						pos = (cursor + Math.min(k + 1, n - 1)) % size;
						break;
					}
				}
				break;
			case 49: // Dup
			case 50: // Field Mark
				if (!input)
					return inputError();
				chars[cursor] = key == 49 ? '\u001C' : '\u001E';
				markModified(at);
				pos = key == 49 ? Math.max(nextUnprotected(cursor), 0) : (cursor + 1) % size;
				break;
			default:
				return false;
		}
		paint();
		screenChanged(0, size - 1);
		moveCursor(pos);
		return true;
	}

	private void markModified(int at) {
		if (at >= 0)
			display.fieldAttrs[at] |= 1;
	}

	/** Sends the AID with the cursor and modified fields and locks the keyboard; Clear blanks the screen first. */
	private boolean sendAid(int aid) {
		if (aid == AID_CLEAR) {
			resize(80, 24);
			screenChanged(0, chars.length - 1);
			session.onFieldChange(this);
			moveCursor(0);
		}
		boolean ok = sendRecord(readModified(aid));
		setState((state | 1) & ~8);
		return ok;
	}

	public void refreshHostFields(HostFields fields) {
		int[] fa = display.fieldAttrs;
		int size = fa.length;
		for (int i = 0; i < size; i++) {
			if (fa[i] < 0)
				continue;
			int end = i + 1;
			while (fa[end % size] < 0)
				end++;
			if (end - i > 1)
				fields.add(new HostField((i + 1) % size, width, end - i - 1, (fa[i] & 0x20) != 0, (fa[i] & 0x0C) == 0x0C));
		}
	}

	public boolean doesFieldHaveExtendedAttributes(HostField field) {
		int at = (field.position + chars.length - 1) % chars.length;
		return display.fieldAttrs[at] >= 0 && display.displayAttrs[at] != 0;
	}

	/** The extended attributes that characters typed into the field get: the field's own. */
	public int getNewCharAttribute(HostField field) {
		return display.displayAttrs[(field.position + chars.length - 1) % chars.length];
	}

	public int getHomeAddress() {
		return Math.max(nextUnprotected(chars.length - 1), 0);
	}

	public boolean isFieldFormatted() {
		return display.attributePosition(0) >= 0;
	}
}
