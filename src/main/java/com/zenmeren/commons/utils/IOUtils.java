/*
 * Stream copying with an 8 KB buffer, whole-stream reads into memory, and downloads that appear
 * only once complete.
 */
package com.zenmeren.commons.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class IOUtils {

	/** Copies everything and closes both streams. */
	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		try {
			copy(in, out);
		} finally {
			in.close();
			out.close();
		}
	}

	/** Copies everything, leaving both streams open. */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		// read returns -1 only at the end of the stream; a 0-byte read just loops again.
		for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
			out.write(buffer, 0, n);
		}
	}

	public static byte[] readFully(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Closing a ByteArrayOutputStream has no effect, so its bytes can still be read
		// afterwards.
		copyStream(in, out);
		return out.toByteArray();
	}

	/** Fetches an http(s) or file URL into dest, which only appears once complete. */
	public static void download(String url, File dest) throws IOException {
		dest.getParentFile().mkdirs();
		// Data goes first to dest plus ".part", so a failed copy never leaves a truncated file
		// under the final name.
		File partial = new File(dest.getPath() + ".part");
		copyStream(new URL(url).openStream(), new FileOutputStream(partial));
		// renameTo reports failure only through its return value, which is turned into an
		// IOException here.
		if (!partial.renameTo(dest)) {
			throw new IOException("Cannot write " + dest);
		}
	}
}
