/*
 * Picks the language for I18nUtils: the stored user choice first, then the device locale, then the
 * first loaded language. Translations must already be loaded, because with an empty list get(0)
 * throws.
 */
package com.zenmeren.cointeractiveviewer.utils;

import com.zenmeren.cointeractiveviewer.COInteractiveViewerApplicationCache;
import com.zenmeren.commons.i18n.I18nUtils;

import java.util.List;
import java.util.Locale;

/**
 * Applies the language of the app texts: the one chosen by the user, else the device's when there
 * are translations for it, else the first language of the translations.
 */
public class COAppI18n {

	public static void configureLanguage() {
		List<String> languages = I18nUtils.getAvailableLanguages();
		String language = COInteractiveViewerApplicationCache.getInstance().getLanguage();

		if (language == null || !languages.contains(language)) {
			// A stored choice that is not loaded, say "de" when only en and es exist, is dropped
			// here; getLanguage gives a code such as "es".
			language = Locale.getDefault().getLanguage();
		}
		if (!languages.contains(language)) {
			// The first language in XML order, since I18nUtils keeps languages in an
			// insertion-ordered map.
			language = languages.get(0);
		}

		I18nUtils.setCurrentLanguage(language);
	}
}
