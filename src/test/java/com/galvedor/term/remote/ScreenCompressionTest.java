/*
 * Checks ScreenCompression's run-length packing into count and value pairs.
 */
package com.galvedor.term.remote;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ScreenCompressionTest {

	@Test
	void runsArePairsUpToTheirLimit() {
		ScreenCompression c = new ScreenCompression();
		char[] chars = new char[70000];
		Arrays.fill(chars, 'a');
		chars[69999] = 'b';
		// 69999 'a' exceed the 0xFFFF run limit, so they split into 65535 and 4464, followed by
		// one 'b'.
		assertArrayEquals(new char[] { 0xFFFF, 'a', 70000 - 1 - 0xFFFF, 'a', 1, 'b' }, c.packChars(chars, 0, 70000));
		assertArrayEquals(new char[] { 2, 'a', 1, 'b' }, c.packChars(chars, 69997, 3), "offset and length");

		byte[] bytes = new byte[300];
		bytes[0] = 5;
		// A byte run holds at most 255: 300 bytes become 1 five, then 255 and 44 zeros.
		assertArrayEquals(new byte[] { 1, 5, (byte)255, 0, 44, 0 }, c.packBytes(bytes, 0, 300));
		// An empty range packs to an empty array.
		assertEquals(0, c.packBytes(bytes, 0, 0).length);
	}
}
