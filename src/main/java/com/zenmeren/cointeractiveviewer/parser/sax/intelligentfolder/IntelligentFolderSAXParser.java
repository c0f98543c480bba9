/*
 * Collects catalog ids in document order with a SAX handler that looks only at catalog elements.
 */
package com.zenmeren.cointeractiveviewer.parser.sax.intelligentfolder;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

/**
 * Parses {@code <intelligentFolder><catalog id="..."/></intelligentFolder>}.
 */
public class IntelligentFolderSAXParser implements IIntelligentFolderParser {

	@Override
	public List<String> parse(File intelligentFolderFile) throws Exception {
		// Final so the anonymous handler can add to it.
		final List<String> catalogIds = new ArrayList<String>();

		SAXParserFactory.newInstance().newSAXParser().parse(intelligentFolderFile, new DefaultHandler() {
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) {
				// Matches catalog elements at any depth, by qualified name; the root element is
				// not checked.
				if ("catalog".equals(qName)) {
					// A catalog without an id adds null, and duplicate ids are all kept.
					catalogIds.add(attributes.getValue("id"));
				}
			}
		});

		return catalogIds;
	}
}
