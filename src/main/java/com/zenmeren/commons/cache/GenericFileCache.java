/*
 * Maps each URL to a fixed file in one cache folder, which is created at construction.
 */
package com.zenmeren.commons.cache;

import com.zenmeren.commons.utils.StringUtils;

import java.io.File;

/**
 * Files downloaded from URLs, each stored under a name derived from its URL.
 */
public class GenericFileCache {

	private final File cacheDir;

	public GenericFileCache(File cacheDir) {
		this.cacheDir = cacheDir;
		cacheDir.mkdirs();
	}

	public File getFileForUrl(String url) {
		// The file name is the 32-hex-digit MD5 of the URL, so a URL always maps to the same file
		// and no URL characters reach the file system.
		return new File(cacheDir, StringUtils.md5(url));
	}
}
