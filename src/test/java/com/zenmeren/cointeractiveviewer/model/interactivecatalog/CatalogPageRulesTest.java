/*
 * Tests the rules a CatalogPage follows inside an interactive catalog that belongs to a local
 * library whose file sits in a temporary folder. setUp builds the library, a catalog entry with
 * file cat/catalog.xml, the catalog, and page 4 of it. The tests cover how pages fall back to the
 * catalog's size and colour, and how they toggle bookmarks. They check which layers, oriented or
 * universal, are searched for COI-key and voice actions by orientation and navigation type. They
 * also check that resources count as missing until the referenced files exist under the catalog
 * folder. addAction adds one layer holding one image item whose tap opens a URL.
 */
package com.zenmeren.cointeractiveviewer.model.interactivecatalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;

import com.zenmeren.cointeractiveviewer.TestSupport;
import com.zenmeren.cointeractiveviewer.model.Size;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.ActionEventType;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.BaseCatalogAction;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.cointeractiveviewer.model.library.LibraryLoadInfo;
import com.zenmeren.cointeractiveviewer.model.pageitem.BasePageItem;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class CatalogPageRulesTest extends TestSupport {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private InteractiveCatalog catalog;
	private CatalogPage page;

	@Before
	public void setUp() {
		HashMap<String, String> attributes = new HashMap<>();
		attributes.put("id", "lib");
		Library library = new Library(attributes, LibraryLoadInfo.localLibraryWithPath(new File(tmp.getRoot(), "lib-library.xml"), "lib"));
		attributes = new HashMap<>();
		attributes.put("id", "cat");
		attributes.put("type", "INTERACTIVE");
		attributes.put("file", "cat/catalog.xml");
		catalog = new InteractiveCatalog();
		catalog.setLibraryCatalog(new LibraryCatalog(attributes, library));
		page = new CatalogPage(catalog);
		page.setPageNumber(4);
	}

	@Test
	public void sizeAndColourFallBackToCatalog() {
		// Only the vertical size is set on the page, so the horizontal size must be the catalog's
		// own object, which assertSame checks by identity.
		Size catalogSize = new Size(768, 1024);
		Size pageSize = new Size(1, 2);
		catalog.setSize(catalogSize);
		catalog.setBackgroundColor(Color.BLUE);
		page.setVerticalSize(pageSize);
		assertSame(catalogSize, page.getHorizontalSize());
		assertSame(pageSize, page.getVerticalSize());
		// getBackgroundColor returns a boxed value, hence the int cast; it gives the catalog
		// colour until the page sets its own.
		assertEquals(Color.BLUE, (int) page.getBackgroundColor());
		page.setBackgroundColor(Color.RED);
		assertEquals(Color.RED, (int) page.getBackgroundColor());
	}

	@Test
	public void bookmarkToggles() {
		page.toggleBookmark();
		assertTrue(page.isBookmarked());
		page.toggleBookmark();
		assertFalse(page.isBookmarked());
	}

	@Test
	public void voiceAndCoiLookupsUseUniversalOrOrientedLayers() {
		Context context = RuntimeEnvironment.getApplication();
		BaseCatalogAction universal = addAction(page.getUniversalLayers(), "u", "hola");
		BaseCatalogAction vertical = addAction(page.getVerticalLayers(), "v", "adios");
		BaseCatalogAction horizontal = addAction(page.getHorizontalLayers(), "h", null);

		// In the default portrait configuration only vertical layers count: the universal action
		// with hola is ignored, and the horizontal action has no voice sentence.
		assertEquals(Arrays.asList(vertical), page.getVoiceTriggerActions(context));
		assertEquals(Arrays.asList(vertical), page.getActionsForCOIKey("v", context));
		// Under the default navigation type, key lookups also ignore universal layers.
		assertTrue(page.getActionsForCOIKey("u", context).isEmpty());

		// Landscape makes the horizontal layers the active ones, and they hold no voice sentences.
		RuntimeEnvironment.setQualifiers("+land");
		assertTrue(page.getVoiceTriggerActions(context).isEmpty());
		assertEquals(Arrays.asList(horizontal), page.getActionsForCOIKey("h", context));

		// With MAGAZINE_2x1_ADAPTABLE navigation, universal layers are searched instead of
		// oriented ones, even in landscape.
		catalog.setNavigationType(InteractiveCatalogNavigationType.MAGAZINE_2x1_ADAPTABLE);
		assertEquals(Arrays.asList(universal), page.getVoiceTriggerActions(context));
		assertEquals(Arrays.asList(universal), page.getActionsForCOIKey("u", context));
	}

	@Test
	public void resourcesPresentOrMissing() throws Exception {
		addAction(page.getVerticalLayers(), "k", null);
		// The item image img/k.png resolves under the catalog folder cat, so creating
		// cat/img/k.png in the library folder satisfies the check.
		assertFalse(page.hasAllResources());
		File file = new File(tmp.getRoot(), "cat/img/k.png");
		file.getParentFile().mkdirs();
		file.createNewFile();
		assertTrue(page.hasAllResources());
	}

	private static BaseCatalogAction addAction(ArrayList<CatalogPageLayer> layers, String key, String voice) {
		CatalogPageLayer layer = new CatalogPageLayer();
		BasePageItem item = new BasePageItem("img/" + key + ".png");
		// Each action has the key as its trigger and, when one is given, one voice sentence; the
		// item fires it on TAP.
		BaseCatalogAction action = new BaseCatalogAction(BaseCatalogAction.ActionType.OPEN_URL, "http://localhost/");
		action.getTriggerKeys().add(key);
		if (voice != null) {
			action.getTriggerVoiceSentences().add(voice);
		}
		item.addAction(ActionEventType.TAP, action);
		layer.getItems().add(item);
		layers.add(layer);
		return action;
	}
}
