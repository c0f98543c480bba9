/*
 * Builds its rows from a copy of the catalog's index pages taken in populateAdapter, which must
 * run before the list shows anything. getView marks the row whose page number equals currentPage
 * with bold text and a background derived from the library's tint colour.
 */
package com.zenmeren.cointeractiveviewer.menu.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenmeren.cointeractiveviewer.model.interactivecatalog.CatalogIndexPage;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.InteractiveCatalog;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.cointeractiveviewer.utils.COIUIUtils;

import java.util.ArrayList;

/**
 * Rows of the catalog index: one title per index page, the current page highlighted.
 */
public class MenuPageIndexManagerAdapter extends BaseAdapter {

	private Context context;
	private InteractiveCatalog catalog;
	private ArrayList<CatalogIndexPage> items = new ArrayList<>();
	/**
	 * -1 highlights nothing unless a page has that number.
	 */
	private int currentPage = -1;

	public MenuPageIndexManagerAdapter(Context context, InteractiveCatalog catalog) {
		this.context = context;
		this.catalog = catalog;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	/**
	 * Copies the list, so later changes to the catalog's index show only after another call.
	 */
	public void populateAdapter() {
		items = new ArrayList<>(catalog.getIndexPages());
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = convertView != null ? (TextView) convertView : new TextView(context);
		// 12 dp in pixels: a density of 2.0 gives 24.
		int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
		row.setPadding(padding, padding, padding, padding);
		CatalogIndexPage indexPage = items.get(position);
		Library library = catalog.getLibraryCatalog().getLibrary();
		// Typeface and background are set on every call, because a reused row would otherwise keep
		// an old highlight. A background of 0 is transparent.
		boolean current = indexPage.getNumPage() == currentPage;
		row.setText(indexPage.getTitle());
		row.setTextColor(library.getThemeToolbarTintColor());
		row.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		row.setBackgroundColor(current ? COIUIUtils.colorWithAlpha(library.getThemeToolbarTintColor(), 0.2f) : 0);
		return row;
	}
}
