package com.nokia.sai.stream.core.util;

import java.util.ArrayList;
import java.util.List;

public class StringUtil {

	/**
	 * Splits on the literal separator (no regular expression). Every field is kept, empty ones
	 * included, so "a,,b," gives four fields.
	 */
	public static String[] split(String value, String separator) {
		List<String> fields = new ArrayList<String>();
		int start = 0;
		int index;
		while ((index = value.indexOf(separator, start)) >= 0) {
			fields.add(value.substring(start, index));
			start = index + separator.length();
		}
		fields.add(value.substring(start));
		return fields.toArray(new String[fields.size()]);
	}

	/**
	 * Replaces every occurrence of the literal text.
	 */
	public static String replace(String value, String text, String replacement) {
		return value.replace(text, replacement);
	}

	/**
	 * Decodes hex digits, two per byte: "7C" gives '|', "0D0A" gives CR LF. A leading "0x" is
	 * skipped.
	 */
	public static byte[] convertHexStringToByte(String hex) {
		if (hex.startsWith("0x") || hex.startsWith("0X")) {
			hex = hex.substring(2);
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/**
	 * Hex digits of the bytes, two per byte, upper case: CR LF gives "0D0A".
	 */
	public static String convertBytes2HexString(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(String.format("%02X", b & 0xff));
		}
		return hex.toString();
	}

	/**
	 * A class-name part from a code: each part between underscores starts upper case, the rest
	 * lower case, so "MLTE_S1U_HTTP" gives "MlteS1uHttp".
	 */
	public static String converCode2ClassName(String code) {
		StringBuilder name = new StringBuilder();
		for (String part : split(code.toLowerCase(), "_")) {
			if (part.length() > 0) {
				name.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
			}
		}
		return name.toString();
	}
}
