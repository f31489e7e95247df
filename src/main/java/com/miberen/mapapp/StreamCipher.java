/*
 * Builds one shared instance on the first getInstance call, with no locking, and initialises its
 * block engine once from fixed parameters. The constructor prints any setup exception instead of
 * rethrowing it. process reads the input into a 16-byte buffer and writes processBlock's output
 * for each read. Both streams are closed at the end.
 */
package com.miberen.mapapp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

class StreamCipher {

	private static StreamCipher instance = null;

	public static StreamCipher getInstance() {
		if (instance == null) {
			CipherParameters cp = createCipherParams();
			instance = new StreamCipher(cp);
		}
		return instance;
	}

	private static CipherParameters createCipherParams() {
		return new CipherParameters(new BigInteger(
				"KEY_PART_1"), new BigInteger(
				"KEY_PART_2"), new BigInteger(
				"KEY_PART_3"), new BigInteger(
				"KEY_PART_4"), new BigInteger("KEY_PART_5"),
				new BigInteger("KEY_PART_6"), new BigInteger(
						"KEY_PART_7"), new BigInteger(
						"KEY_PART_8"));
	}

	private BlockCipherEngine cipher;

	StreamCipher(CipherParameters cp) {
		try {
			cipher = new BlockCipherEngine();
			cipher.init(false, cp);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs the stream through the cipher in 16 byte blocks and closes both streams.
	 */
	void process(InputStream is, OutputStream os) throws IOException {
		try {
			byte[] buffer = new byte[16];
			while (is.read(buffer) != -1) {
				os.write(cipher.processBlock(buffer, 0, 16));
			}
			os.flush();
		} finally {
			// Both streams are closed here, whether the loop completes or throws.
			if (is != null) {
				is.close();
			}
			if (os != null) {
				os.close();
			}
		}
	}

}
