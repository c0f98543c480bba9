/*
 * The library list is read from an XML file when the object is built and on every reload. Changes
 * to the list reach disk only through save, which rewrites the whole file. An unreadable or
 * unwritable file surfaces as an IllegalStateException, so the constructor itself can throw.
 */
package com.zenmeren.cointeractiveviewer.model.libraries;

import android.util.Xml;

import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfoType;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The registered libraries, kept in an XML file: one {@code <library>} element per LibraryLoadInfo.
 */
public class LibrariesInfo {

	/**
	 * The order must match the values array in save, since both are walked by the same index.
	 */
	private static final String[] ATTRIBUTES = { "id", "type", "path", "cdsConfigPath", "cdsBaseUrl", "cdsApplicationId", "cdsServerUrl" };

	private final File file;
	private ArrayList<LibraryLoadInfo> librariesLoadInfo = new ArrayList<LibraryLoadInfo>();

	public LibrariesInfo(File file) {
		this.file = file;
		// Reading starts in the constructor, so the list is filled before the first getter call.
		reloadLibrariesInfo();
	}

	public ArrayList<LibraryLoadInfo> getLibrariesLoadInfo() {
		return librariesLoadInfo;
	}

	public void reloadLibrariesInfo() {
		// Results go into a new list that replaces the field only after the whole file has been
		// read. A failure part way leaves the previous list in place, and a missing file leaves an
		// empty one.
		ArrayList<LibraryLoadInfo> loaded = new ArrayList<LibraryLoadInfo>();
		if (file.exists()) {
			try {
				NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("library");
				for (int i = 0; i < nodes.getLength(); i++) {
					Element element = (Element) nodes.item(i);
					// A type that names no LibraryLoadInfoType constant fails the whole load.
					LibraryLoadInfo info = new LibraryLoadInfo(LibraryLoadInfoType.valueOf(element.getAttribute("type")),
							get(element, "id"), get(element, "path"), get(element, "cdsConfigPath"), get(element, "cdsBaseUrl"));
					info.setCdsApplicationId(get(element, "cdsApplicationId"));
					info.setCdsServerUrl(get(element, "cdsServerUrl"));
					loaded.add(info);
				}
			} catch (Exception e) {
				throw new IllegalStateException("Cannot read " + file, e);
			}
		}
		librariesLoadInfo = loaded;
	}

	private static String get(Element element, String name) {
		// An absent attribute becomes null. save writes no attribute for a null, so absent values
		// stay absent after a round trip.
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	public LibraryLoadInfo getLibraryLoadInfoForLibraryId(String libraryId) {
		for (LibraryLoadInfo info : librariesLoadInfo) {
			// Returns the first entry with that id, or null when none matches.
			if (info.getLibraryId().equals(libraryId)) {
				return info;
			}
		}
		return null;
	}

	public void deleteLibraryInfo(LibraryLoadInfo libraryLoadInfo) {
		// The entry is found by id, so an equal-id instance is removed even if it is a different
		// object. The file is saved whether or not anything was removed.
		librariesLoadInfo.remove(getLibraryLoadInfoForLibraryId(libraryLoadInfo.getLibraryId()));
		save();
	}

	public void save() {
		try {
			// Parent folders are created first, so the first save works in a fresh directory.
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			try {
				XmlSerializer serializer = Xml.newSerializer();
				serializer.setOutput(out, "UTF-8");
				serializer.startDocument("UTF-8", null);
				serializer.startTag(null, "libraries");
				for (LibraryLoadInfo info : librariesLoadInfo) {
					String[] values = { info.getLibraryId(), info.getType().name(), info.getPath(), info.getCdsConfigPath(),
							info.getCdsBaseUrl(), info.getCdsApplicationId(), info.getCdsServerUrl() };
					serializer.startTag(null, "library");
					for (int i = 0; i < ATTRIBUTES.length; i++) {
						if (values[i] != null) {
							serializer.attribute(null, ATTRIBUTES[i], values[i]);
						}
					}
					serializer.endTag(null, "library");
				}
				serializer.endTag(null, "libraries");
				serializer.endDocument();
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot write " + file, e);
		}
	}
}
