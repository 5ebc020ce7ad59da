package com.nokia.sai.stream.access.service;

import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.util.StringUtil;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES helpers for the datasource keys: decrypts the key strings stored in the database and
 * writes encrypted bytes as hex.
 */
public class AESencrp {

	private static final String ALGORITHM = "AES";

	/**
	 * Decrypts a hex string with the first 16 bytes of Constants.CRYPT_KEY as the AES key.
	 */
	public static String decrypt(String encryptedData) throws Exception {
		byte[] keyBytes = Arrays.copyOf(Constants.CRYPT_KEY.getBytes(StandardCharsets.UTF_8), 16);
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, ALGORITHM));
		byte[] plain = cipher.doFinal(StringUtil.convertHexStringToByte(encryptedData));
		return new String(plain, StandardCharsets.UTF_8);
	}

	/**
	 * Writes each byte as two upper-case hex digits, e.g. {0x0A, 0xFF} gives "0AFF".
	 */
	public static String byte2HexStr(byte[] b) {
		return StringUtil.convertBytes2HexString(b);
	}
}
