package com.galvedor.term;

/**
 * The action codes: HostSession.sendKey takes the index of this table, and sendString finds the
 * codes inside text. Unused indices have no code and no description.
 */
public class HostSendKeys {
	private static final String[] CODES = new String[97];
	private static final String[] DESCRIPTIONS = new String[97];

	static {
		key(0, "@E", "Enter");
		for (int i = 1; i <= 9; i++)
			key(i, "@" + i, "PF" + i);
		key(10, "@a", "PF10");
		key(11, "@P", "Print");
		key(12, "@R", "Reset");
		for (int i = 13; i <= 26; i++)
			key(i, "@" + (char)('b' + i - 13), "PF" + (i - 2));
		key(27, "@x", "PA1");
		key(28, "@y", "PA2");
		key(29, "@z", "PA3");
		key(30, "@C", "Clear");
		key(31, "@T", "Tab");
		key(32, "@B", "Backtab");
		key(33, "@0", "Home");
		key(34, "@N", "New Line");
		key(35, "@F", "Erase EOF");
		key(36, "@A@F", "Erase Input");
		key(37, "@D", "Delete");
		key(38, "@I", "Insert");
		key(39, "@L", "Cursor Left");
		key(40, "@Z", "Cursor Right");
		key(41, "@U", "Cursor Up");
		key(42, "@V", "Cursor Down");
		key(43, "@<", "Backspace");
		key(44, "@q", "End");
		key(45, "@v", "Roll Up");
		key(46, "@u", "Roll Down");
		key(47, "@H", "Help");
		key(48, "@A@E", "Field Exit");
		key(49, "@S@x", "Dup");
		key(50, "@S@y", "Field Mark");
		key(57, "@A@Q", "Attention");
		key(63, "@A@H", "System Request");
		key(87, "@A@T", "Host Print");
		key(90, "@A@-", "Field Minus");
		key(91, "@A@+", "Field Plus");
		key(95, "@-", "Keypad Minus");
		key(96, "@+", "Keypad Plus");
	}

	private static void key(int index, String code, String description) {
		CODES[index] = code;
		DESCRIPTIONS[index] = description;
	}

	/** The action code that starts the text, the longest first, or null. */
	public static String getSendKey(String text) {
		String found = null;
		for (String code : CODES) {
			if (code != null && text.startsWith(code) && (found == null || code.length() > found.length()))
				found = code;
		}
		return found;
	}

	/** The index of an action code, or -1. */
	public static int getSendKeyIndex(String code) {
		for (int i = 0; i < CODES.length; i++) {
			if (code.equals(CODES[i]))
				return i;
		}
		return -1;
	}

	/** The description of an index, or null for an unused one. */
	public static String getSendKeyDescription(int index) {
		return index >= 0 && index < DESCRIPTIONS.length ? DESCRIPTIONS[index] : null;
	}
}
