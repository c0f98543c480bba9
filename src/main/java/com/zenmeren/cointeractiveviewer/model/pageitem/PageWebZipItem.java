/*
 * Resolves a webzip item's src against the catalog folder and unzips it once, on demand.
 */
package com.zenmeren.cointeractiveviewer.model.pageitem;

import com.zenmeren.commons.utils.FileUtils;
import com.zenmeren.commons.utils.LogUtils;

import java.io.File;
import java.io.IOException;

/**
 * A zipped web page; it is shown from the folder it is unzipped to, beside the zip ("a/b.zip" -> "a/b").
 */
public class PageWebZipItem extends BasePageItem {

	private File baseDir;

	public PageWebZipItem(String src, File baseDir) {
		super(src);
		this.baseDir = baseDir;
	}

	public File getZipFile() {
		return new File(baseDir, getSrc());
	}

	public File getUnzippedFolder() {
		String path = getZipFile().getPath();
		// Drops everything from the last dot: "pages/a.zip" gives "pages/a". A path with no dot
		// would make lastIndexOf return -1, and substring would throw.
		return new File(path.substring(0, path.lastIndexOf('.')));
	}

	public void unzipIfNeeded() {
		// Any existing folder counts as already unzipped, and a missing zip is skipped without
		// notice.
		if (getZipFile().exists() && !getUnzippedFolder().exists()) {
			try {
				FileUtils.unzip(getZipFile(), getUnzippedFolder());
			} catch (IOException e) {
				// Failure is only logged, so the caller cannot tell whether the folder exists now.
				LogUtils.e(e);
			}
		}
	}
}
