/*
 * Lists the PKCS#11 driver libraries to try on this system. They come from the pkcs11.properties
 * shipped with the program, or from the one in the settings folder, which replaces it: one key per
 * system (windows, mac, linux), each a comma-separated list of paths. Only files that exist are
 * returned, in the order given.
 */
package com.belvadex.idazki.delegado.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PKCS11Utils {

	private static final Logger LOGGER = LogManager.getLogger(PKCS11Utils.class);
	private static final String FICHERO_DRIVERS = "pkcs11.properties";

	public List<String> obtenerDrivers() {
		List<String> drivers = new ArrayList<>();
		try {
			Properties properties = new Properties();
			File fichero = new File(ConfigurationUtils.getDirectorioConfiguracion(), FICHERO_DRIVERS);
			try (InputStream is = fichero.isFile() ? new FileInputStream(fichero)
					: PKCS11Utils.class.getResourceAsStream("/" + FICHERO_DRIVERS)) {
				properties.load(is);
			}
			String sistema = SystemUtils.getInstance().isWindows() ? "windows" : SystemUtils.getInstance().isMac() ? "mac" : "linux";
			for (String driver : StringUtils.split(properties.getProperty(sistema, ""), ',')) {
				if (new File(driver.trim()).isFile()) {
					drivers.add(driver.trim());
				}
			}
		} catch (IOException e) {
			LOGGER.error("No se han podido leer los drivers PKCS11", e);
		}
		LOGGER.trace("Drivers PKCS11: " + drivers);
		return drivers;
	}
}
