/*
 * Reads the URI the browser starts the program with, and turns a password into the char array the
 * key stores take. The URI forms are idazki://about (the version dialog), idazki://idle (nothing
 * to do) and idazki://transaction?url=<service base URL>&id=<transaction id>, whose values may be
 * URL-encoded.
 */
package com.belvadex.idazki.delegado.utils;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;

public class DelegadoUtils {

	private static final String ESQUEMA = "idazki://";
	private static final String ABOUT = "about";
	private static final String IDLE = "idle";
	private static final String PARAM_URL = "url";
	private static final String PARAM_ID = "id";

	private DelegadoUtils() {
	}

	public static boolean isIdazkiDelegadoAbout(final String uri) {
		return ABOUT.equalsIgnoreCase(getOrden(uri));
	}

	public static boolean isIdazkiIdle(final String uri) {
		return IDLE.equalsIgnoreCase(getOrden(uri));
	}

	/**
	 * The service's base URL, which must be http or https.
	 */
	public static String getServiceURL(final String uri) {
		String url = getParametro(uri, PARAM_URL);
		String esquema = URI.create(url).getScheme();
		if (!"http".equalsIgnoreCase(esquema) && !"https".equalsIgnoreCase(esquema)) {
			throw new IllegalArgumentException("La URL del servicio debe ser http o https: " + url);
		}
		return url;
	}

	public static String getTransactionId(final String uri) {
		return getParametro(uri, PARAM_ID);
	}

	/**
	 * The password's characters, or an empty array when there is none.
	 */
	public static char[] getNotNullPassword(final CharSequence password) {
		return password == null ? new char[0] : password.toString().toCharArray();
	}

	/**
	 * What follows the scheme up to the query or a trailing slash: about, idle or transaction.
	 */
	private static String getOrden(final String uri) {
		if (!StringUtils.startsWithIgnoreCase(uri, ESQUEMA)) {
			return null;
		}
		String orden = StringUtils.substringBefore(uri.substring(ESQUEMA.length()), "?");
		return StringUtils.removeEnd(orden, "/");
	}

	private static String getParametro(final String uri, final String nombre) {
		if (getOrden(uri) == null) {
			throw new IllegalArgumentException("URI no valida: " + uri);
		}
		for (String parametro : StringUtils.split(StringUtils.substringAfter(uri, "?"), '&')) {
			if (nombre.equals(StringUtils.substringBefore(parametro, "="))) {
				return URLDecoder.decode(StringUtils.substringAfter(parametro, "="), StandardCharsets.UTF_8);
			}
		}
		throw new IllegalArgumentException("Falta el parametro " + nombre + " en la URI: " + uri);
	}
}
