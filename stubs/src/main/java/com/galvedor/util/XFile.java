/* Stand-in for the platform class com.galvedor.util.XFile: reads a file held in memory, with little-endian ("Intel") numbers, OEM (code page 437) and UTF-16LE strings. */
package com.galvedor.util;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class XFile {
    static final Charset OEM = Charset.forName("IBM437");

    private final byte[] data;
    private final String fileName;
    private final long lastModified;
    private int pos;

    /** Reads the whole file. */
    public XFile(String fileName) throws IOException {
        File f = new File(fileName);
        this.data = Files.readAllBytes(f.toPath());
        this.fileName = fileName;
        this.lastModified = f.lastModified();
    }

    public XFile(byte[] data, String fileName) {
        this.data = data;
        this.fileName = fileName;
        this.lastModified = 0;
    }

    /** A view of the parent's data that starts at that absolute offset. */
    public XFile(XFile parent, int offset) throws IOException {
        if (offset < 0 || offset > parent.data.length) {
            throw new EOFException("Offset " + offset + " outside " + parent.fileName);
        }
        this.data = parent.data;
        this.fileName = parent.fileName;
        this.lastModified = parent.lastModified;
        this.pos = offset;
    }

    public String getFileName() {
        return fileName;
    }

    /** The file time, 0 for data given as bytes. */
    public long lastModified() {
        return lastModified;
    }

    public void close() {
    }

    private void need(int n) throws EOFException {
        if (n < 0 || pos + n > data.length) {
            throw new EOFException("End of file " + fileName);
        }
    }

    /** A byte as 0-255. */
    public int readByte() throws IOException {
        need(1);
        return data[pos++] & 0xFF;
    }

    public int readIntelUShort() throws IOException {
        need(2);
        int v = (data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8;
        pos += 2;
        return v;
    }

    /** A 32-bit int. */
    public int readIntelLong() throws IOException {
        need(4);
        int v = (data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8 | (data[pos + 2] & 0xFF) << 16
                | (data[pos + 3] & 0xFF) << 24;
        pos += 4;
        return v;
    }

    /** n bytes as ASCII characters. */
    public String readString(int n) throws IOException {
        return new String(readBytes(n), StandardCharsets.US_ASCII);
    }

    /** n bytes in code page 437. */
    public String readOEMString(int n) throws IOException {
        return new String(readBytes(n), OEM);
    }

    /** n UTF-16LE characters. */
    public String readUnicodeString(int n) throws IOException {
        return new String(readBytes(2 * n), StandardCharsets.UTF_16LE);
    }

    public byte[] readBytes(int n) throws IOException {
        need(n);
        byte[] b = new byte[n];
        System.arraycopy(data, pos, b, 0, n);
        pos += n;
        return b;
    }
}
