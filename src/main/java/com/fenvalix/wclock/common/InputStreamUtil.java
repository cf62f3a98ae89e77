/*
 * Drains a stream into memory in 4096-byte chunks and decodes only once all bytes are in, so a
 * UTF-8 character split across two reads still decodes.
 */
package com.fenvalix.wclock.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class InputStreamUtil {

	/**
	 * Reads the whole stream as UTF-8 and closes it.
	 */
	public static String read(InputStream is) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = is.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			is.close();
		}
	}

}
