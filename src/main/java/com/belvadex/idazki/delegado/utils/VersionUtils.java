/*
 * Compares the client's version with the versions the server announces. Versions are dotted
 * numbers compared number by number, a missing number counting as 0, so 4.0.10 is newer than
 * 4.0.9. A version the server leaves out decides nothing.
 */
package com.belvadex.idazki.delegado.utils;

import com.belvadex.idazki.delegado.model.Versions;

import org.apache.commons.lang3.StringUtils;

public class VersionUtils {

	private VersionUtils() {
	}

	/**
	 * A newer version than the client's has been published.
	 */
	public static boolean isClientUpdateable(final Versions versions, final String clientVersion) {
		return versions != null && StringUtils.isNotBlank(versions.getLatestVersion())
				&& comparar(versions.getLatestVersion(), clientVersion) > 0;
	}

	/**
	 * The client is newer than the newest version the server accepts.
	 */
	public static boolean isClientTooNew(final Versions versions, final String clientVersion) {
		return versions != null && StringUtils.isNotBlank(versions.getMaximumVersion())
				&& comparar(versions.getMaximumVersion(), clientVersion) < 0;
	}

	/**
	 * The client is older than the oldest version the server accepts.
	 */
	public static boolean isClientTooOld(final Versions versions, final String clientVersion) {
		return versions != null && StringUtils.isNotBlank(versions.getMinimumVersion())
				&& comparar(versions.getMinimumVersion(), clientVersion) > 0;
	}

	private static int comparar(final String version, final String otra) {
		String[] numeros = version.trim().split("\\.");
		String[] otros = otra.trim().split("\\.");
		for (int i = 0; i < Math.max(numeros.length, otros.length); i++) {
			int diferencia = Integer.compare(numero(numeros, i), numero(otros, i));
			if (diferencia != 0) {
				return diferencia;
			}
		}
		return 0;
	}

	private static int numero(final String[] numeros, final int i) {
		return i < numeros.length ? Integer.parseInt(numeros[i]) : 0;
	}
}
