/*
 * Rules of ConfigurationUtils with user.home pointed at a temporary folder: the user's settings
 * file overrides the shipped defaults key by key, and the PIN session expires after maxPinSession
 * (never more than Constantes.MAX_PIN_SESSION_ALLOWED), or at once when there is no PIN cache.
 */
package com.belvadex.idazki.delegado.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationUtilsTest {

	private static final long HORA = 3600000L;

	@TempDir
	Path home;
	private String homeOriginal;

	@BeforeEach
	void apuntarHome() {
		homeOriginal = System.getProperty("user.home");
		System.setProperty("user.home", home.toString());
	}

	@AfterEach
	void restaurarHome() {
		System.setProperty("user.home", homeOriginal);
	}

	@Test
	void elFicheroDelUsuarioSustituyeLosValoresPorDefectoClaveAClave() throws Exception {
		assertFalse(ConfigurationUtils.enablePkcs11());
		assertEquals("3600000", ConfigurationUtils.loadProperties().getProperty("maxPinSession"));

		ajustes("enablePkcs11= true \nmaxPinSession=5000\n");
		Properties propiedades = ConfigurationUtils.loadProperties();
		assertTrue(ConfigurationUtils.enablePkcs11());
		assertEquals("5000", propiedades.getProperty("maxPinSession"));
		// Lo que el usuario no da sigue con el valor por defecto
		assertEquals("30000", propiedades.getProperty("connectTimeOut"));
		assertFalse(ConfigurationUtils.isPinCacheEnabled());
	}

	@Test
	void laSesionDelPinCaducaTrasMaxPinSessionConTopeYSinCache() throws Exception {
		assertTrue(ConfigurationUtils.isPinSessionExpired());

		ConfigurationUtils.guardarPinCacheado("1234");
		ajustes("maxPinSession=60000\n");
		assertFalse(ConfigurationUtils.isPinSessionExpired());
		guardadoHace(61000);
		assertTrue(ConfigurationUtils.isPinSessionExpired());

		// Un maxPinSession mayor que el tope no alarga la sesion mas alla de las 8 horas
		ajustes("maxPinSession=" + 24 * HORA + "\n");
		guardadoHace(7 * HORA);
		assertFalse(ConfigurationUtils.isPinSessionExpired());
		guardadoHace(Constantes.MAX_PIN_SESSION_ALLOWED + 60000);
		assertTrue(ConfigurationUtils.isPinSessionExpired());

		ConfigurationUtils.deleteCachePropertyFile();
		assertTrue(ConfigurationUtils.isPinSessionExpired());
	}

	private void ajustes(final String texto) throws Exception {
		Files.createDirectories(home.resolve(".idazki"));
		Files.writeString(home.resolve(".idazki/idazkiDelegado.properties"), texto);
	}

	/** Cambia la hora a la que se guardo el PIN de la cache. */
	private void guardadoHace(final long milisegundos) throws Exception {
		File fichero = home.resolve(".idazki/.pinCache.properties").toFile();
		Properties cache = new Properties();
		try (InputStream entrada = new FileInputStream(fichero)) {
			cache.load(entrada);
		}
		cache.setProperty("time", Long.toString(System.currentTimeMillis() - milisegundos));
		try (OutputStream salida = new FileOutputStream(fichero)) {
			cache.store(salida, null);
		}
	}
}
