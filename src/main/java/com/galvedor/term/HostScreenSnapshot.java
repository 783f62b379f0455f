package com.galvedor.term;

/**
 * A copy of the size, characters, attributes and cursor of a host screen.
 */
public class HostScreenSnapshot {
	public final int width;
	public final int height;
	public final char[] characters;
	public final int[] attributes;
	public final int cursorX;
	public final int cursorY;

	public HostScreenSnapshot(HostScreen screen) {
		synchronized (screen) {
			width = screen.getWidth();
			height = screen.getHeight();
			characters = screen.getCharacters().clone();
			attributes = screen.getAttributes().clone();
			cursorX = screen.getCursor().x;
			cursorY = screen.getCursor().y;
		}
	}
}
