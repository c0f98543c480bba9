/*
 * Null-tolerant string helpers and an MD5 hex digest.
 */
package com.zenmeren.commons.utils;

import java.math.BigInteger;
import java.security.MessageDigest;

public class StringUtils {

	public static boolean isEmpty(String string) {
		return string == null || string.length() == 0;
	}

	public static String getStringNullSafe(String string) {
		return string == null ? "" : string;
	}

	public static String md5(String string) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
			// Signum 1 makes the digest a positive number, and %032x pads it to 32 hex digits so
			// leading zero bytes are kept.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
