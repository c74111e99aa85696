/*
 * Start-up jobs, run as users start the program (./idazki-delegado.sh): no argument, about, idle,
 * the macOS entry on another system, and the log file chosen by log4jAppend.
 */
package com.belvadex.idazki.delegado;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvadex.idazki.delegado.pruebas.Entorno;
import com.belvadex.idazki.delegado.pruebas.Entorno.Resultado;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * Each test opens its own Entorno in try-with-resources, so it is closed when the test ends,
 * whatever the outcome.
 */
class ArranqueTest {

	@Test
	void sinArgumentoMuestraLaPantallaDeInicioYElDialogoDeVersion() throws Exception {
		try (Entorno entorno = new Entorno()) {
			Resultado resultado = entorno.ejecutar(null, "version | aceptar");
			assertEquals(0, resultado.codigo, resultado.salida);
			// The splash window, logged as VENTANA otra, has to appear in the output before the
			// version window.
			assertTrue(resultado.salida.indexOf("VENTANA otra") < resultado.salida.indexOf("VENTANA version"), resultado.salida);
			// (?s) lets .* run across line breaks; the version step's text must hold 4.0.9 twice
			// after PASO version.
			assertTrue(resultado.salida.matches("(?s).*PASO version .*4\\.0\\.9.*4\\.0\\.9.*"), resultado.salida);
		}
	}

	@Test
	void aboutMuestraElDialogoDeVersion() throws Exception {
		try (Entorno entorno = new Entorno()) {
			Resultado resultado = entorno.ejecutar("idazki://about", "version | aceptar");
			assertEquals(0, resultado.codigo, resultado.salida);
			assertTrue(resultado.salida.contains("PASO version"), resultado.salida);
		}
	}

	@Test
	void idleTerminaSinVentanas() throws Exception {
		try (Entorno entorno = new Entorno()) {
			Resultado resultado = entorno.ejecutar("idazki://idle");
			assertEquals(0, resultado.codigo, resultado.salida);
			// No window line at all: idle ends without opening any window, not even the splash.
			assertFalse(resultado.salida.contains("VENTANA"), resultado.salida);
		}
	}

	@Test
	void mainMacFueraDeMacosTermina() throws Exception {
		try (Entorno entorno = new Entorno()) {
			Resultado resultado = entorno.ejecutarConPrincipal("com.belvadex.idazki.delegado.MainMac", null);
			assertEquals(0, resultado.codigo, resultado.salida);
			// Outside macOS, MainMac prints its message and exits with code 0, opening no window.
			assertTrue(resultado.salida.contains("No es un sistema operativo MAC."), resultado.salida);
			assertFalse(resultado.salida.contains("VENTANA"), resultado.salida);
		}
	}

	@Test
	void log4jAppendEscribeElFicheroDeTrazaYLoAlarga() throws Exception {
		try (Entorno entorno = new Entorno()) {
			Path log = entorno.home.resolve(".idazki/idazkiDelegado.log");
			// With log4jAppend false, the run writes no log file under .idazki in the test home.
			entorno.ajustes("log4jAppend", "false").ejecutar("idazki://idle");
			assertFalse(Files.exists(log));
			entorno.ajustes("log4jAppend", "true").ejecutar("idazki://idle");
			// The size is taken after the first appending run, so the third run must grow the file
			// rather than create it.
			long tamano = Files.size(log);
			entorno.ejecutar("idazki://idle");
			assertTrue(Files.size(log) > tamano);
		}
	}
}
