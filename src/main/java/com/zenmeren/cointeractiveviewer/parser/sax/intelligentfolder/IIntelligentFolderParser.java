/*
 * Keeps reading intelligent folder files apart from the SAX implementation; errors reach the
 * caller as thrown exceptions.
 */
package com.zenmeren.cointeractiveviewer.parser.sax.intelligentfolder;

import java.io.File;
import java.util.List;

/**
 * Reads an intelligent folder file and returns the ids of the catalogs it names.
 */
public interface IIntelligentFolderParser {

	List<String> parse(File intelligentFolderFile) throws Exception;
}
