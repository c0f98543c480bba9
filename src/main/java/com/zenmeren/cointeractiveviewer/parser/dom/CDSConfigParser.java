/*
 * Copies the CDS application id and server URL from a config file's root element into a
 * LibraryLoadInfo, overwriting both values. The file overload only opens and closes the stream
 * around the stream overload.
 */
package com.zenmeren.cointeractiveviewer.parser.dom;

import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;

import org.w3c.dom.Element;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads a library's CDS config: {@code <CDSConfig applicationId="..." serverUrl="..."/>}.
 */
public class CDSConfigParser {

	public static void fillLibraryLoadInfoWithCDSConfig(File cdsConfigFile, LibraryLoadInfo libraryLoadInfo) throws Exception {
		InputStream in = new FileInputStream(cdsConfigFile);
		try {
			// The stream is closed in finally even when parsing throws.
			fillLibraryLoadInfoWithCDSConfig(in, libraryLoadInfo);
		} finally {
			in.close();
		}
	}

	public static void fillLibraryLoadInfoWithCDSConfig(InputStream in, LibraryLoadInfo libraryLoadInfo) throws Exception {
		// The root element's name is not checked; whatever the root is, its attributes are read.
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		libraryLoadInfo.setCdsApplicationId(attribute(root, "applicationId"));
		libraryLoadInfo.setCdsServerUrl(attribute(root, "serverUrl"));
	}

	private static String attribute(Element element, String name) {
		// Absent attributes become null, so a config that lacks one clears any earlier value in
		// the load info.
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}
}
