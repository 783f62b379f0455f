package com.galvedor.term.remote;

/**
 * Packs screen arrays as run-length pairs for remote listeners.
 */
public class ScreenCompression {
	public char[] packChars(char[] chars, int offset, int length) {
		throw new UnsupportedOperationException("Remote sessions: issue 'Remote sessions'");
	}

	public byte[] packBytes(byte[] bytes, int offset, int length) {
		throw new UnsupportedOperationException("Remote sessions: issue 'Remote sessions'");
	}
}
