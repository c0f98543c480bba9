/*
 * Three worker-thread jobs share one instance. startDownload fetches and parses the library and
 * keeps its bytes in newLibraryData. startDownloadLibraryResources then caches every icon and
 * cover URL, and only after that writes those bytes over the cached library file.
 * startDownloadCatalog fetches a single catalog. The listener must be set before any job starts,
 * and startDownloadLibraryResources posts through whatever handler the last startDownload or
 * startDownloadCatalog call stored, so it must follow one of them.
 */
package com.zenmeren.cointeractiveviewer.downloader.library;

import android.os.Handler;

import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplication;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.commons.utils.FileUtils;
import com.zenmeren.commons.utils.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Downloads a library file, then the resources it shows (icon and covers) into the application's
 * file cache, or one of its catalogs. The new library file replaces the cached copy only once its
 * resources are complete. Work runs on a thread; every callback comes through the given handler.
 */
public class BaseLibraryDownloader {

	private final LibraryLoadInfo libraryLoadInfo;
	private ILibraryDownloaderListener listener;
	private Handler handler;
	private byte[] newLibraryData;
	/**
	 * Volatile because stopDownload runs on the caller's thread while the jobs read it on their
	 * own threads. It is never cleared, so once set, every later job on this instance stops at its
	 * first check.
	 */
	private volatile boolean stopped;

	public BaseLibraryDownloader(LibraryLoadInfo libraryLoadInfo) {
		this.libraryLoadInfo = libraryLoadInfo;
	}

	public void setDownloaderListener(ILibraryDownloaderListener listener) {
		this.listener = listener;
	}

	public LibraryLoadInfo getLibraryLoadInfo() {
		return libraryLoadInfo;
	}

	public void stopDownload() {
		stopped = true;
	}

	public void startDownload(Handler handler) {
		this.handler = handler;
		new Thread() {
			@Override
			public void run() {
				final Library library;
				byte[] data;
				// A remote library is read from its URL, a library on the device straight from its
				// path.
				try {
					data = IOUtils.readFully(libraryLoadInfo.isRemote() ? new URL(libraryLoadInfo.getPath()).openStream()
							: new FileInputStream(libraryLoadInfo.getPath()));
					File cached = libraryLoadInfo.getLocalFile();
					// The fetched bytes are compared with the cached copy byte for byte. If they
					// are identical the library is not parsed at all and only
					// libraryNoNewInfoFound is sent.
					if (cached.exists() && Arrays.equals(data, IOUtils.readFully(new FileInputStream(cached)))) {
						post(new Runnable() { public void run() { listener.libraryNoNewInfoFound(); } });
						return;
					}
					library = COInteractiveViewerApplication.getInstance().getInfoLibraryParser()
							.parse(new ByteArrayInputStream(data), libraryLoadInfo);
				} catch (Exception e) {
					// Any failure, whether reading, comparing or parsing, ends with
					// libraryErrorRetrievingNewInfo and leaves newLibraryData untouched.
					e.printStackTrace();
					post(new Runnable() { public void run() { listener.libraryErrorRetrievingNewInfo(); } });
					return;
				}
				// The bytes are only held here. startDownloadLibraryResources writes them to the
				// cache once every resource has been fetched.
				newLibraryData = data;
				// Both callbacks can fire, update-needed first. For example, a minimum of "2.1"
				// against an app at "2.0.5" compares 1 > 0 at the second part, so
				// libraryAppUpdateNeeded is posted and then libraryNewInfoFound.
				if (isNewerVersion(library.getMinAppVersion(), COInteractiveViewerApplication.getInstance().getApplicationVersion())) {
					post(new Runnable() { public void run() { listener.libraryAppUpdateNeeded(library); } });
				}
				post(new Runnable() { public void run() { listener.libraryNewInfoFound(library); } });
			}
		}.start();
	}

	public void startDownloadLibraryResources(final Library library) {
		new Thread() {
			@Override
			public void run() {
				COInteractiveViewerApplication app = COInteractiveViewerApplication.getInstance();
				// The icon comes first, then the covers depth-first, with duplicates and nulls
				// left out by addIfPresent.
				final List<String> urls = new ArrayList<String>();
				addIfPresent(urls, library.getIconUrl());
				addCoverUrls(urls, library.getCatalogs());
				post(new Runnable() { public void run() { listener.libraryDownloadStarted(urls.size()); } });
				try {
					for (int i = 0; i < urls.size(); i++) {
						// Checked before each file, so a stop takes effect between files, never in
						// the middle of one.
						if (stopped) {
							post(new Runnable() { public void run() { listener.libraryDownloadStopped(); } });
							return;
						}
						// A file already cached is not fetched again but still counts toward
						// progress.
						if (!app.existsLocalFileForUrl(urls.get(i))) {
							IOUtils.download(urls.get(i), app.getLocalFileForUrl(urls.get(i)));
						}
						// With 5 URLs the listener receives 1, 2, 3, 4 and 5, so the last value
						// equals the count from libraryDownloadStarted.
						final int downloaded = i + 1;
						post(new Runnable() { public void run() { listener.libraryDownloadProcessChanged(downloaded); } });
					}
					// Only a remote library replaces its cached file, and only here, after all
					// resources succeeded. If startDownload found no new bytes, newLibraryData is
					// null and nothing is written.
					if (newLibraryData != null && libraryLoadInfo.isRemote()) {
						libraryLoadInfo.getLocalBaseDir().mkdirs();
						write(newLibraryData, libraryLoadInfo.getLocalFile());
					}
				} catch (final IOException e) {
					e.printStackTrace();
					post(new Runnable() { public void run() { listener.libraryDownloadError(e.getMessage()); } });
					return;
				}
				post(new Runnable() { public void run() { listener.libraryDownloadFinished(library); } });
			}
		}.start();
	}

