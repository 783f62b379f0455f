package com.galvedor.term;

/**
 * A field of the host screen: its first data position, its length and its flags. The fields of a
 * screen are chained in position order.
 */
public class HostField {
	public final int position;
	public final int x;
	public final int y;
	public final int length;
	public final boolean isProtected;
	public final boolean isHidden;
	HostField nextField;

	/**
	 * @param position	first data position (linear screen offset)
	 * @param width		screen width, to compute x and y
	 */
	public HostField(int position, int width, int length, boolean isProtected, boolean isHidden) {
		this.position = position;
		this.x = position % width;
		this.y = position / width;
		this.length = length;
		this.isProtected = isProtected;
		this.isHidden = isHidden;
	}

	/** The next field on the screen, null after the last one (no wrap). */
	public HostField getNextField() {
		return nextField;
	}
}
