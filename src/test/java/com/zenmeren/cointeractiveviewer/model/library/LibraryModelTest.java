/*
 * Covers how a library XML becomes a model and how its load info behaves. It parses catalogs,
 * folders and subscriptions, and resolves catalog paths against the library file's location. It
 * also saves and reloads load info through a libraries file, and checks whether a downloader
 * reports new info. The download helper listens through a dynamic proxy that records every
 * listener method called, and waits until at least one call arrives.
 */
package com.zenmeren.cointeractiveviewer.model.library;

import android.os.Handler;

import com.zenmeren.cointeractiveviewer.TestSupport;
import com.zenmeren.cointeractiveviewer.downloader.library.ILibraryDownloaderListener;
import com.zenmeren.cointeractiveviewer.model.libraries.LibrariesInfo;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The library model, its parser, the registered-libraries file and the new-info check. */
public class LibraryModelTest extends TestSupport {

	/**
	 * The shared sample library holds a folder with a nested PDF, a zipped web catalog, a catalog
	 * of type HOLOGRAM, a subscription and a red toolbar tint.
	 */
	private static final String XML = "<library id='lib' title='Lib' toolbarTintColor='#FF0000'>"
			+ "<subscription id='s1' name='Monthly' price='1 EUR'/>"
			+ "<catalog id='f' type='FOLDER' title='Folder'><catalog id='inner' type='PDF' file='docs/inner.pdf'/></catalog>"
			+ "<catalog id='web' type='WEB' webType='WEBZIP' file='web/site.zip'/>"
			+ "<catalog id='odd' type='HOLOGRAM'/></library>";

	@Test
	public void aLibraryWithFoldersAndSubscriptionsIsParsed() throws Exception {
		LibraryLoadInfo info = LibraryLoadInfo.remoteLibraryWithPath("http://host/libs/lib-library.xml", "lib");
		Library library = app.getInfoLibraryParser().parse(new ByteArrayInputStream(XML.getBytes()), info);

		// Only f and web are direct valid catalogs: inner is nested in the folder, and odd, typed
		// HOLOGRAM, is left out.
		assertEquals(Arrays.asList("f", "web"), ids(library.getDirectValidCatalogs()));
		assertEquals("docs/inner.pdf", library.getCatalogWithId("inner").getFile());
		assertEquals("Monthly", library.getAllSubscriptions().get(0).getName());
		// #FF0000 is read with full alpha, giving 0xFFFF0000, while the unset background colour
		// falls back to the default.
		assertEquals(0xFFFF0000, library.getThemeToolbarTintColor());
		assertEquals(Library.DEFAULT_TOOLBAR_BACKGROUND_COLOR, library.getThemeToolbarBackgroundColor());
		LibraryCatalog web = library.getCatalogWithId("web");
		// The WEBZIP catalog's local file is its path without .zip under the load info's base dir,
		// while its remote URL resolves against the library URL's folder.
		assertEquals(new File(info.getLocalBaseDir(), "web/site"), web.getLocalFile());
		assertEquals("http://host/libs/web/site.zip", web.getRemoteUrl());
	}

	@Test
	public void catalogPathsAreRelativeToTheLibraryFile() {
		File local = new File(app.getAppDataDir(), "sync_x/x-library.xml");

		assertEquals("http://host/libs/a/b.png", LibraryLoadInfo.remoteLibraryWithPath("http://host/libs/x-library.xml", "x").processCatalogPath("a/b.png"));
		assertEquals("file://" + new File(local.getParentFile(), "a/b.png").getPath(), LibraryLoadInfo.localLibraryWithPath(local, "x").processCatalogPath("a/b.png"));
	}

	@Test
	public void loadInfoSurvivesTheLibrariesFile() {
		// The second argument comes back as the CDS config path after the reload.
		LibraryLoadInfo info = LibraryLoadInfo.remoteCdsLibraryWithPath("http://h/x-library.xml", "http://h/x-cds-config.xml", "http://h/cds", "x");
		info.setCdsApplicationId("app7");
		File file = new File(app.getAppDataDir(), "test-libraries.xml");
		LibrariesInfo librariesInfo = new LibrariesInfo(file);
		librariesInfo.getLibrariesLoadInfo().add(info);
		librariesInfo.save();
		// A fresh LibrariesInfo over the same file reads what save wrote, so the type, the config
		// path and the CDS application id set after construction all persist.
		LibraryLoadInfo reloaded = new LibrariesInfo(file).getLibraryLoadInfoForLibraryId("x");
		assertEquals(LibraryLoadInfoType.REMOTE_CDS, reloaded.getType());
		assertEquals("http://h/x-cds-config.xml", reloaded.getCdsConfigPath());
		assertEquals("app7", reloaded.getCdsApplicationId());
	}

	@Test
	public void aLibraryFileEqualToTheCachedOneHasNoNewInfo() throws Exception {
		File file = write(new File(app.getAppDataDir(), "sync_lib/lib-library.xml"), XML);
		// A local library is compared against its own file and reports no new info.
		assertEquals(Arrays.asList("libraryNoNewInfoFound"), download(LibraryLoadInfo.localLibraryWithPath(file, "lib")));

		LibraryLoadInfo remote = LibraryLoadInfo.remoteLibraryWithPath(file.toURI().toString(), "lib");
		// The first remote fetch reports new info; once the same XML is written to the load info's
		// local file, a second fetch reports none.
		assertEquals(Arrays.asList("libraryNewInfoFound"), download(remote));
		write(remote.getLocalFile(), XML);
		assertEquals(Arrays.asList("libraryNoNewInfoFound"), download(remote));
	}

	private List<String> download(LibraryLoadInfo info) throws Exception {
		final List<String> calls = new ArrayList<String>();
		com.zenmeren.cointeractiveviewer.downloader.library.BaseLibraryDownloader downloader = info.getLibraryDownloader();
		downloader.setDownloaderListener((ILibraryDownloaderListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { ILibraryDownloaderListener.class }, (proxy, method, args) -> calls.add(method.getName()) ? null : null));
		// The Handler is bound to the current looper, and the helper idles until the first
		// callback is recorded.
		downloader.startDownload(new Handler());
		idleUntil(() -> !calls.isEmpty());
		return calls;
	}

	private static List<String> ids(List<LibraryCatalog> catalogs) {
		List<String> ids = new ArrayList<String>();
		for (LibraryCatalog catalog : catalogs) {
			ids.add(catalog.getCatalogId());
		}
		return ids;
	}
}
