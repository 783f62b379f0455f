/*
 * Stand-in TN5250 host for the tests and the example start. It is NOT part of the plug-in:
 * it only imitates an IBM i host closely enough (Telnet RFC 854/856/885/1091, TN5250 RFC 1205,
 * NEW-ENVIRON RFC 1572/2877/4777, a small subset of the 5250 data stream) to drive a client.
 *
 * Screens are 24x80, text in EBCDIC (IBM037). Rows/columns below are 0-based; on the wire
 * (SBA, IC, RA) they are 1-based.
 *   Sign-on: title row 0, "DISPLAY . . : <device>" at row 0 col 56,
 *            USER field row 5 col 35 len 10, PASSWORD (non-display) row 6 col 35 len 10,
 *            NUMBER (signed numeric) row 7 col 35 len 6, key legend row 22, messages row 23.
 *   Enter:   welcome screen computed from the fields, with a framed popup at rows 8..14, cols 20..59.
 *   F3:      sign off (the connection is closed). Any other AID: Write Error Code "UNKNOWN KEY".
 * Usage: java -cp target/classes com.galvedor.standin.Host5250 <port>
 */
package com.galvedor.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class Host5250 extends StandInHost {
    // Telnet commands and options
    static final int IAC = 255, DONT = 254, DO = 253, WONT = 252, WILL = 251, SB = 250, SE = 240, EOR = 239;
    static final int OPT_BINARY = 0, OPT_TTYPE = 24, OPT_EOR = 25, OPT_NEW_ENVIRON = 39;
    static final int IS = 0, SEND = 1, INFO = 2;                 // TTYPE / NEW-ENVIRON sub-commands
    static final int VAR = 0, VALUE = 1, ENV_ESC = 2, USERVAR = 3; // NEW-ENVIRON type codes
    // GDS header (RFC 1205): flags byte 1 ERR 0x80, ATN 0x40, SRQ 0x04, TRQ 0x02, HLP 0x01
    static final int RECORD_TYPE = 0x12A0, HEADER_LENGTH = 10, OP_PUT_GET = 0x03, FLAG_ATN = 0x40, FLAG_SRQ = 0x04;
    // 5250 commands (after ESC) and orders
    static final int ESC = 0x04, CLEAR_UNIT = 0x40, WRITE_TO_DISPLAY = 0x11, WRITE_ERROR_CODE = 0x21,
            READ_MDT_FIELDS = 0x52;
    static final int SOH = 0x01, RA = 0x02, SBA = 0x11, IC = 0x13, SF = 0x1D;
    static final int ATTR_NORMAL = 0x20, ATTR_UNDERLINE = 0x24, ATTR_NON_DISPLAY = 0x27;
    static final int FFW_INPUT = 0x40, FFW_SIGNED_NUMERIC = 0x07, FFW2_MONOCASE = 0x20;
    static final int CC2_UNLOCK_KEYBOARD = 0x08;
    static final int AID_ENTER = 0xF1, AID_F3 = 0x33;
    // Layout, 0-based
    static final int COLS = 80;
    static final int USER_ROW = 5, PASSWORD_ROW = 6, NUMBER_ROW = 7, LABEL_COL = 20, FIELD_COL = 35;
    static final int USER_LENGTH = 10, PASSWORD_LENGTH = 10, NUMBER_LENGTH = 6, LEGEND_ROW = 22, MESSAGE_ROW = 23;
    static final int BOX_TOP = 8, BOX_BOTTOM = 14, BOX_LEFT = 20, BOX_RIGHT = 59;
    static final String TITLE = "STAND-IN 5250 HOST", DEFAULT_DEVICE = "STANDIN01";
    static final Charset EBCDIC = Charset.forName("IBM037");

    public Host5250(int port) {
        super(port);
    }

    public static void main(String[] args) throws Exception {
        new Host5250(Integer.parseInt(args[0])).listen();
    }

    @Override
    protected void session(InputStream in, OutputStream out) throws IOException {
        new Session(in, out).run();
    }

    /** One Telnet connection: option negotiation, then the 5250 dialogue. */
    private static final class Session {
        private final InputStream in;
        private final OutputStream out;
        private final boolean[] him = new boolean[256], himPending = new boolean[256], himAnswered = new boolean[256];
        private final boolean[] us = new boolean[256], usPending = new boolean[256], usAnswered = new boolean[256];
        private boolean envDone, ttypeDone, onSignOn;
        private int phase;
        private String device = DEFAULT_DEVICE;

        Session(InputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
        }

        void run() throws IOException {
            ask(DO, OPT_NEW_ENVIRON); // RFC 4777: environment first, then terminal type, then EOR/BINARY
            ByteArrayOutputStream record = new ByteArrayOutputStream();
            while (true) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                if (b != IAC) {
                    record.write(b);
                    continue;
                }
                int c = in.read();
                if (c == IAC) {
                    record.write(IAC);
                } else if (c == EOR) {
                    boolean keepOpen = phase < 3 || handleRecord(record.toByteArray());
                    record.reset();
                    if (!keepOpen) {
                        return;
                    }
                } else if (c == WILL || c == WONT || c == DO || c == DONT) {
                    option(c, in.read());
                } else if (c == SB) {
                    subnegotiation(readSubnegotiation());
                } else if (c < 0) {
                    return;
                } // other commands (NOP, GA, ...) are ignored
                advance();
            }
        }

        // ---- Telnet ----

        private void ask(int verb, int opt) throws IOException {
            boolean his = verb == DO;
            if (!(his ? him : us)[opt]) {
                (his ? himPending : usPending)[opt] = true;
                telnet(IAC, verb, opt);
            }
        }

        /** WILL/WONT/DO/DONT from the client; replies only to requests that are not answers to ours (RFC 1143). */
        private void option(int verb, int opt) throws IOException {
            if (opt < 0) {
                return;
            }
            boolean his = verb == WILL || verb == WONT, yes = verb == WILL || verb == DO;
            boolean[] on = his ? him : us, pending = his ? himPending : usPending;
            boolean accept = yes && (opt == OPT_BINARY || opt == OPT_EOR
                    || his && (opt == OPT_TTYPE || opt == OPT_NEW_ENVIRON));
            if (!pending[opt] && (on[opt] != accept || yes && !accept)) {
                telnet(IAC, his ? (accept ? DO : DONT) : (accept ? WILL : WONT), opt);
            }
            if (his && accept && !on[opt] && (opt == OPT_TTYPE || opt == OPT_NEW_ENVIRON)) {
                // NEW-ENVIRON: ask for all VARs and USERVARs (DEVNAME may come as either)
                telnet(opt == OPT_TTYPE ? new int[] {IAC, SB, opt, SEND, IAC, SE}
                        : new int[] {IAC, SB, opt, SEND, VAR, USERVAR, IAC, SE});
            }
            on[opt] = accept;
            pending[opt] = false;
            (his ? himAnswered : usAnswered)[opt] = true;
            envDone |= his && !accept && opt == OPT_NEW_ENVIRON;
            ttypeDone |= his && !accept && opt == OPT_TTYPE;
        }

        private byte[] readSubnegotiation() throws IOException {
            ByteArrayOutputStream sb = new ByteArrayOutputStream();
            for (int b = in.read(); b >= 0; b = in.read()) {
                if (b == IAC) {
                    b = in.read();
                    if (b == SE || b < 0) {
                        break;
                    }
                }
                sb.write(b);
            }
            return sb.toByteArray();
        }

        private void subnegotiation(byte[] sb) {
            if (sb.length < 2 || (sb[1] != IS && !(sb[0] == OPT_NEW_ENVIRON && sb[1] == INFO))) {
                return;
            }
            if (sb[0] == OPT_TTYPE) {
                ttypeDone = true; // any type is accepted (IBM-3179-2, IBM-5251-11, IBM-3477-FC, ...)
            } else if (sb[0] == OPT_NEW_ENVIRON) {
                envDone = true;
                String name = null;
                StringBuilder token = new StringBuilder();
                for (int i = 2; i <= sb.length; i++) {
                    int b = i < sb.length ? sb[i] & 0xFF : VAR;
                    if (b == VAR || b == USERVAR) { // VAR "DEVNAME" (RFC 4777) or USERVAR "DEVNAME"
                        String value = token.toString().strip();
                        if ("DEVNAME".equals(name) && !value.isEmpty()) {
                            device = value.length() > 10 ? value.substring(0, 10) : value;
                        }
                        name = null;
                        token.setLength(0);
                    } else if (b == VALUE) {
                        name = token.toString();
                        token.setLength(0);
                    } else {
                        if (b == ENV_ESC && i + 1 < sb.length) {
                            b = sb[++i] & 0xFF;
                        }
                        token.append((char) b);
                    }
                }
            }
        }

        /** Environment, then terminal type, then EOR and BINARY both ways, then the sign-on screen. */
        private void advance() throws IOException {
            if (phase == 0 && envDone) {
                phase = 1;
                ask(DO, OPT_TTYPE);
            }
            if (phase == 1 && ttypeDone) {
                phase = 2;
                ask(DO, OPT_EOR);
                ask(WILL, OPT_EOR);
                ask(DO, OPT_BINARY);
                ask(WILL, OPT_BINARY);
            }
            if (phase == 2 && himAnswered[OPT_EOR] && usAnswered[OPT_EOR]
                    && himAnswered[OPT_BINARY] && usAnswered[OPT_BINARY]) {
                phase = 3;
                signOnScreen();
            }
        }

        private void telnet(int... bytes) throws IOException {
            for (int b : bytes) {
                out.write(b);
            }
            out.flush();
        }

        // ---- 5250 ----

        /** Wraps 5250 data in a GDS record, doubles IAC, ends with IAC EOR. */
        private void send(Stream data) throws IOException {
            int length = HEADER_LENGTH + data.size();
            ByteArrayOutputStream r = new ByteArrayOutputStream();
            // length, record type, reserved(2), variable header length 04, flags(2), opcode
            for (int b : new int[] {length >> 8, length & 0xFF, RECORD_TYPE >> 8, RECORD_TYPE & 0xFF, 0, 0,
                    0x04, 0, 0, OP_PUT_GET}) {
                r.write(b);
            }
            r.writeBytes(data.toByteArray());
            for (byte b : r.toByteArray()) {
                out.write(b);
                if ((b & 0xFF) == IAC) {
                    out.write(IAC);
                }
            }
            out.write(IAC);
            out.write(EOR);
            out.flush();
        }

        private boolean handleRecord(byte[] r) throws IOException {
            if (r.length < HEADER_LENGTH || ((r[2] & 0xFF) << 8 | (r[3] & 0xFF)) != RECORD_TYPE) {
                return true; // not a GDS 5250 record: ignore
            }
            int flags = r[7] & 0xFF;
            byte[] data = Arrays.copyOfRange(r, Math.min(r.length, 6 + (r[6] & 0xFF)), r.length);
            if ((flags & FLAG_SRQ) != 0) {
                message(("SYSTEM REQUEST " + text(data)).strip());
            } else if ((flags & FLAG_ATN) != 0) {
                message("ATTENTION");
            } else if (data.length >= 3) { // cursor row, cursor column, AID, then SBA row col data ...
                int aid = data[2] & 0xFF;
                if (aid == AID_F3) {
                    return false; // sign off
                } else if (aid != AID_ENTER) {
                    send(new Stream().cmd(ESC, WRITE_ERROR_CODE).text("UNKNOWN KEY").cmd(ESC, READ_MDT_FIELDS, 0, 0));
                } else if (onSignOn) {
                    welcomeScreen(fields(data));
                } else {
                    signOnScreen();
                }
            }
            return true;
        }

        private void signOnScreen() throws IOException {
            onSignOn = true;
            send(new Stream().cmd(ESC, CLEAR_UNIT).cmd(ESC, WRITE_TO_DISPLAY, 0, CC2_UNLOCK_KEYBOARD)
                    .cmd(SOH, 4, 0, 0, 0, MESSAGE_ROW + 1) // header: error line = message row
                    .text(0, (COLS - TITLE.length()) / 2, TITLE)
                    .text(0, 56, "DISPLAY . . : " + device)
                    .text(USER_ROW, LABEL_COL, "USER . . . . :")
                    .field(USER_ROW, FIELD_COL, USER_LENGTH, FFW_INPUT, FFW2_MONOCASE, ATTR_UNDERLINE)
                    .text(PASSWORD_ROW, LABEL_COL, "PASSWORD . . :")
                    .field(PASSWORD_ROW, FIELD_COL, PASSWORD_LENGTH, FFW_INPUT, 0, ATTR_NON_DISPLAY)
                    .text(NUMBER_ROW, LABEL_COL, "NUMBER . . . :")
                    .field(NUMBER_ROW, FIELD_COL, NUMBER_LENGTH, FFW_INPUT | FFW_SIGNED_NUMERIC, 0, ATTR_UNDERLINE)
                    .text(LEGEND_ROW, 1, "ENTER=SIGN ON  F3=SIGN OFF")
                    .cmd(IC, USER_ROW + 1, FIELD_COL + 1)
                    .cmd(ESC, READ_MDT_FIELDS, 0, 0));
        }

        private void welcomeScreen(Map<Integer, byte[]> fields) throws IOException {
            onSignOn = false;
            String user = text(fields.get(USER_ROW));
            Stream s = new Stream().cmd(ESC, CLEAR_UNIT).cmd(ESC, WRITE_TO_DISPLAY, 0, CC2_UNLOCK_KEYBOARD)
                    .text(0, (COLS - TITLE.length()) / 2, TITLE)
                    .text(2, 1, "WELCOME " + user)
                    .text(3, 1, numberLine(fields.get(NUMBER_ROW)))
                    .text(4, 1, "PASSWORD LENGTH " + text(fields.get(PASSWORD_ROW)).length())
                    .text(5, 1, "DEVICE " + device);
            for (int row = BOX_TOP; row <= BOX_BOTTOM; row++) {
                boolean edge = row == BOX_TOP || row == BOX_BOTTOM;
                s.text(row, BOX_LEFT, edge ? "+" : "|");
                if (edge) { // RA repeats '-' from the current address up to and including the given one
                    s.cmd(RA, row + 1, BOX_RIGHT, 0x60);
                }
                s.text(row, BOX_RIGHT, edge ? "+" : "|");
            }
            send(s.text(BOX_TOP + 1, BOX_LEFT + 1, "SIGNED ON AS " + user)
                    .text(BOX_TOP + 2, BOX_LEFT + 1, "F3=SIGN OFF")
                    .cmd(ESC, READ_MDT_FIELDS, 0, 0));
        }

        /** Clears the message row (RA with blanks) and writes the text there; fields stay as they are. */
        private void message(String text) throws IOException {
            send(new Stream().cmd(ESC, WRITE_TO_DISPLAY, 0, CC2_UNLOCK_KEYBOARD)
                    .at(MESSAGE_ROW, 0).cmd(RA, MESSAGE_ROW + 1, COLS, 0x40)
                    .text(MESSAGE_ROW, 1, text)
                    .cmd(ESC, READ_MDT_FIELDS, 0, 0));
        }

        /** Inbound fields after row, column, AID: SBA row col data ...; keyed by 0-based row. */
        private static Map<Integer, byte[]> fields(byte[] data) {
            Map<Integer, byte[]> fields = new HashMap<>();
            for (int i = 3; i + 2 < data.length; ) {
                if (data[i] != SBA) {
                    i++;
                    continue;
                }
                int row = (data[i + 1] & 0xFF) - 1, end = i + 3;
                while (end < data.length && data[end] != SBA) {
                    end++;
                }
                fields.put(row, Arrays.copyOfRange(data, i + 3, end));
                i = end;
            }
            return fields;
        }

        /** Signed numeric: digits; when negative the zone of the last digit is 0xD. Empty counts as 0. */
        private static String numberLine(byte[] raw) {
            String typed = text(raw);
            byte[] b = typed.getBytes(EBCDIC);
            boolean negative = false;
            if (b.length > 0 && (b[b.length - 1] & 0xF0) == 0xD0 && (b[b.length - 1] & 0x0F) <= 9) {
                negative = true;
                b[b.length - 1] = (byte) (0xF0 | (b[b.length - 1] & 0x0F));
            }
            String digits = new String(b, EBCDIC);
            try {
                if (!digits.isEmpty() && !digits.matches(negative ? "\\d+" : "[+-]?\\d+")) {
                    throw new NumberFormatException(digits);
                }
                long n = digits.isEmpty() ? 0 : Long.parseLong(digits);
                n = negative ? -n : n;
                return "NUMBER " + n + " DOUBLED IS " + 2 * n;
            } catch (NumberFormatException e) {
                return "NUMBER " + typed + " IS NOT A NUMBER";
            }
        }

        /** EBCDIC to text; nulls and other control bytes count as blanks; trimmed. */
        private static String text(byte[] b) {
            if (b == null) {
                return "";
            }
            byte[] c = b.clone();
            for (int i = 0; i < c.length; i++) {
                c[i] = (c[i] & 0xFF) < 0x40 ? 0x40 : c[i];
            }
            return new String(c, EBCDIC).strip();
        }
    }

    /** Builder for 5250 output data; positions are 0-based and written 1-based. */
    private static final class Stream extends ByteArrayOutputStream {
        Stream cmd(int... bytes) {
            for (int b : bytes) {
                write(b);
            }
            return this;
        }

        Stream at(int row, int col) {
            return cmd(SBA, row + 1, col + 1);
        }

        Stream text(String s) {
            for (byte b : s.getBytes(EBCDIC)) { // never let text turn into orders or attributes
                write((b & 0xFF) < 0x40 ? 0x6F : b);
            }
            return this;
        }

        Stream text(int row, int col, String s) {
            return at(row, col).text(s);
        }

        /** Input field whose data starts at (row, col): SF with FFW at col-1, normal attribute after its end. */
        Stream field(int row, int col, int length, int ffw1, int ffw2, int attribute) {
            at(row, col - 1).cmd(SF, ffw1, ffw2, attribute, length >> 8, length & 0xFF);
            return at(row, col + length).cmd(ATTR_NORMAL);
        }
    }
}
