package com.galvedor.term.remote;

/**
 * Packs screen arrays as run-length pairs (run length, value) for remote listeners: a char run is
 * 1..65535 long, a byte run 1..255.
 */
public class ScreenCompression {
	public char[] packChars(char[] chars, int offset, int length) {
		char[] out = new char[2 * length];
		int n = 0;
		for (int i = offset, end = offset + length; i < end; n += 2) {
			int run = 1;
			while (i + run < end && run < 0xFFFF && chars[i + run] == chars[i])
				run++;
			out[n] = (char)run;
			out[n + 1] = chars[i];
			i += run;
		}
		return java.util.Arrays.copyOf(out, n);
	}

	public byte[] packBytes(byte[] bytes, int offset, int length) {
		byte[] out = new byte[2 * length];
		int n = 0;
		for (int i = offset, end = offset + length; i < end; n += 2) {
			int run = 1;
			while (i + run < end && run < 0xFF && bytes[i + run] == bytes[i])
				run++;
			out[n] = (byte)run;
			out[n + 1] = bytes[i];
			i += run;
		}
		return java.util.Arrays.copyOf(out, n);
	}
}
