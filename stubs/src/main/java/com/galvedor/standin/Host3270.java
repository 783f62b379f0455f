// Stand-in TN3270 host for the tests and the example start; it is not part of the plug-in.
// It speaks plain TN3270 (Telnet with BINARY, EOR and TERMINAL-TYPE, no TN3270E) and shows a
// sign-on screen and a second screen computed from what was typed, on an 80x24 (model 2) display.
package com.galvedor.standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class Host3270 extends StandInHost {
    static final int COLS = 80;
    static final Charset EBCDIC = Charset.forName("IBM037");

    // Telnet commands and options
    static final int IAC = 255, DONT = 254, DO = 253, WONT = 252, WILL = 251, SB = 250, SE = 240, EOR = 239;
    static final int BINARY = 0, TTYPE = 24, EOR_OPT = 25, TTYPE_IS = 0, TTYPE_SEND = 1;

    // 3270 commands, orders, attributes and AIDs
    static final int ERASE_WRITE = 0xF5, WRITE = 0xF1, WSF = 0xF3;
    static final int SF = 0x1D, SBA = 0x11, IC = 0x13;
    static final int PROTECTED = 0x20, NUMERIC = 0x10, INTENSIFIED = 0x08, NON_DISPLAY = 0x0C;
    static final int WCC_RESTORE = 0x02, WCC_RESET_MDT = 0x01;
    static final int AID_ENTER = 0x7D, AID_CLEAR = 0x6D, AID_PF3 = 0xF3, AID_QUERY_REPLY = 0x88;

    /** The 6-bit code table used for 12-bit addresses, attribute bytes and the WCC. */
    static final int[] CODES = {
        0x40, 0xC1, 0xC2, 0xC3, 0xC4, 0xC5, 0xC6, 0xC7, 0xC8, 0xC9, 0x4A, 0x4B, 0x4C, 0x4D, 0x4E, 0x4F,
        0x50, 0xD1, 0xD2, 0xD3, 0xD4, 0xD5, 0xD6, 0xD7, 0xD8, 0xD9, 0x5A, 0x5B, 0x5C, 0x5D, 0x5E, 0x5F,
        0x60, 0x61, 0xE2, 0xE3, 0xE4, 0xE5, 0xE6, 0xE7, 0xE8, 0xE9, 0x6A, 0x6B, 0x6C, 0x6D, 0x6E, 0x6F,
        0xF0, 0xF1, 0xF2, 0xF3, 0xF4, 0xF5, 0xF6, 0xF7, 0xF8, 0xF9, 0x7A, 0x7B, 0x7C, 0x7D, 0x7E, 0x7F};

    static final String TITLE = "STAND-IN 3270 HOST";
    static final int FIELD_COL = 20, USER_ROW = 4, PASSWORD_ROW = 5, NUMBER_ROW = 6, MESSAGE_ROW = 22;
    /** The sign-on screen's field map: first data address of each input field. */
    static final int USER = USER_ROW * COLS + FIELD_COL, PASSWORD = PASSWORD_ROW * COLS + FIELD_COL;
    static final int NUMBER = NUMBER_ROW * COLS + FIELD_COL;

    public Host3270(int port) {
        super(port);
    }

    public static void main(String[] args) throws Exception {
        new Host3270(Integer.parseInt(args[0])).listen();
    }

    @Override
    protected void session(InputStream in, OutputStream out) throws IOException {
        new Session(in, out).run();
    }

    /** Builds an outbound 3270 record: command, WCC, then orders and text. */
    static final class Stream extends ByteArrayOutputStream {
        Stream(int command, int wcc) {
            write(command);
            write(CODES[wcc]);
        }

        Stream at(int row, int col) {
            int address = row * COLS + col;
            write(SBA);
            write(CODES[(address >> 6) & 0x3F]);
            write(CODES[address & 0x3F]);
            return this;
        }

        Stream field(int attr) {
            write(SF);
            write(CODES[attr]);
            return this;
        }

        Stream cursor() {
            write(IC);
            return this;
        }

        Stream text(String s) {
            for (byte b : s.getBytes(EBCDIC)) {
                write((b & 0xFF) < 0x40 ? 0x40 : b); // never let text pass for an order
            }
            return this;
        }
    }

    /** One connection: Telnet negotiation, then the screen dialogue. */
    static final class Session {
        private final InputStream in;
        private final OutputStream out;
        private final boolean[] hisOn = new boolean[256], hisAsked = new boolean[256];
        private final boolean[] myOn = new boolean[256], myAsked = new boolean[256];
        private final ByteArrayOutputStream record = new ByteArrayOutputStream();
        private boolean recordDone, refused;
        private String terminalType, lastType;
        private byte[] current;
        private boolean onSignOn;

        Session(InputStream in, OutputStream out) {
            this.in = new BufferedInputStream(in);
            this.out = out;
        }

        void run() throws IOException {
            if (!negotiate()) {
                return;
            }
            send(new byte[] {(byte) WSF, 0x00, 0x05, 0x01, (byte) 0xFF, 0x02}); // Read Partition Query
            byte[] rec;
            while ((rec = readRecord()) != null) {
                int aid = rec.length == 0 ? -1 : rec[0] & 0xFF;
                // No screen goes out until an inbound record starts with the Query Reply AID. A
                // client that does not answer the Read Partition Query sent above never gets the
                // sign-on screen, and its other keys are skipped.
                if (aid == AID_QUERY_REPLY && current == null) {
                    show(signOnScreen(), true); // the query is answered: the dialogue starts
                } else if (aid == -1 || aid == AID_QUERY_REPLY || current == null) {
                    continue; // not a user AID, or one sent before there was a screen
                } else if (aid == AID_PF3) {
                    return;
                } else if (aid == AID_CLEAR) {
                    send(current);
                } else if (aid == AID_ENTER && onSignOn) {
                    show(welcomeScreen(parse(rec)), false);
                } else if (aid == AID_ENTER) {
                    show(signOnScreen(), true);
                } else {
                    send(new Stream(WRITE, 0).at(MESSAGE_ROW, 1).text("UNKNOWN KEY").toByteArray());
                }
            }
        }

        private void show(byte[] screen, boolean signOn) throws IOException {
            current = screen;
            onSignOn = signOn;
            send(screen);
        }

        // ---- screens ----

        static byte[] signOnScreen() {
            // Every screen starts with Erase/Write, which puts a real 3270 in its default 24x80
            // size. So a client that reported a larger model such as IBM-3278-4 still gets an
            // 80-column screen. Erase/Write Alternate, which selects the larger size, is never
            // sent here.
            Stream ds = new Stream(ERASE_WRITE, WCC_RESTORE | WCC_RESET_MDT);
            ds.at(0, 0).field(PROTECTED | INTENSIFIED).text(TITLE).field(PROTECTED);
            inputRow(ds, USER_ROW, "USER . . . . :", 0, 8).cursor();
            inputRow(ds, PASSWORD_ROW, "PASSWORD . . :", NON_DISPLAY, 8);
            inputRow(ds, NUMBER_ROW, "NUMBER . . . :", NUMERIC, 6);
            ds.at(MESSAGE_ROW, 0).field(PROTECTED);
            ds.at(23, 0).field(PROTECTED).text("ENTER=SIGN ON  PF3=SIGN OFF");
            return ds.toByteArray();
        }

        /** A label at column 1, an unprotected field at FIELD_COL (attribute one before), a protected end. */
        private static Stream inputRow(Stream ds, int row, String label, int attr, int length) {
            ds.at(row, 1).text(label).at(row, FIELD_COL - 1).field(attr);
            ds.at(row, FIELD_COL + length).field(PROTECTED);
            return ds.at(row, FIELD_COL);
        }

        /** The second screen, computed from the modified fields received (data by field address). */
        static byte[] welcomeScreen(Map<Integer, String> fields) {
            String user = fields.getOrDefault(USER, "").trim();
            String text = fields.getOrDefault(NUMBER, "").trim();
            String number;
            try {
                long n = text.isEmpty() ? 0 : Long.parseLong(text);
                number = "NUMBER " + n + " DOUBLED IS " + (2 * n);
            } catch (NumberFormatException e) {
                number = "NUMBER " + text + " IS NOT A NUMBER";
            }
            Stream ds = new Stream(ERASE_WRITE, WCC_RESTORE | WCC_RESET_MDT);
            ds.at(0, 0).field(PROTECTED | INTENSIFIED).text(TITLE).field(PROTECTED);
            ds.at(2, 1).text("WELCOME " + user);
            ds.at(3, 1).text(number);
            ds.at(4, 1).text("PASSWORD LENGTH " + fields.getOrDefault(PASSWORD, "").trim().length());
            ds.at(5, 1).text("MODIFIED FIELDS RECEIVED " + fields.size());
            String[] lines = {"SIGNED ON AS " + user, "PF3=SIGN OFF", "", "", ""};
            int left = 20, right = 59, top = 8, bottom = 14, inner = right - left - 1;
            String edge = "+" + "-".repeat(inner) + "+";
            ds.at(top, left).text(edge);
            for (int row = top + 1; row < bottom; row++) {
                String line = (" " + lines[row - top - 1] + " ".repeat(inner)).substring(0, inner);
                ds.at(row, left).text("|" + line + "|");
            }
            ds.at(bottom, left).text(edge);
            return ds.toByteArray();
        }

        /** Reads AID, cursor, then SBA + address + data per modified field; nulls are dropped. */
        static Map<Integer, String> parse(byte[] rec) {
            Map<Integer, String> fields = new LinkedHashMap<>();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            int address = -1;
            for (int i = 3; i <= rec.length; i++) {
                if (i == rec.length || (rec[i] == SBA && i + 2 < rec.length)) {
                    if (address >= 0) {
                        fields.put(address, new String(data.toByteArray(), EBCDIC));
                    }
                    if (i < rec.length) {
                        address = address(rec[i + 1], rec[i + 2]);
                        data.reset();
                        i += 2;
                    }
                } else if (rec[i] != 0) {
                    data.write(rec[i]);
                }
            }
            return fields;
        }

        /** Decodes a 12-bit or 14-bit buffer address. */
        static int address(byte b1, byte b2) {
            if ((b1 & 0xC0) == 0) {
                return ((b1 & 0x3F) << 8) | (b2 & 0xFF);
            }
            return ((b1 & 0x3F) << 6) | (b2 & 0x3F);
        }

        // ---- Telnet ----

        private boolean negotiate() throws IOException {
            int[][] asks = {{DO, TTYPE}, {DO, BINARY}, {WILL, BINARY}, {DO, EOR_OPT}, {WILL, EOR_OPT}};
            for (int[] ask : asks) {
                (ask[0] == DO ? hisAsked : myAsked)[ask[1]] = true;
                command(ask[0], ask[1]);
            }
            while (terminalType == null || !hisOn[BINARY] || !hisOn[EOR_OPT] || !myOn[BINARY] || !myOn[EOR_OPT]) {
                if (refused || !step()) {
                    return false;
                }
            }
            return true;
        }

        /** Reads one record up to IAC EOR, handling Telnet commands on the way; null at end of stream. */
        private byte[] readRecord() throws IOException {
            record.reset();
            recordDone = false;
            while (!recordDone) {
                if (!step()) {
                    return null;
                }
            }
            return record.toByteArray();
        }

        /** Reads one data byte or one Telnet command; false at end of stream. */
        private boolean step() throws IOException {
            int b = in.read();
            if (b < 0) {
                return false;
            } else if (b != IAC) {
                record.write(b);
                return true;
            }
            int command = read();
            switch (command) {
                case IAC -> record.write(IAC);
                case EOR -> recordDone = true;
                case WILL, WONT, DO, DONT -> option(command, read());
                case SB -> subnegotiation();
                default -> { } // NOP, GA and the like
            }
            return true;
        }

        /** Answers WILL/WONT/DO/DONT: BINARY and EOR both ways and TERMINAL-TYPE from the client; refuses the rest. */
        private void option(int command, int option) throws IOException {
            boolean his = command == WILL || command == WONT, enable = command == WILL || command == DO;
            boolean[] on = his ? hisOn : myOn, asked = his ? hisAsked : myAsked;
            boolean wasAsked = asked[option];
            asked[option] = false;
            if (enable && !on[option] && (option == BINARY || option == EOR_OPT || (his && option == TTYPE))) {
                on[option] = true;
                if (!wasAsked) {
                    command(his ? DO : WILL, option);
                }
                if (his && option == TTYPE) {
                    sendTypeRequest();
                }
            } else if (enable && !on[option]) {
                command(his ? DONT : WONT, option);
            } else if (!enable && (on[option] || wasAsked)) {
                if (on[option]) {
                    command(his ? DONT : WONT, option);
                }
                on[option] = false;
                refused = true; // every option this host uses is one it needs
            }
        }

        private void subnegotiation() throws IOException {
            ByteArrayOutputStream sb = new ByteArrayOutputStream();
            for (int b = read(); ; b = read()) {
                if (b == IAC && (b = read()) == SE) {
                    break;
                }
                sb.write(b);
            }
            byte[] bytes = sb.toByteArray();
            if (bytes.length < 2 || (bytes[0] & 0xFF) != TTYPE || bytes[1] != TTYPE_IS) {
                return;
            }
            String type = new String(bytes, 2, bytes.length - 2, StandardCharsets.US_ASCII);
            if (type.toUpperCase().startsWith("IBM-327")) {
                terminalType = type;
            } else if (type.equals(lastType)) {
                refused = true; // the client's list of types is used up
            } else {
                lastType = type;
                sendTypeRequest();
            }
        }

        private void sendTypeRequest() throws IOException {
            raw(new byte[] {(byte) IAC, (byte) SB, TTYPE, TTYPE_SEND, (byte) IAC, (byte) SE});
        }

        private void command(int command, int option) throws IOException {
            raw(new byte[] {(byte) IAC, (byte) command, (byte) option});
        }

        private int read() throws IOException {
            int b = in.read();
            if (b < 0) {
                throw new EOFException();
            }
            return b;
        }

        /** Sends a 3270 record: IAC doubled, ended by IAC EOR. */
        private void send(byte[] data) throws IOException {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            for (byte b : data) {
                buf.write(b);
                if ((b & 0xFF) == IAC) {
                    buf.write(IAC);
                }
            }
            buf.write(IAC);
            buf.write(EOR);
            raw(buf.toByteArray());
        }

        private void raw(byte[] bytes) throws IOException {
            out.write(bytes);
            out.flush();
        }
    }
}
