/*
 * Checks the mu-law codec against fixed bytes, checks the output length, and round-trips every
 * 16-bit sample within a tolerance that grows with the sample's size.
 */
package com.talvotra.avconf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class uLawDecodeTest {

	private static byte[] pcm(int... samples) {
		byte[] bytes = new byte[2 * samples.length];
		for (int i = 0; i < samples.length; i++) {
			bytes[2 * i] = (byte) samples[i];
			bytes[2 * i + 1] = (byte) (samples[i] >> 8);
		}
		return bytes;
	}

	@Test
	public void codesG711MuLaw() {
		byte[] ulaw = { (byte) 0xFF, (byte) 0x80, 0x00, (byte) 0xA0, 0x20, (byte) 0xF2 };
		assertArrayEquals(ulaw, uLawDecode.encodeULaw(pcm(0, 32767, -32768, 8000, -8000, 100), 12));
		// For 100: 100 + 132 = 232 gives exponent 0 and mantissa 13, so the byte is ~13 = 0xF2;
		// decoding gives (13 << 3) + 132 - 132 = 104.
		assertArrayEquals(pcm(0, 32124, -32124, 7932, -7932, 104), uLawDecode.decodeULaw(ulaw, 6));
		// Only len bytes are read, whatever the array's size.
		assertEquals(320, uLawDecode.decodeULaw(new byte[2048], 160).length);
		for (int s = -32768; s < 32768; s++) {
			byte[] back = uLawDecode.decodeULaw(uLawDecode.encodeULaw(pcm(s), 2), 1);
			int error = Math.abs((short) ((back[0] & 0xFF) | (back[1] << 8)) - s);
			assertTrue(s + " came back " + error + " off", error <= 5 + Math.abs(s) / 32);
		}
	}
}