	/**
	 * Downloads one catalog with byte progress; zipped catalogs are unzipped into their folder. In a library
	 * on the device the catalog's URL is its file itself, so a zip there is only unzipped. A stopped or
	 * failed download leaves no file that counts as the catalog.
	 */
	public void startDownloadCatalog(final LibraryCatalog catalog, Handler handler) {
		this.handler = handler;
		new Thread() {
			@Override
			public void run() {
				File downloadFile = catalog.getDownloadFile();
				File localFile = catalog.getLocalFile();
				// The catalog counts as on the device only in a non-remote library whose file
				// already exists. Such a file is never fetched or deleted.
				boolean onDevice = !libraryLoadInfo.isRemote() && downloadFile.exists();
				try {
					if (!onDevice) {
						URLConnection connection = new URL(catalog.getRemoteUrl()).openConnection();
						// URLConnection gives -1 when the server sends no length, and that -1 is
						// passed on as the total.
						final long total = connection.getContentLength();
						post(new Runnable() { public void run() { listener.libraryDownloadProgressStarted(total); } });
						downloadFile.getParentFile().mkdirs();
						InputStream in = connection.getInputStream();
						OutputStream out = new FileOutputStream(downloadFile);
						try {
							byte[] buffer = new byte[16384];
							long done = 0;
							for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
								// Checked once per 16 KB chunk. On a stop the partial file is
								// closed and deleted, so no half catalog remains.
								if (stopped) {
									out.close();
									downloadFile.delete();
									post(new Runnable() { public void run() { listener.libraryDownloadStopped(); } });
									return;
								}
								out.write(buffer, 0, n);
								done += n;
								final long downloaded = done;
								// One callback is posted per chunk read, carrying the running byte
								// count.
								post(new Runnable() { public void run() { listener.libraryDownloadProgressChanged(downloaded, total); } });
							}
						} finally {
							in.close();
							out.close();
						}
					}
					// Equal files mean the catalog is used as downloaded. Different files mean it
					// is a zip to unpack into localFile, after which a fetched zip is removed.
					if (!localFile.equals(downloadFile)) {
						FileUtils.unzip(downloadFile, localFile);
						if (!onDevice) {
							downloadFile.delete();
						}
					}
					// Recorded only after the download and the unzip both succeeded.
					catalog.setLastDownloadPath(localFile);
				} catch (final IOException e) {
					e.printStackTrace();
					// Cleanup mirrors the success path: the fetched file is removed unless it
					// belongs to the device, and a partly unzipped folder is deleted whole.
					if (!onDevice) {
						downloadFile.delete();
					}
					if (!localFile.equals(downloadFile)) {
						FileUtils.deleteRecursive(localFile);
					}
					post(new Runnable() { public void run() { listener.libraryDownloadError(e.getMessage()); } });
					return;
				}
				post(new Runnable() { public void run() { listener.libraryDownloadFinished(catalog.getLibrary()); } });
			}
		}.start();
	}

	/**
	 * Recursive, so each catalog's cover is added before its children's covers, at any depth.
	 */
	private static void addCoverUrls(List<String> urls, List<LibraryCatalog> catalogs) {
		for (LibraryCatalog catalog : catalogs) {
			addIfPresent(urls, catalog.getCoverUrl());
			addCoverUrls(urls, catalog.getChildren());
		}
	}

	private static void addIfPresent(List<String> urls, String url) {
		if (url != null && !urls.contains(url)) {
			urls.add(url);
		}
	}

	/** True when version is newer than current, comparing dotted numbers: "1.10" is newer than "1.9". */
	static boolean isNewerVersion(String version, String current) {
		if (version == null || current == null) {
			return false;
		}
		String[] a = version.split("\\.");
		String[] b = current.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? Integer.parseInt(a[i]) : 0;
			int y = i < b.length ? Integer.parseInt(b[i]) : 0;
			if (x != y) {
				return x > y;
			}
		}
		return false;
	}

	/**
	 * Relies on handler having been set by startDownload or startDownloadCatalog.
	 */
	private void post(Runnable runnable) {
		handler.post(runnable);
	}

	private static void write(byte[] data, File file) throws IOException {
		IOUtils.copyStream(new ByteArrayInputStream(data), new FileOutputStream(file));
	}
}
