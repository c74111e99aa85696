/*
 * Gives the texts of the program in the language of the transaction: es, unless the server's
 * configuration names eu. The bundles are i18n/messages_es and i18n/messages_eu.
 */
package com.belvadex.idazki.delegado.utils;

import java.util.Locale;
import java.util.ResourceBundle;

public class MessagesUtils {

	private static final String BUNDLE = "i18n/messages";
	private static final String LANG_EU = "eu";
	private static final String LANG_ES = "es";

	private static final MessagesUtils INSTANCE = new MessagesUtils();

	private ResourceBundle resourceBundle = getResourceBundle(LANG_ES);

	private MessagesUtils() {
	}

	public static MessagesUtils getInstance() {
		return INSTANCE;
	}

	public static ResourceBundle getResourceBundle(final String lang) {
		return ResourceBundle.getBundle(BUNDLE, new Locale(lang), ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
	}

	/**
	 * Any language other than eu gives the es texts.
	 */
	void setLang(final String lang) {
		resourceBundle = getResourceBundle(LANG_EU.equalsIgnoreCase(lang) ? LANG_EU : LANG_ES);
	}

	public ResourceBundle getResourceBundle() {
		return resourceBundle;
	}

	public String getString(final String key) {
		return resourceBundle.getString(key);
	}
}
