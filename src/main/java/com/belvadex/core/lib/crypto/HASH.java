/*
 * Computes message digests through the Bouncy Castle provider "BC", which must be registered or
 * getInstance fails. The byte-array form digests in one update. The stream and file forms read in
 * chunks until end of input and finish the digest once.
 */
package com.belvadex.core.lib.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

public class HASH {
	public static final String SHA1 = "SHA1";
	
	public static byte[] hash(byte[] data, String algo) throws Exception {
		MessageDigest digest = MessageDigest.getInstance(algo, "BC");
		digest.update(data);
		return digest.digest();
	}
	
	/**
	 * Writes the finished digest to outputStream rather than returning it, and neither stream is
	 * closed here.
	 */
	public static void hash(InputStream is, OutputStream outputStream, String algo) throws Exception {
		MessageDigest digest = MessageDigest.getInstance(algo, "BC");

		int readed = 0;
		// The buffer is sixteen digest lengths, so SHA-1's 20-byte output gives a 320-byte read
		// buffer.
		byte[] buffer = new byte[digest.getDigestLength() * 16]; //Multiplo de digest
		while ((readed = is.read(buffer)) > -1) {
		    digest.update(buffer, 0, readed);
		}

		outputStream.write(digest.digest());
	}

	public static byte[] hash(String filename, String algo) throws Exception {
		MessageDigest digest = MessageDigest.getInstance(algo, "BC");
		File file = new File(filename);
		InputStream is = new FileInputStream(file);

		int readed = 0;
		byte[] buffer = new byte[digest.getDigestLength() * 16]; //Multiplo de digest
		try {
			while ((readed = is.read(buffer)) > -1) {
			    digest.update(buffer, 0, readed);
			}
		} finally {
			is.close();
		}

		return digest.digest();
	}
}
