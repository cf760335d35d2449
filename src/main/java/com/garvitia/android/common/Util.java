/*
 * Hashes text with MD5 for hex checksums.
 */
package com.garvitia.android.common;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Util {
	// 32 lowercase hex characters of the MD5 of aText in UTF-8
	public static String MD5(String aText) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(aText.getBytes(StandardCharsets.UTF_8));
			// Signum 1 keeps the digest positive, and %032x zero-pads digests whose leading bytes
			// are zero back to full length.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
