/*
 * Path-name, extension, unzip and recursive-delete helpers for java.io.File.
 */
package com.zenmeren.commons.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {

	/** "http://host/a/b-library.xml" gives "b-library.xml". */
	public static String getFileName(String pathOrUrl) {
		// With no slash, lastIndexOf gives -1 and the whole string is returned; a trailing slash
		// gives "".
		return pathOrUrl.substring(pathOrUrl.lastIndexOf('/') + 1);
	}

	/** Lower-case extension without the dot, or "" when the name has none. */
	public static String getExtension(File file) {
		String name = file.getName();
		int pos = name.lastIndexOf('.');
		// "Cover.PNG" gives "png", ".hidden" gives "hidden" and "a." gives "".
		return pos == -1 ? "" : name.substring(pos + 1).toLowerCase();
	}

	public static void unzip(File zip, File destDir) throws IOException {
		ZipInputStream zis = new ZipInputStream(new FileInputStream(zip));
		try {
			for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry()) {
				// Entry names may contain folders, e.g. "i1/catalog.xml", which become subfolders
				// of destDir.
				File file = new File(destDir, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					// Parent folders are made for each file, because an archive need not list its
					// directory entries first.
					file.getParentFile().mkdirs();
					FileOutputStream fos = new FileOutputStream(file);
					try {
						// copy rather than copyStream, since closing zis here would end the loop
						// over the remaining entries.
						IOUtils.copy(zis, fos);
					} finally {
						fos.close();
					}
				}
			}
		} finally {
			zis.close();
		}
	}

	public static void deleteRecursive(File file) {
		File[] children = file.listFiles();
		// listFiles is null for a plain file, so the recursion stops there; children are deleted
		// first because a folder must be empty to be deleted.
		if (children != null) {
			for (File child : children) {
				deleteRecursive(child);
			}
		}
		file.delete();
	}
}
