/*
 * Keeps all translations in static state. loadTranslations parses the XML resource into
 * per-language maps and stores the context. setCurrentLanguage picks the language, and
 * getTranslatedResource looks each text up by the resource's entry name. loadTranslations must run
 * before any lookup, because the lookup uses the stored context even for its fallback.
 */
package com.zenmeren.commons.i18n;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Texts by language, read from an XML resource with one {@code <language code name>} element per
 * language holding {@code <string name>} entries named like the R.string resources. A string missing
 * in the current language, or with no language chosen, falls back to the resource's own text.
 */
public class I18nUtils {

	private static Context context;
	/**
	 * Language code to (entry name to text), in the order the languages appear in the XML, which
	 * getAvailableLanguages keeps.
	 */
	private static final LinkedHashMap<String, HashMap<String, String>> translations = new LinkedHashMap<String, HashMap<String, String>>();
	private static final HashMap<String, String> languageNames = new HashMap<String, String>();
	/**
	 * Null until setCurrentLanguage is called, and lookups then return the resource text.
	 */
	private static String currentLanguage;

	public static void loadTranslations(Context ctx, int xmlResourceId) {
		context = ctx;
		// Reloading replaces every language instead of merging with earlier loads.
		translations.clear();
		languageNames.clear();
		XmlResourceParser parser = ctx.getResources().getXml(xmlResourceId);
		try {
			HashMap<String, String> language = null;
			String name = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				// A language element opens a new map that later strings go into, until the next
				// language element; a repeated code replaces the earlier map.
				if (event == XmlPullParser.START_TAG && "language".equals(parser.getName())) {
					String code = parser.getAttributeValue(null, "code");
					language = new HashMap<String, String>();
					translations.put(code, language);
					languageNames.put(code, parser.getAttributeValue(null, "name"));
				} else if (event == XmlPullParser.START_TAG && "string".equals(parser.getName())) {
					// The name waits for the next TEXT event and is cleared once used, so later
					// stray text is not stored under it.
					name = parser.getAttributeValue(null, "name");
				} else if (event == XmlPullParser.TEXT && name != null && language != null) {
					language.put(name, parser.getText());
					name = null;
				}
			}
		} catch (Exception e) {
			// Any parse failure is rethrown unchecked, so callers need not declare it.
			throw new IllegalStateException(e);
		} finally {
			parser.close();
		}
	}

	public static String getTranslatedResource(int stringResId) {
		HashMap<String, String> language = currentLanguage == null ? null : translations.get(currentLanguage);
		// getResourceEntryName turns, e.g., R.string.ok into "ok", the key matched against the
		// XML's string names.
		String text = language == null ? null : language.get(context.getResources().getResourceEntryName(stringResId));
		// Falls back to Android's own string when no language is set, when the code has no map, or
		// when the entry is missing from it.
		return text != null ? text : context.getString(stringResId);
	}

	/** The text is a format pattern, to be passed to String.format. */
	public static String getTranslatedResourceForFormat(int stringResId) {
		return getTranslatedResource(stringResId);
	}

	public static List<String> getAvailableLanguages() {
		// A copy, so callers cannot change the loaded set.
		return new ArrayList<String>(translations.keySet());
	}

	public static String getLanguageName(String code) {
		return languageNames.get(code);
	}

	public static void setCurrentLanguage(String code) {
		currentLanguage = code;
	}
}
