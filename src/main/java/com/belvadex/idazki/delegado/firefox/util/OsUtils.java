/*
 * Singleton que identifica el sistema operativo en curso a partir de la propiedad os.name. El
 * valor se calcula una sola vez, al crear la instancia, porque os.name no cambia durante la
 * ejecucion.
 */
package com.belvadex.idazki.delegado.firefox.util;

import com.belvadex.idazki.delegado.firefox.constants.OS;

import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utilidades del sistema operativo.
 */
public final class OsUtils {

	private static final Logger LOGGER = LogManager.getLogger(OsUtils.class);

	private static final OsUtils INSTANCE = new OsUtils();

	private final OS os;

	private OsUtils() {
		this.os = detectarOS(System.getProperty("os.name"));
		LOGGER.trace("Sistema operativo detectado: " + os);
	}

	/**
	 * Devuelve la instancia unica.
	 *
	 * @return instancia de OsUtils
	 */
	public static OsUtils getInstance() {
		return INSTANCE;
	}

	/**
	 * Devuelve el sistema operativo en curso.
	 *
	 * @return WINDOWS, MAC, LINUX u OTHER
	 */
	public OS getOS() {
		return os;
	}

	/**
	 * "Windows 11" da WINDOWS, "Mac OS X" da MAC, "Linux" da LINUX; un nombre nulo o desconocido
	 * (por ejemplo "FreeBSD") da OTHER.
	 */
	private static OS detectarOS(final String osName) {
		if (osName == null) {
			return OS.OTHER;
		}
		final String nombre = osName.toLowerCase(Locale.ROOT);
		if (nombre.startsWith("windows")) {
			return OS.WINDOWS;
		}
		if (nombre.startsWith("mac") || nombre.contains("darwin")) {
			return OS.MAC;
		}
		if (nombre.contains("linux")) {
			return OS.LINUX;
		}
		return OS.OTHER;
	}
}
