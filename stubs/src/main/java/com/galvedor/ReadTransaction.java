/* Stand-in for the platform class com.galvedor.ReadTransaction: reads the bytes that SendTransaction built, in the same encoding. */
package com.galvedor;

import java.nio.charset.StandardCharsets;

public class ReadTransaction {
    private final byte[] data;
    private int pos;

    public ReadTransaction(byte[] data) {
        this.data = data;
    }

    private int next() {
        if (pos >= data.length) {
            throw new IllegalStateException("Read past the end of the transaction");
        }
        return data[pos++] & 0xFF;
    }


    /** A byte as 0-255. */
    public int readByte() {
        return next();
    }

    public int readShort() {
        return (short) readUShort();
    }

    public int readUShort() {
        int hi = next();
        return (hi << 8) | next();
    }


    public int readUnsigned() {
        int v = 0;
        int shift = 0;
        int b;
        do {
            b = next();
            v |= (b & 0x7F) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        return v;
    }

    public boolean readBoolean() {
        return next() != 0;
    }

    public String readString() {
        byte[] b = readBytes();
        return b != null ? new String(b, StandardCharsets.UTF_8) : null;
    }

    public byte[] readBytes() {
        int n = readUnsigned();
        if (n == 0) {
            return null;
        }
        return take(n - 1);
    }

    /** Reads a nested transaction written with SendTransaction.append. */
    public ReadTransaction readTransaction() {
        return new ReadTransaction(take(readUnsigned()));
    }

    private byte[] take(int n) {
        if (n < 0 || pos + n > data.length) {
            throw new IllegalStateException("Read past the end of the transaction");
        }
        byte[] b = new byte[n];
        System.arraycopy(data, pos, b, 0, n);
        pos += n;
        return b;
    }
}
