package com.galvedor.term.tn3270e;

/**
 * The 3270 model of a TN3270 session's display buffer: the field attribute bytes and the extended
 * (character) attributes of each position. The characters are kept by the peer.
 */
public class Display3270 {
	int width = 80;
	int height = 24;
	/** The field attribute (0x00-0x3F) of each attribute position, -1 at other positions. */
	int[] fieldAttrs = new int[0];
	/** Extended attributes of each position: colour byte | highlight byte << 8, 0 for the default. */
	int[] displayAttrs = new int[0];

	void reset(int width, int height) {
		this.width = width;
		this.height = height;
		fieldAttrs = new int[width * height];
		displayAttrs = new int[width * height];
		java.util.Arrays.fill(fieldAttrs, -1);
	}

	public int[] getDisplayAttr() {
		return displayAttrs;
	}

	public int getWidth() {
		return width;
	}

	public int getScreenLength() {
		return width * height;
	}

	/** The field attribute of the field covering the position, -1 on an unformatted screen. */
	public int getFieldAttribute(int pos) {
		int at = attributePosition(pos);
		return at < 0 ? -1 : fieldAttrs[at];
	}

	/** The attribute position of the field covering the position (itself included), -1 when there is none. */
	int attributePosition(int pos) {
		int length = fieldAttrs.length;
		for (int i = 0; i < length; i++) {
			int at = (pos - i + length) % length;
			if (fieldAttrs[at] >= 0)
				return at;
		}
		return -1;
	}
}
