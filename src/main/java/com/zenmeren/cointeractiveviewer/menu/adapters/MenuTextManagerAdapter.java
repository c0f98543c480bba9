/*
 * populateAdapter fills a list of string keys for the given menu id, and getView turns each key
 * into a label. The stored id also decides how rows are labelled. The language menu lists language
 * codes. The viewer menu depends on the page's bookmark and voice actions. Any other id builds the
 * remaining menu from login state, the four flags and the library's subscriptions. The flags are
 * read only when populateAdapter runs, so they must be set before it.
 */
package com.zenmeren.cointeractiveviewer.menu.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplicationCache;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.CatalogIndexPage;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.CatalogPage;
import com.zenmeren.cointeractiveviewer.model.library.Library;
import com.zenmeren.commons.i18n.I18nUtils;

import java.util.ArrayList;

/**
 * Lists option keys of a text menu ("MENU_TYPE_QUIOSCO", "MENU_TYPE_IDIOMAS" or
 * "MENU_TYPE_VIEWER"). Each row shows the translated text of its key, or the language name for a
 * language code, in the library's tint colour.
 */
public class MenuTextManagerAdapter extends BaseAdapter {

	private Context m_Context;
	private Library m_Library;
	private CatalogPage m_CatalogPage;
	private ArrayList<String> m_alOptions = new ArrayList<String>();
	/**
	 * Kept so getView can show language names for the language menu and translated resources for
	 * the others.
	 */
	private String m_ListId;

	private boolean disableLogin;
	private boolean disableLogout;
	private boolean disableChangeLanguage;
	private boolean enableQRInMenu;

	/**
	 * Only this constructor sets m_CatalogPage. The Library constructor leaves it null, so
	 * "MENU_TYPE_VIEWER" needs one of the page-based constructors.
	 */
	public MenuTextManagerAdapter(Context context, CatalogPage page) {
		this(context, page.getCatalog().getLibraryCatalog().getLibrary());
		m_CatalogPage = page;
	}

	public MenuTextManagerAdapter(Context context, CatalogIndexPage indexPage) {
		this(context, indexPage.getCatalogPage());
	}

	public MenuTextManagerAdapter(Context context, Library library) {
		m_Context = context;
		m_Library = library;
	}

	public void setDisableLogin(boolean disableLogin) {
		this.disableLogin = disableLogin;
	}

	public void setDisableLogout(boolean disableLogout) {
		this.disableLogout = disableLogout;
	}

	public void setDisableChangeLanguage(boolean disableChangeLanguage) {
		this.disableChangeLanguage = disableChangeLanguage;
	}

	public void setEnableQRInMenu(boolean enableQRInMenu) {
		this.enableQRInMenu = enableQRInMenu;
	}

	public void populateAdapter(String listId) {
		m_ListId = listId;
		// Clearing first lets a repeated call replace the options instead of appending to them.
		m_alOptions.clear();

		if ("MENU_TYPE_IDIOMAS".equals(listId)) {
			m_alOptions.addAll(I18nUtils.getAvailableLanguages());
		} else if ("MENU_TYPE_VIEWER".equals(listId)) {
			// One of two keys, so the same row adds or removes the bookmark depending on the
			// current state.
			m_alOptions.add(m_CatalogPage.isBookmarked() ? "TR_QUITAR_MARCADOR" : "TR_ANADIR_MARCADOR");
			if (!m_CatalogPage.getVoiceTriggerActions(m_Context).isEmpty()) {
				m_alOptions.add("TR_VOZ");
			}
		} else {
			// Login is offered while no user is kept for the library, logout while one is.
			boolean loggedIn = COInteractiveViewerApplicationCache.getInstance()
					.getCurrentUsernameForLibraryId(m_Library.getLibraryLoadInfo().getLibraryId()) != null;
			// Example: a logged-in user, no disabled flags, no QR and no subscriptions gives
			// "TR_CERRAR_SESION" and "TR_IDIOMAS".
			if (!loggedIn && !disableLogin) {
				m_alOptions.add("TR_INICIAR_SESION");
			}
			if (loggedIn && !disableLogout) {
				m_alOptions.add("TR_CERRAR_SESION");
			}
			if (!disableChangeLanguage) {
				m_alOptions.add("TR_IDIOMAS");
			}
			if (enableQRInMenu) {
				m_alOptions.add("TR_ESCANEAR_QR");
			}
			if (!m_Library.getAllSubscriptions().isEmpty()) {
				m_alOptions.add("TR_SUSCRIPCIONES");
			}
		}
	}

	@Override
	public int getCount() {
		return m_alOptions.size();
	}

	@Override
	public Object getItem(int position) {
		return m_alOptions.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView textView = (TextView) convertView;
		// Padding (16 dp) and text size (18 sp) are applied only to new views. Reused views
		// already carry them.
		if (textView == null) {
			textView = new TextView(m_Context);
			int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
					m_Context.getResources().getDisplayMetrics());
			textView.setPadding(padding, padding, padding, padding);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		}

		String option = m_alOptions.get(position);
		if ("MENU_TYPE_IDIOMAS".equals(m_ListId)) {
			textView.setText(I18nUtils.getLanguageName(option));
		} else {
			// The option key is looked up as the name of a string resource in the app package, and
			// that resource id is translated.
			textView.setText(I18nUtils.getTranslatedResource(m_Context.getResources().getIdentifier(option,
					"string", m_Context.getPackageName())));
		}
		textView.setTextColor(m_Library.getThemeToolbarTintColor());

		return textView;
	}
}
