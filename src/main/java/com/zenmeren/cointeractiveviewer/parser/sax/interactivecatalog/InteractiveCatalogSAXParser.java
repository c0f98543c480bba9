/*
 * Builds an InteractiveCatalog in one SAX pass, with the parser itself as handler and its fields
 * holding the current page, layer and item. Each start tag attaches to the most recent enclosing
 * object, so a layer needs an earlier page, an item an earlier layer and an action an earlier
 * item. Only start tags are handled. After the pass, parse fills the index pages. The fields are
 * shared across calls, so one instance must not parse two files at once.
 */
package com.zenmeren.cointeractiveviewer.parser.sax.interactivecatalog;

import android.graphics.Color;

import com.zenmeren.cointeractiveviewer.model.LayoutNumericValueWrapper;
import com.zenmeren.cointeractiveviewer.model.Size;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.CatalogIndexPage;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.CatalogPage;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.CatalogPageLayer;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.InteractiveCatalog;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.InteractiveCatalogIndexType;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.InteractiveCatalogNavigationType;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.ActionEventType;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.actions.BaseCatalogAction;
import com.zenmeren.cointeractiveviewer.model.library.LibraryCatalog;
import com.zenmeren.cointeractiveviewer.model.pageitem.BasePageItem;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageWebZipItem;
import com.zenmeren.cointeractiveviewer.parser.IInteractiveCatalogParser;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.io.File;
import java.util.Arrays;

import javax.xml.parsers.SAXParserFactory;

/**
 * Reads the interactive catalog XML: catalog, page, layer, item and action elements.
 */
public class InteractiveCatalogSAXParser extends DefaultHandler implements IInteractiveCatalogParser {

	private InteractiveCatalog catalog;
	private LibraryCatalog libraryCatalog;
	/**
	 * The most recent page start tag; layers attach here.
	 */
	private CatalogPage page;
	/**
	 * The most recent layer; items attach here.
	 */
	private CatalogPageLayer layer;
	/**
	 * The most recent item; actions attach here.
	 */
	private BasePageItem item;

	@Override
	public InteractiveCatalog parse(File catalogXml, LibraryCatalog libraryCatalog) throws Exception {
		// Stored before parsing, because item handling needs its base dir for webzip items.
		this.libraryCatalog = libraryCatalog;
		catalog = new InteractiveCatalog();
		catalog.setLibraryCatalog(libraryCatalog);
		SAXParserFactory.newInstance().newSAXParser().parse(catalogXml, this);
		for (CatalogPage catalogPage : catalog.getPages()) {
			// With index type CATALOG_PAGE every page is indexed; otherwise only pages with
			// showInCustomIndex, in page order.
			if (catalog.getIndexType() == InteractiveCatalogIndexType.CATALOG_PAGE || catalogPage.isShowInCustomIndex()) {
				catalog.getIndexPages().add(new CatalogIndexPage(catalogPage));
			}
		}
		return catalog;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attrs) {
		if ("catalog".equals(qName)) {
			// Enum values must match exactly; an unknown name throws IllegalArgumentException and
			// aborts the whole parse.
			if (attrs.getValue("navigationType") != null)
				catalog.setNavigationType(InteractiveCatalogNavigationType.valueOf(attrs.getValue("navigationType")));
			if (attrs.getValue("indexType") != null)
				catalog.setIndexType(InteractiveCatalogIndexType.valueOf(attrs.getValue("indexType")));
			// A width makes both sizes required, since a missing height makes parseInt throw.
			if (attrs.getValue("width") != null)
				catalog.setSize(new Size(Integer.parseInt(attrs.getValue("width")), Integer.parseInt(attrs.getValue("height"))));
			// Null when the attribute is absent, so the catalog has no colour of its own.
			catalog.setBackgroundColor(color(attrs.getValue("backgroundColor")));
		} else if ("page".equals(qName)) {
			page = new CatalogPage(catalog);
			// The number attribute is required; parseInt throws without it.
			page.setPageNumber(Integer.parseInt(attrs.getValue("number")));
			page.setPageId(attrs.getValue("id"));
			page.setAnalyticsId(attrs.getValue("analyticsId"));
			page.setTitle(attrs.getValue("title"));
			page.setPageDescription(attrs.getValue("description"));
			page.setShowInCustomIndex("true".equals(attrs.getValue("showInCustomIndex")));
			page.setBackgroundColor(color(attrs.getValue("backgroundColor")));
			// Pages are kept in document order, which the index pass follows.
			catalog.getPages().add(page);
		} else if ("layer".equals(qName)) {
			String orientation = attrs.getValue("orientation");
			layer = new CatalogPageLayer();
			// Any other orientation, including none, puts the layer in the universal list.
			if ("horizontal".equals(orientation)) {
				page.getHorizontalLayers().add(layer);
			} else if ("vertical".equals(orientation)) {
				page.getVerticalLayers().add(layer);
			} else {
				page.getUniversalLayers().add(layer);
			}
		} else if ("item".equals(qName)) {
			String src = attrs.getValue("src");
			// A webzip item gets the catalog's base dir now, so its zip path resolves against the
			// catalog folder.
			item = "webzip".equals(attrs.getValue("type")) ? new PageWebZipItem(src, libraryCatalog.getLocalBaseDir()) : new BasePageItem(src);
			item.setFrame(LayoutNumericValueWrapper.buildWithString(attrs.getValue("x")), LayoutNumericValueWrapper.buildWithString(attrs.getValue("y")),
					LayoutNumericValueWrapper.buildWithString(attrs.getValue("width")), LayoutNumericValueWrapper.buildWithString(attrs.getValue("height")));
			layer.getItems().add(item);
		} else if ("action".equals(qName)) {
			// The type must name an ActionType exactly, or valueOf throws.
			BaseCatalogAction action = new BaseCatalogAction(BaseCatalogAction.ActionType.valueOf(attrs.getValue("type")), attrs.getValue("value"));
			if (attrs.getValue("keys") != null)
				action.getTriggerKeys().addAll(Arrays.asList(attrs.getValue("keys").split(";")));
			if (attrs.getValue("voice") != null)
				action.getTriggerVoiceSentences().addAll(Arrays.asList(attrs.getValue("voice").split(";")));
			// Actions with no event attribute run on TAP.
			item.addAction(attrs.getValue("event") != null ? ActionEventType.valueOf(attrs.getValue("event")) : ActionEventType.TAP, action);
		}
	}

	/**
	 * Absent stays null; an unparseable value makes Color.parseColor throw and aborts the parse.
	 */
	private static Integer color(String value) {
		return value == null ? null : Color.parseColor(value);
	}
}
