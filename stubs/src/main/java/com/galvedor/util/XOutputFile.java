/* Stand-in for the platform class com.galvedor.util.XOutputFile: writes little-endian ("Intel") numbers, OEM (code page 437) and UTF-16LE strings. */
package com.galvedor.util;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class XOutputFile {
    private final OutputStream out;

    public XOutputFile(String fileName) throws IOException {
        this(new BufferedOutputStream(new FileOutputStream(fileName)));
    }

    public XOutputFile(OutputStream out) {
        this.out = out;
    }

    public void writeByte(int b) throws IOException {
        out.write(b);
    }

    public void writeIntelUShort(int v) throws IOException {
        out.write(v);
        out.write(v >> 8);
    }

    public void writeIntelLong(int v) throws IOException {
        out.write(v);
        out.write(v >> 8);
        out.write(v >> 16);
        out.write(v >> 24);
    }

    /** The string in code page 437, as long as it is. */
    public void writeOEMString(String s) throws IOException {
        out.write(s.getBytes(XFile.OEM));
    }

    /** Exactly n characters in code page 437, padded or cut. */
    public void writeOEMString(String s, int n, char pad) throws IOException {
        out.write(fit(s, n, pad).getBytes(XFile.OEM));
    }

    /** Exactly n UTF-16LE characters, padded or cut. */
    public void writeUnicodeString(String s, int n, char pad) throws IOException {
        out.write(fit(s, n, pad).getBytes(StandardCharsets.UTF_16LE));
    }

    public void writeBytes(byte[] b) throws IOException {
        out.write(b);
    }

    public void close() throws IOException {
        out.close();
    }

    private static String fit(String s, int n, char pad) {
        String v = s != null ? s : "";
        if (v.length() >= n) {
            return v.substring(0, n);
        }
        StringBuilder sb = new StringBuilder(v);
        while (sb.length() < n) {
            sb.append(pad);
        }
        return sb.toString();
    }
}
