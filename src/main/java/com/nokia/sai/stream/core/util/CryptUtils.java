package com.nokia.sai.stream.core.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Decrypts passwords kept encrypted in the config files. The cipher is named by the caller (e.g.
 * "DES") and the key is the text the caller passes; the encrypted text is Base64.
 */
public class CryptUtils {

	private final String algorithm;

	private CryptUtils(String algorithm) {
		this.algorithm = algorithm;
	}

	/**
	 * Returns a helper for the named cipher.
	 */
	public static CryptUtils getInstance(String algorithm) {
		return new CryptUtils(algorithm);
	}

	/**
	 * Decrypts the Base64 text with the key and returns the plain text. Any crypto failure is
	 * thrown as IOException.
	 */
	public String decrypt(String data, String key) throws IOException {
		try {
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(algorithm);
			SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8)));
			Cipher cipher = Cipher.getInstance(algorithm);
			cipher.init(Cipher.DECRYPT_MODE, secretKey);
			byte[] plain = cipher.doFinal(Base64.getDecoder().decode(data.trim()));
			return new String(plain, StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new IOException("decrypt error, algorithm=" + algorithm, e);
		}
	}
}
