package org.ixbetec.apache.httpd;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Computes MD5 digests as lowercase hex, the text that md5sum prints.
 */
public class MD5 {

	public static String md5(byte[] data) {
		try {
			StringBuffer s = new StringBuffer();
			for (byte b : MessageDigest.getInstance("MD5").digest(data))
				s.append(String.format("%02x", b));
			return s.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
