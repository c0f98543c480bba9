/*
 * Contract for turning a library XML stream into a Library bound to the given load info; failures
 * are thrown, and the caller closes the stream.
 */
package com.zenmeren.cointeractiveviewer.parser;

import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;

import java.io.InputStream;

public interface IInfoLibraryParser {

	Library parse(InputStream in, LibraryLoadInfo libraryLoadInfo) throws Exception;
}
