/*
 * The version rules: versions compared number by number (4.0.10 is newer than 4.0.9), a missing
 * number counting as 0, and a version the server leaves out deciding nothing.
 */
package com.belvadex.idazki.delegado.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvadex.idazki.delegado.model.Versions;

import org.junit.jupiter.api.Test;

class VersionUtilsTest {

	@Test
	void comparaNumeroANumeroYUnNumeroQueFaltaCuentaComoCero() {
		assertTrue(VersionUtils.isClientUpdateable(versiones(null, "4.0.10", null), "4.0.9"));
		assertFalse(VersionUtils.isClientUpdateable(versiones(null, "4.0.9", null), "4.0.10"));
		assertTrue(VersionUtils.isClientUpdateable(versiones(null, "10.0", null), "9.9.9"));
		assertFalse(VersionUtils.isClientUpdateable(versiones(null, "4.0.9.0", null), "4.0.9"));
		assertTrue(VersionUtils.isClientUpdateable(versiones(null, " 4.0.9.1 ", null), "4.0.9"));
		assertFalse(VersionUtils.isClientUpdateable(versiones(null, "4", null), "4.0.0"));

		assertTrue(VersionUtils.isClientTooOld(versiones("4.0.10", null, null), "4.0.9"));
		assertFalse(VersionUtils.isClientTooOld(versiones("4.0.9", null, null), "4.0.9"));
		assertTrue(VersionUtils.isClientTooNew(versiones(null, null, "4.0.8"), "4.0.9"));
		assertFalse(VersionUtils.isClientTooNew(versiones(null, null, "4.0.10"), "4.0.9"));
		assertFalse(VersionUtils.isClientTooNew(versiones(null, null, "4.0"), "4.0.0"));
	}

	@Test
	void unaVersionQueElServidorNoDaNoDecideNada() {
		for (Versions versiones : new Versions[] { null, versiones(null, null, null), versiones("", " ", "") }) {
			assertFalse(VersionUtils.isClientUpdateable(versiones, "4.0.9"));
			assertFalse(VersionUtils.isClientTooOld(versiones, "4.0.9"));
			assertFalse(VersionUtils.isClientTooNew(versiones, "4.0.9"));
		}
	}

	private static Versions versiones(final String minima, final String ultima, final String maxima) {
		Versions versiones = new Versions();
		versiones.setMinimumVersion(minima);
		versiones.setLatestVersion(ultima);
		versiones.setMaximumVersion(maxima);
		return versiones;
	}
}
