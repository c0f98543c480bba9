/*
 * Callbacks of BaseLibraryDownloader, every one delivered through the handler passed to it.
 */
package com.zenmeren.cointeractiveviewer.downloader.library;

import com.zenmeren.cointeractiveviewer.model.library.Library;

/**
 * Outcome of a library download: first whether there is new information, then the download of
 * its resources (or of one catalog).
 */
public interface ILibraryDownloaderListener {

	void libraryNewInfoFound(Library library);

	void libraryNoNewInfoFound();

	void libraryErrorRetrievingNewInfo();

	/**
	 * Item counts belong to the resources job: the number of distinct URLs, then the count done so
	 * far.
	 */
	void libraryDownloadStarted(int numItemsToDownload);

	void libraryDownloadProcessChanged(int numItemsDownloaded);

	/**
	 * Byte sizes belong to the catalog job. totalSize is -1 when the server gives no length.
	 */
	void libraryDownloadProgressStarted(long totalSize);

	void libraryDownloadProgressChanged(long downloadedSize, long totalSize);

	void libraryDownloadFinished(Library library);

	void libraryDownloadError(String message);

	void libraryDownloadStopped();

	void libraryAppUpdateNeeded(Library library);
}
