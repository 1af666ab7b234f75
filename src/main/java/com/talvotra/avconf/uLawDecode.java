package com.talvotra.avconf;

/**
 * G.711 mu-law codec of the door phone and caretaker audio: 16-bit little-endian PCM at 8 kHz to and from one
 * mu-law byte a sample.
 */
public class uLawDecode {
	private static final int BIAS = 0x84;
	private static final int CLIP = 32635;

	/** Encodes len bytes of 16-bit little-endian PCM into len / 2 mu-law bytes. */
	public static byte[] encodeULaw(byte[] pcm, int len) {
		byte[] ulaw = new byte[len / 2];
		for (int i = 0; i < ulaw.length; i++) {
			int sample = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
			int sign = 0;
			if (sample < 0) {
				sign = 0x80;
				sample = -sample;
			}
			// Clipping keeps sample + BIAS at most 32767, even for -32768, so the exponent stays
			// 0..7. The bias also sets bit 7, so the exponent never drops below 0.
			sample = Math.min(sample, CLIP) + BIAS;
			int exponent = 31 - Integer.numberOfLeadingZeros(sample) - 7;
			int mantissa = (sample >> (exponent + 3)) & 0x0F;
			// The bits go out inverted, as G.711 sends them. For example, 8000 gives 8132,
			// exponent 5 and mantissa 15, so the byte is 0xA0.
			ulaw[i] = (byte) ~(sign | (exponent << 4) | mantissa);
		}
		return ulaw;
	}

	/** Decodes len mu-law bytes into 2 * len bytes of 16-bit little-endian PCM. */
	public static byte[] decodeULaw(byte[] ulaw, int len) {
		byte[] pcm = new byte[2 * len];
		for (int i = 0; i < len; i++) {
			int u = ~ulaw[i] & 0xFF;
			int exponent = (u >> 4) & 0x07;
			int sample = ((((u & 0x0F) << 3) + BIAS) << exponent) - BIAS;
			if ((u & 0x80) != 0)
				sample = -sample;
			pcm[2 * i] = (byte) sample;
			pcm[2 * i + 1] = (byte) (sample >> 8);
		}
		return pcm;
	}
}
