package com.galvedor.term.tn3270e;

/**
 * The 3270 display buffer of a TN3270 session.
 */
public class Display3270 {
	public int[] getDisplayAttr() {
		throw new UnsupportedOperationException("TN3270 peer: issue 'TN3270 peer'");
	}

	public int getWidth() {
		throw new UnsupportedOperationException("TN3270 peer: issue 'TN3270 peer'");
	}

	public int getScreenLength() {
		throw new UnsupportedOperationException("TN3270 peer: issue 'TN3270 peer'");
	}

	public int getFieldAttribute(int pos) {
		throw new UnsupportedOperationException("TN3270 peer: issue 'TN3270 peer'");
	}
}
