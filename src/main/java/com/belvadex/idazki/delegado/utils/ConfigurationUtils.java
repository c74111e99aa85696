/*
 * Reads and keeps the program's settings. The settings are the defaults shipped on the classpath,
 * overridden key by key by the user's file in the settings folder (.idazki under user.home). The
 * same folder may hold a truststore and a pkcs11.properties that replace the shipped ones, the log
 * file, and the PIN cache. It also keeps what the splash screen got from the server: the versions
 * and the language. Main reads the settings before log4j is configured, so nothing here gets a
 * logger until a method that logs runs.
 */
package com.belvadex.idazki.delegado.utils;

import com.belvadex.idazki.delegado.model.Versions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;

public class ConfigurationUtils {

	private static final String DIRECTORIO_CONFIGURACION = ".idazki";
	private static final String FICHERO_PROPIEDADES = "idazkiDelegado.properties";
	private static final String FICHERO_TRUSTSTORE = "truststore.p12";
	private static final String FICHERO_PIN_CACHE = ".pinCache.properties";
	/**
	 * Password of the shipped truststore and of the one that may replace it in the settings folder.
	 */
	private static final String PASSWORD_TRUSTSTORE = "changeit";

	private static Versions versions;
	private static KeyStore truststore;

	private ConfigurationUtils() {
	}

	/**
	 * The settings folder; user.home is read on every call, so a run may point it elsewhere.
	 */
	public static File getDirectorioConfiguracion() {
		return new File(System.getProperty("user.home"), DIRECTORIO_CONFIGURACION);
	}

	/**
	 * Reads the settings again on every call: the shipped defaults, then the user's file.
	 */
	public static Properties loadProperties() throws IOException {
		Properties properties = new Properties();
		try (InputStream is = ConfigurationUtils.class.getResourceAsStream("/" + FICHERO_PROPIEDADES)) {
			properties.load(is);
		}
		File fichero = new File(getDirectorioConfiguracion(), FICHERO_PROPIEDADES);
		if (fichero.isFile()) {
			try (InputStream is = new FileInputStream(fichero)) {
				properties.load(is);
			}
		}
		return properties;
	}

	private static boolean getPropiedadBoolean(final String clave) throws IOException {
		return Boolean.parseBoolean(StringUtils.trim(loadProperties().getProperty(clave)));
	}

	public static boolean enablePkcs12() throws IOException {
		return getPropiedadBoolean("enablePkcs12");
	}

	public static boolean enablePkcs11() throws IOException {
		return getPropiedadBoolean("enablePkcs11");
	}

	public static boolean showCNPinDialog() throws IOException {
		return getPropiedadBoolean("showCNPinDialog");
	}

	public static boolean isPinCacheEnabled() throws IOException {
		return getPropiedadBoolean("enablePinCache");
	}

	public static boolean enableMozillaKeyStore() throws IOException {
		return getPropiedadBoolean("enableMozillaKeyStore");
	}

	/**
	 * Loads the truststore that trusts the transaction servers: the one in the settings folder when
	 * there is one, else the one shipped with the program.
	 */
	public static void loadTruststore() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		File fichero = new File(getDirectorioConfiguracion(), FICHERO_TRUSTSTORE);
		try (InputStream is = fichero.isFile() ? new FileInputStream(fichero)
				: ConfigurationUtils.class.getResourceAsStream("/" + FICHERO_TRUSTSTORE)) {
			keyStore.load(is, PASSWORD_TRUSTSTORE.toCharArray());
		}
		LogManager.getLogger(ConfigurationUtils.class).trace("Truststore cargado: " + keyStore.size() + " certificados");
		truststore = keyStore;
	}

	/**
	 * The truststore last loaded, or null before loadTruststore.
	 */
	public static KeyStore getTruststore() {
		return truststore;
	}

	public static void setVersions(final Versions versiones) {
		versions = versiones;
	}

	public static Versions getVersions() {
		return versions;
	}

	/**
	 * Sets the language of the texts (es or eu) from the transaction's configuration.
	 */
	public static void setLocale(final String lang) {
		MessagesUtils.getInstance().setLang(lang);
	}

	private static File getFicheroPinCache() {
		return new File(getDirectorioConfiguracion(), FICHERO_PIN_CACHE);
	}

	/**
	 * The PIN cache (the key in Base64 under "password", the encrypted PIN under "pin", the time
	 * it was kept under "time"), or null when there is none.
	 */
	public static Properties loadCachePropertyFile() throws IOException {
		File fichero = getFicheroPinCache();
		if (!fichero.isFile()) {
			return null;
		}
		Properties properties = new Properties();
		try (InputStream is = new FileInputStream(fichero)) {
			properties.load(is);
		}
		return properties;
	}

	/**
	 * Keeps the PIN encrypted with a new random key, with the time it was kept.
	 */
	public static void guardarPinCacheado(final CharSequence pin) throws IOException {
		byte[] bytes = new byte[24];
		new SecureRandom().nextBytes(bytes);
		String clave = Base64.getEncoder().encodeToString(bytes);
		Properties properties = new Properties();
		properties.setProperty("password", Base64.getEncoder().encodeToString(clave.getBytes()));
		properties.setProperty("pin", new CifradoUtils(clave).encrypt(pin.toString()));
		properties.setProperty("time", Long.toString(System.currentTimeMillis()));
		File fichero = getFicheroPinCache();
		fichero.getParentFile().mkdirs();
		try (OutputStream os = new FileOutputStream(fichero)) {
			properties.store(os, null);
		}
		// Donde el sistema de ficheros lo permite (Windows), el fichero queda oculto
		try {
			Files.setAttribute(fichero.toPath(), Constantes.FILE_HIDDEN, true);
		} catch (UnsupportedOperationException | IOException e) {
			LogManager.getLogger(ConfigurationUtils.class).trace("El fichero de cache no se puede ocultar: " + e.getMessage());
		}
	}

	/**
	 * True when the kept PIN is older than maxPinSession milliseconds, never more than
	 * Constantes.MAX_PIN_SESSION_ALLOWED, or when there is no cache.
	 */
	public static boolean isPinSessionExpired() throws IOException {
		Properties properties = loadCachePropertyFile();
		if (properties == null || StringUtils.isBlank(properties.getProperty("time"))) {
			return true;
		}
		long maxPinSession = Constantes.MAX_PIN_SESSION_ALLOWED;
		String valor = StringUtils.trim(loadProperties().getProperty("maxPinSession"));
		if (StringUtils.isNumeric(valor)) {
			maxPinSession = Math.min(Long.parseLong(valor), Constantes.MAX_PIN_SESSION_ALLOWED);
		}
		return System.currentTimeMillis() - Long.parseLong(properties.getProperty("time")) > maxPinSession;
	}

	public static void deleteCachePropertyFile() throws IOException {
		Files.deleteIfExists(getFicheroPinCache().toPath());
	}
}
