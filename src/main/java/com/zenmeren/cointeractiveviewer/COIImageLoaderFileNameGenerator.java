package com.zenmeren.cointeractiveviewer;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.zenmeren.commons.utils.StringUtils;

/**
 * Names the image loader's cached files after the MD5 of their URL.
 */
public class COIImageLoaderFileNameGenerator implements FileNameGenerator {

	@Override
	public String generate(String imageUri) {
		return StringUtils.md5(imageUri);
	}
}
