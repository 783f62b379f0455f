package com.galvedor.term;

import com.galvedor.Position;
import com.galvedor.Rect;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The session's copy of the host screen: characters, attributes, size, cursor, generation, fields
 * and popup windows. Absolute coordinates are screen coordinates; relative ones are relative to
 * the inner top-left of the current popup window (0,0 when there is none).
 */
public class HostScreen {
	/** Colour 0-15 of a position. */
	public static final int COLOR_MASK = 0x000F;
	/** The attribute of an unwritten position: colour 7. */
	public static final int DEFAULT_ATTRIBUTE = 7;
	/** The position holds a field attribute and shows blank. */
	public static final int ATTR_FIELD_START = 0x0010;
	public static final int ATTR_PROTECTED = 0x0020;
	/** The position belongs to a hidden (non-display) field. */
	public static final int ATTR_HIDDEN = 0x0040;
	public static final int ATTR_INTENSIFIED = 0x0080;
	public static final int ATTR_UNDERLINE = 0x0100;
	public static final int ATTR_REVERSE = 0x0200;

	private int width;
	private int height;
	private char[] characters;
	private int[] attributes;
	private int cursorX;
	private int cursorY;
	private volatile long generation;
	private final HostFields fields = new HostFields();
	private final ArrayList<Rect> popupWindows = new ArrayList<>();
	private int currentPopupWindow = -1;

	public HostScreen() {
		setSize(80, 24);
	}

