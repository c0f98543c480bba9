/*
 * Actions that a libraries list hands back to its host: adding a library, and opening or deleting
 * a load info.
 */
package com.zenmeren.cointeractiveviewer.activities.libraries;

import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;

public interface ILibraryListListener {

	void addNewLibrary();

	void openLibraryLoadInfo(LibraryLoadInfo libraryLoadInfo);

	void deleteLibraryLoadInfo(LibraryLoadInfo libraryLoadInfo);
}
