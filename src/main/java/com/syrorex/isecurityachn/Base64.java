package com.syrorex.isecurityachn;

/**
 * Base64 text of certificates, envelopes and signatures. encode writes one line with no breaks;
 * decode also reads text broken into lines, as certificate text is.
 */
public class Base64 {

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String data) {
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