	public synchronized void setSize(int width, int height) {
		if (characters != null && width == this.width && height == this.height)
			return;
		this.width = width;
		this.height = height;
		characters = new char[width * height];
		attributes = new int[width * height];
		Arrays.fill(attributes, DEFAULT_ATTRIBUTE);
		fields.setSize(width, height);
		popupWindows.clear();
		currentPopupWindow = -1;
		generation++;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public char[] getCharacters() {
		return characters;
	}

	public int[] getAttributes() {
		return attributes;
	}

	public long getGeneration() {
		return generation;
	}

	public HostFields getFields() {
		return fields;
	}

	public synchronized void setCursor(int x, int y) {
		cursorX = x;
		cursorY = y;
	}

	public synchronized Position getCursor() {
		return new Position(cursorX, cursorY);
	}

	/** Copies the changed positions start .. end (not wrapped) from the session's peer. */
	synchronized void onHostScreenChange(HostSession session, int start, int end) {
		end = Math.min(end, characters.length - 1);
		int length = end - start + 1;
		if (start < 0 || length <= 0)
			return;
		char[] chars = new char[length];
		int[] attrs = new int[length];
		session.getCharactersAndAttributes(chars, attrs, start, length);
		System.arraycopy(chars, 0, characters, start, length);
		System.arraycopy(attrs, 0, attributes, start, length);
		generation++;
	}

	synchronized void onFieldsRefreshed() {
		generation++;
	}

	/** The raw character at a position. */
	public char getCharAbsolute(int pos) {
		return characters[pos];
	}

	/** The character as shown: empty and field attribute positions are blanks, hidden ones too unless asked for. */
	private char displayChar(int pos, boolean showHidden) {
		char c = characters[pos];
		int attr = attributes[pos];
		if (c == 0 || (attr & ATTR_FIELD_START) != 0 || (!showHidden && (attr & ATTR_HIDDEN) != 0))
			return ' ';
		return c;
	}

	/** Reads length positions from x, y on, continuing on the next rows and wrapping at the screen end. */
	public synchronized String getStringAbsolute(int x, int y, int length, boolean showHidden) {
		int size = characters.length;
		StringBuilder sb = new StringBuilder(Math.max(length, 0));
		int pos = ((x + y * width) % size + size) % size;
		for (int i = 0; i < length; i++)
			sb.append(displayChar((pos + i) % size, showHidden));
		return sb.toString();
	}

	public String getStringRelative(int x, int y, int length, boolean showHidden) {
		return getStringAbsolute(x + getCurrentPopupWindowXOffset(), y + getCurrentPopupWindowYOffset(), length, showHidden);
	}

	public String getHiddenStringAbsolute(int x, int y, int length) {
		return getStringAbsolute(x, y, length, true);
	}

	/** Colour 0-15 of the position, 7 outside the screen. */
	public synchronized int getColorAbsolute(int x, int y) {
		if (x < 0 || y < 0 || x >= width || y >= height)
			return 7;
		return attributes[x + y * width] & COLOR_MASK;
	}

	public int getColorRelative(int x, int y) {
		return getColorAbsolute(x + getCurrentPopupWindowXOffset(), y + getCurrentPopupWindowYOffset());
	}

	/** The field covering the position, or null. */
	public HostField getFieldAbsolute(int x, int y) {
		return fields.get(x, y);
	}

	public HostField getFieldRelative(int x, int y) {
		return getFieldAbsolute(x + getCurrentPopupWindowXOffset(), y + getCurrentPopupWindowYOffset());
	}

	/** The field covering the position, or else the next field starting after it on the same row. */
	public HostField getFirstFieldAbsolute(int x, int y) {
		HostField field = fields.get(x, y);
		if (field != null)
			return field;
		for (field = fields.getFirstField(); field != null; field = field.getNextField()) {
			if (field.y == y && field.x > x)
				return field;
		}
		return null;
	}

	public HostField getFirstFieldRelative(int x, int y) {
		return getFirstFieldAbsolute(x + getCurrentPopupWindowXOffset(), y + getCurrentPopupWindowYOffset());
	}

	/** Turns the box-drawing characters a peer puts on the screen into + - | for copied text. */
	public char mapBoxChar(char c, int pos) {
		if (c < 0x2500 || c > 0x257F)
			return c;
		if (isBoxHorizontal(c))
			return '-';
		if (isBoxVertical(c))
			return '|';
		return '+';
	}

	private static boolean isBoxHorizontal(char c) {
		return "\u2500\u2501\u2504\u2505\u2508\u2509\u254C\u254D\u2550".indexOf(c) >= 0;
	}

	private static boolean isBoxVertical(char c) {
		return "\u2502\u2503\u2506\u2507\u250A\u250B\u254E\u254F\u2551".indexOf(c) >= 0;
	}

	private static boolean isCorner(char c) {
		return c == '+' || c == '.' || c == ':' || c >= 0x2500 && c <= 0x257F && !isBoxHorizontal(c) && !isBoxVertical(c);
	}

	private static boolean isHorizontal(char c) {
		return c == '-' || c == '.' || isBoxHorizontal(c);
	}

	private static boolean isVertical(char c) {
		return c == '|' || c == ':' || isBoxVertical(c);
	}

	/**
	 * Finds the rectangles framed on the screen that are smaller than the whole screen. A window
	 * is its inner area; windows are listed top to bottom and the last one found becomes current.
	 */
	public synchronized void analyzePopupWindows() {
		popupWindows.clear();
		for (int y = 0; y + 2 < height; y++) {
			for (int x = 0; x + 2 < width; x++) {
				Rect window = findWindow(x, y);
				if (window != null)
					popupWindows.add(window);
			}
		}
		currentPopupWindow = popupWindows.size() - 1;
	}

	/** The window whose top-left frame corner is at x, y, or null. */
	private Rect findWindow(int x, int y) {
		if (!isCorner(charAt(x, y)) || !isHorizontal(charAt(x + 1, y)))
			return null;
		for (int x2 = x + 1; x2 < width; x2++) {
			char c = charAt(x2, y);
			if (x2 > x + 1 && isCorner(c)) {
				Rect window = findBottom(x, y, x2);
				if (window != null)
					return window;
			}
			if (!isHorizontal(c))
				break;
		}
		return null;
	}

	/** The window whose top edge runs from x to x2 on row y, found by following both sides down. */
	private Rect findBottom(int x, int y, int x2) {
		for (int y2 = y + 1; y2 < height; y2++) {
			if (y2 > y + 1 && isCorner(charAt(x, y2)) && isCorner(charAt(x2, y2)) && isEdge(x + 1, x2, y2)) {
				if (x == 0 && y == 0 && x2 == width - 1 && y2 == height - 1)
					return null;
				return new Rect(x + 1, y + 1, x2 - x - 1, y2 - y - 1);
			}
			if (!isVertical(charAt(x, y2)) || !isVertical(charAt(x2, y2)))
				return null;
		}
		return null;
	}

	private boolean isEdge(int from, int to, int y) {
		for (int x = from; x < to; x++) {
			if (!isHorizontal(charAt(x, y)))
				return false;
		}
		return true;
	}

	private char charAt(int x, int y) {
		return displayChar(x + y * width, false);
	}

	public synchronized int getPopupWindowCount() {
		return popupWindows.size();
	}

	public synchronized Rect getPopupWindow(int index) {
		return popupWindows.get(index);
	}

	public synchronized Rect[] getPopupWindows() {
		return popupWindows.toArray(new Rect[popupWindows.size()]);
	}

	/** Makes the window of that index current; -1 makes none current. */
	public synchronized void setCurrentPopupWindow(int index) {
		if (index >= -1 && index < popupWindows.size())
			currentPopupWindow = index;
	}

	/** The current popup window, or null. */
	public synchronized Rect getCurrentPopupWindow() {
		return currentPopupWindow >= 0 ? popupWindows.get(currentPopupWindow) : null;
	}

	public synchronized int getCurrentPopupWindowXOffset() {
		return currentPopupWindow >= 0 ? popupWindows.get(currentPopupWindow).x : 0;
	}

	public synchronized int getCurrentPopupWindowYOffset() {
		return currentPopupWindow >= 0 ? popupWindows.get(currentPopupWindow).y : 0;
	}
}
