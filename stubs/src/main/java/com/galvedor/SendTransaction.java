/* Stand-in for the platform class com.galvedor.SendTransaction: builds the bytes of a transaction that ReadTransaction reads back. */
package com.galvedor;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Encoding: numbers big-endian; appendUnsigned is 7 bits a byte, low group first, high bit set on
 * every byte but the last; strings and byte arrays are an unsigned (length + 1), 0 for null, then
 * the bytes (UTF-8 for strings); nested transactions are an unsigned length then their bytes.
 */
public class SendTransaction {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public SendTransaction() {
    }

    public void appendByte(int b) {
        out.write(b);
    }

    public void appendShort(int s) {
        out.write(s >> 8);
        out.write(s);
    }

    public void appendUShort(int s) {
        appendShort(s);
    }


    public void appendUnsigned(int value) {
        int v = value;
        while ((v & ~0x7F) != 0) {
            out.write((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        out.write(v);
    }

    public void appendBoolean(boolean b) {
        out.write(b ? 1 : 0);
    }

    public void appendString(String s) {
        appendBytes(s != null ? s.getBytes(StandardCharsets.UTF_8) : null);
    }

    public void appendBytes(byte[] data) {
        if (data == null) {
            appendUnsigned(0);
        } else {
            appendUnsigned(data.length + 1);
            out.write(data, 0, data.length);
        }
    }

    /** Appends the data of a nested transaction. */
    public void append(byte[] transactionData) {
        appendUnsigned(transactionData.length);
        out.write(transactionData, 0, transactionData.length);
    }

    public byte[] getData() {
        return out.toByteArray();
    }
}
