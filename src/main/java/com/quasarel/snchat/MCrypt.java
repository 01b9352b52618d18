package com.quasarel.snchat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Request encryption shared with the service: AES/CBC without padding, keyed by the 32 hex
 * characters in key (AES-256), IV the first 16 of them, the text filled up with 0x00 bytes to a
 * multiple of 16. Callers send key + bytesToHex(encrypt(query)) as the parameter t.
 */
public class MCrypt {
	public String key;

	public void setKey(String hexKey) {
		key = hexKey;
	}

	public byte[] encrypt(String text) throws Exception {
		byte[] plain = text.getBytes("UTF-8");
		int len = (plain.length == 0 || plain.length % 16 != 0) ? (plain.length / 16 + 1) * 16 : plain.length;
		byte[] padded = new byte[len];
		System.arraycopy(plain, 0, padded, 0, plain.length);

		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"), new IvParameterSpec(key.substring(0, 16).getBytes("UTF-8")));
		return cipher.doFinal(padded);
	}

	public static String bytesToHex(byte[] data) {
		StringBuilder hex = new StringBuilder();
		for (byte b : data) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
