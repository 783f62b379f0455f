package com.galvedor.term;

import java.util.HashMap;

/**
 * Maps a key number to eight values, -1 where a value is unmapped.
 */
public class KeyboardRemapper {
	private static final KeyboardRemapper current = new KeyboardRemapper();
	private final HashMap<Integer, int[]> keys = new HashMap<>();

	/** Keeps a copy of the map, so the caller may reuse its array. */
	public synchronized void addKey(int keyNo, int[] map) {
		keys.put(keyNo, map.clone());
	}

	/** The map of a key, or null when the key is not remapped. */
	public synchronized int[] getKey(int keyNo) {
		int[] map = keys.get(keyNo);
		return map != null ? map.clone() : null;
	}

	/** A copy of the current keyboard remapper. */
	public static KeyboardRemapper cloneCurrentKeyboardRemapper() {
		KeyboardRemapper clone = new KeyboardRemapper();
		synchronized (current) {
			clone.keys.putAll(current.keys);
		}
		return clone;
	}
}
