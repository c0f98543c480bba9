/*
 * Builds a Library from a library XML stream in one SAX pass. The anonymous handler creates the
 * Library when the library element opens. It then adds each subscription to that Library, and each
 * catalog either to the Library's top-level catalogs or to the children of the enclosing catalog.
 * A stack of open catalogs tracks the nesting, and endElement pops it. The library element must
 * therefore come before any subscription or catalog, and the result is checked only once the pass
 * has ended.
 */
package com.zenmeren.cointeractiveviewer.parser.sax.library;

import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.cointeractiveviewer.model.library.LibrarySubscription;
import com.zenmeren.cointeractiveviewer.parser.IInfoLibraryParser;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

/**
 * Reads a library file: {@code <library>} with {@code <subscription>} and {@code <catalog>} children;
 * a catalog nested in another belongs to that folder.
 */
public class InfoLibrarySAXParser implements IInfoLibraryParser {

	@Override
	public Library parse(InputStream in, final LibraryLoadInfo libraryLoadInfo) throws Exception {
		// A one-slot array, because the anonymous handler can only use captured final variables;
		// the slot stays null until a library element is seen.
		final Library[] library = new Library[1];
		// Open catalog elements, innermost on top; when the stack is empty, a new catalog is
		// top-level.
		final Deque<LibraryCatalog> folders = new ArrayDeque<LibraryCatalog>();

		SAXParserFactory.newInstance().newSAXParser().parse(in, new DefaultHandler() {
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) {
				Map<String, String> values = new HashMap<String, String>();
				for (int i = 0; i < attributes.getLength(); i++) {
					// Keyed by qualified name, so the model constructors see attribute names
					// exactly as written in the file.
					values.put(attributes.getQName(i), attributes.getValue(i));
				}
				if ("library".equals(qName)) {
					library[0] = new Library(values, libraryLoadInfo);
				} else if ("subscription".equals(qName)) {
					library[0].getAllSubscriptions().add(new LibrarySubscription(values));
				} else if ("catalog".equals(qName)) {
					LibraryCatalog catalog = new LibraryCatalog(values, library[0]);
					(folders.isEmpty() ? library[0].getCatalogs() : folders.peek().getChildren()).add(catalog);
					// Pushed even for an empty element such as <catalog .../>, because SAX still
					// sends its endElement, which pops it again.
					folders.push(catalog);
				}
			}

			@Override
			public void endElement(String uri, String localName, String qName) {
				if ("catalog".equals(qName)) {
					folders.pop();
				}
			}
		});

		// Input with no library element, for example a bare catalog file, ends here instead of
		// returning null.
		if (library[0] == null) {
			throw new IllegalArgumentException("Not a library file");
		}
		return library[0];
	}
}
