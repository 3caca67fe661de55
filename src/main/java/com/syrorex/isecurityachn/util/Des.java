package com.syrorex.isecurityachn.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Triple DES used by the challenge response. A 16-byte key is a two-key triple DES key (K1 K2 K1).
 */
public class Des {

	/**
	 * Enciphers whole 8-byte blocks in ECB mode, with no padding.
	 */
	public static byte[] encrypt(byte[] key, byte[] data) {
		try {
			byte[] key24 = new byte[24];
			System.arraycopy(key, 0, key24, 0, 16);
			System.arraycopy(key, 0, key24, 16, 8);
			Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key24, "DESede"));
			return cipher.doFinal(data);
		} catch (Exception ex) {
			throw new IllegalArgumentException(ex.getMessage(), ex);
		}
	}
}
