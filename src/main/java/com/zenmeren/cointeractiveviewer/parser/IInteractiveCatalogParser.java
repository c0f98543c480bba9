/*
 * Contract for building an InteractiveCatalog from its XML file; the owning LibraryCatalog
 * supplies the folder its items resolve against.
 */
package com.zenmeren.cointeractiveviewer.parser;

import com.zenmeren.cointeractiveviewer.model.interactivecatalog.InteractiveCatalog;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;

import java.io.File;

public interface IInteractiveCatalogParser {

	InteractiveCatalog parse(File catalogXml, LibraryCatalog libraryCatalog) throws Exception;
}
