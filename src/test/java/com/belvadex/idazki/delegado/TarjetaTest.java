/*
 * Smart-card (PKCS#11) route, run as users start the program, with a SoftHSM2 token standing for
 * the card and the stand-in server of stubs/: signing one or several documents, the choice among
 * the token's signing certificates, a wrong PIN, the PIN cache, cancelling, an untrusted issuer and
 * a driver list where nothing loads.
 */
package com.belvadex.idazki.delegado;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvadex.idazki.delegado.pruebas.Entorno;
import com.belvadex.idazki.delegado.pruebas.Entorno.Identidad;
import com.belvadex.idazki.delegado.pruebas.Entorno.Resultado;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.Test;

/**
 * Each test starts the program through Entorno and passes it a script of steps. It then checks
 * three things: the exit code, the VENTANA and PASO lines in the printed output, and the lines
 * Entorno.registro reads back from the firmas.txt and errores.txt logs. The assertions pass
 * resultado.salida as the failure message, so a failing check prints the program's whole output.
 */
class TarjetaTest {

	/**
	 * This is the text of the dialog shown after a cancel. It serves both as a script target,
	 * matched against the window's texts, and as part of the PASO line the test expects.
	 */
	private static final String CANCELADA = "La operación de firma ha sido cancelada.";

	@Test
	void unDocumentoFirmadoConElUnicoCertificadoDeLaTarjeta() throws Exception {
		// Una clave RSA (CKM_RSA_PKCS) y una EC (CKM_ECDSA)
		for (String algoritmo : List.of("RSA", "EC")) {
			try (Entorno entorno = new Entorno()) {
				Resultado resultado = entorno.ejecutar(tarjetaYServidor(entorno, 1, algoritmo), "pin | pin:" + Entorno.PIN);
				assertEquals(0, resultado.codigo, resultado.salida);
				assertTrue(resultado.salida.contains("VENTANA firma"), resultado.salida);
				assertFalse(resultado.salida.contains("VENTANA seleccion"), resultado.salida);
				assertEquals(List.of("doc1.txt VALIDA"), entorno.registro("firmas.txt"));
			}
		}
	}

	@Test
	void tresDocumentosFirmadosEnOrdenConElRotuloDelLote() throws Exception {
		try (Entorno entorno = new Entorno()) {
			// The server holds three documents but the script answers the PIN once, so one PIN
			// entry must cover the whole batch.
			Resultado resultado = entorno.ejecutar(tarjetaYServidor(entorno, 3), "pin | pin:" + Entorno.PIN);
			assertEquals(0, resultado.codigo, resultado.salida);
			// A VENTANA line is the window type, then " | ", then its texts. The batch label must
			// therefore be the first collected text of the firma window.
			assertTrue(resultado.salida.contains("VENTANA firma | Firmando 3 documentos..."), resultado.salida);
			// The order of the list checks that doc1 to doc3 are signed in sequence.
			assertEquals(List.of("doc1.txt VALIDA", "doc2.txt VALIDA", "doc3.txt VALIDA"), entorno.registro("firmas.txt"));
		}
	}

	@Test
	void conVariosCertificadosDeFirmaSeEligeUnoYFirmaEse() throws Exception {
		try (Entorno entorno = new Entorno()) {
			// La tarjeta lista id2 (Bea) antes que id1 (Ana); solo el emisor de Ana esta en la TSL,
			// asi que la firma solo es valida si firma la elegida
			Identidad ca = entorno.autoridad("CN=AC Prueba,O=Demo,C=ES");
			Identidad otra = entorno.autoridad("CN=AC Otra,O=Demo,C=ES");
			entorno.tarjeta(entorno.usuario(ca, "CN=Ana Prueba,O=Demo,C=ES"), entorno.usuario(otra, "CN=Bea Prueba,O=Demo,C=ES"),
					entorno.usuario(ca, "CN=Carlos Prueba,O=Demo,C=ES", "RSA", KeyUsage.keyEncipherment, 365));
			String uri = entorno.servidor(entorno.pem(ca.certificado(), "ca"), 1);
			// The steps run as follows. Enter the PIN. In the selection window pick index 1 (Ana,
			// since the list is Bea then Ana) and open the detail. Accept the Titular window, then
			// accept the selection. The last step only runs if the untrusted-issuer dialog
			// appears, and an unmatched step is simply never run, so the firmas.txt check decides
			// the outcome.
			Resultado resultado = entorno.ejecutar(uri, "pin | pin:" + Entorno.PIN, "seleccion | elegir:1, detalle",
					"Titular | aceptar", "seleccion | aceptar", "Certificado no admitido | aceptar");
			assertEquals(0, resultado.codigo, resultado.salida);
			// (?s) lets .* cross line breaks, while [^\n]* keeps the match inside the PASO
			// seleccion line. The bracketed list is ListView.getItems().toString() as collected by
			// the window driver, and \w+ stands for each hex serial.
			assertTrue(resultado.salida.matches("(?s).*PASO seleccion [^\\n]*\\[Bea Prueba \\[\\w+\\], Ana Prueba \\[\\w+\\]\\].*"), resultado.salida);
			assertFalse(resultado.salida.contains("Carlos Prueba"), resultado.salida);
			// The detail window's PASO line must contain Ana's DN, which proves index 1 is Ana.
			assertTrue(resultado.salida.matches("(?s).*PASO Titular [^\\n]*CN=Ana Prueba.*"), resultado.salida);
			assertEquals(List.of("doc1.txt VALIDA"), entorno.registro("firmas.txt"));
		}
	}

	@Test
	void unPinIncorrectoMuestraSuDialogoYBorraLaCacheDelPin() throws Exception {
		try (Entorno entorno = new Entorno()) {
			// Con la cache activa el dialogo guarda el PIN erroneo: el error tiene que borrarlo
			entorno.ajustes("enablePinCache", "true");
			Resultado resultado = entorno.ejecutar(tarjetaYServidor(entorno, 1), "pin | pin:0000", "PIN incorrecto | aceptar");
			assertEquals(0, resultado.codigo, resultado.salida);
			assertTrue(resultado.salida.contains("CKR_PIN_INCORRECT"), resultado.salida);
			assertTrue(resultado.salida.contains("PASO PIN incorrecto"), resultado.salida);
			// The cache file lives under the temporary home and must no longer exist after the PIN
			// error.
			assertFalse(Files.exists(entorno.home.resolve(".idazki/.pinCache.properties")));
			assertEquals(List.of(), entorno.registro("firmas.txt"));
		}
	}

	@Test
	void laCacheDelPinEvitaElDialogoHastaQueCaduca() throws Exception {
		try (Entorno entorno = new Entorno()) {
			String uri = tarjetaYServidor(entorno, 1);
			Path cache = entorno.home.resolve(".idazki/.pinCache.properties");
			entorno.ajustes("enablePinCache", "true", "maxPinSession", "600000");
			long antes = System.currentTimeMillis();
			assertTrue(entorno.ejecutar(uri, "pin | pin:" + Entorno.PIN).salida.contains("PASO pin"));
			// The saved "time" must fall between the moment just before the run and the moment
			// after it. This shows it is a System.currentTimeMillis stamp of that run.
			long guardado = Long.parseLong(leer(cache).getProperty("time"));
			assertTrue(guardado >= antes && guardado <= System.currentTimeMillis(), "time " + guardado);
			// The check is on "VENTANA pin", not "PASO pin". The scripted PIN step just stays
			// unused when no PIN window opens, so only the absence of the window proves the cache
			// was used.
			assertFalse(entorno.ejecutar(uri, "pin | pin:" + Entorno.PIN).salida.contains("VENTANA pin"));
			entorno.ajustes("enablePinCache", "true", "maxPinSession", "1");
			assertTrue(entorno.ejecutar(uri, "pin | pin:" + Entorno.PIN).salida.contains("PASO pin"));
			// All three runs sign, including the one that took the PIN from the cache.
			assertEquals(List.of("doc1.txt VALIDA", "doc1.txt VALIDA", "doc1.txt VALIDA"), entorno.registro("firmas.txt"));
		}
	}

	@Test
	void cancelarElPinOLaFirmaAvisaAlServidorYTermina() throws Exception {
		try (Entorno entorno = new Entorno()) {
			// Ten documents keep the signing window open long enough for it to be cancelled
			// mid-batch.
			String uri = tarjetaYServidor(entorno, 10);
			// El dialogo del PIN: ni firma ni pregunta del PKCS#12 despues
			Resultado resultado = entorno.ejecutar(uri, "pin | cancelar", CANCELADA + " | aceptar");
			assertEquals(0, resultado.codigo, resultado.salida);
			assertTrue(resultado.salida.contains("PASO " + CANCELADA), resultado.salida);
			// The run must not show the firma window, and must not fall through to the PKCS#12
			// question ("Certificado en fichero") that the last test reaches.
			assertFalse(resultado.salida.contains("VENTANA firma") || resultado.salida.contains("Certificado en fichero"), resultado.salida);
			assertEquals(List.of(), entorno.registro("firmas.txt"));
			assertEquals(List.of("ERR_CANCELEDBYUSER"), entorno.registro("errores.txt"));
			// La ventana de firma con diez documentos en curso: tras cancelar no se envia ninguna firma
			resultado = entorno.ejecutar(uri, "pin | pin:" + Entorno.PIN, "firma | cancelar", CANCELADA + " | esperar:3000, aceptar");
			assertEquals(0, resultado.codigo, resultado.salida);
			assertTrue(resultado.salida.contains("PASO " + CANCELADA), resultado.salida);
			// The logs build up across runs in the same Entorno, so the second cancel adds a
			// second entry.
			assertEquals(List.of("ERR_CANCELEDBYUSER", "ERR_CANCELEDBYUSER"), entorno.registro("errores.txt"));
			assertEquals(List.of(), entorno.registro("firmas.txt"));
		}
	}

	@Test
	void unEmisorFueraDeLaTslMuestraElDialogoNoTsl() throws Exception {
		try (Entorno entorno = new Entorno()) {
			Identidad ca = entorno.autoridad("CN=AC Prueba,O=Demo,C=ES");
			entorno.tarjeta(entorno.usuario(ca, "CN=Ana Prueba,O=Demo,C=ES"));
			// The card's user is issued by AC Prueba, but the server receives only the AC Otra
			// certificate. The card's issuer is therefore outside the trusted list.
			String uri = entorno.servidor(entorno.pem(entorno.autoridad("CN=AC Otra,O=Demo,C=ES").certificado(), "otra"), 1);
			Resultado resultado = entorno.ejecutar(uri, "pin | pin:" + Entorno.PIN, "Certificado no admitido | aceptar");
			assertEquals(0, resultado.codigo, resultado.salida);
			assertTrue(resultado.salida.contains("PASO Certificado no admitido"), resultado.salida);
			assertEquals(List.of(), entorno.registro("firmas.txt"));
		}
	}

	@Test
	void sinDriverQueCargueSePasaALaPreguntaDelPkcs12() throws Exception {
		try (Entorno entorno = new Entorno()) {
			// A .so-named file with text content and a path that does not exist: the test expects
			// neither driver to load.
			Path falso = Files.writeString(entorno.carpeta.resolve("falso.so"), "no es un driver");
			entorno.drivers(falso.toString(), entorno.carpeta.resolve("no-existe.so").toString());
			String uri = entorno.servidor(entorno.pem(entorno.autoridad("CN=AC Prueba,O=Demo,C=ES").certificado(), "ca"), 1);
			Resultado resultado = entorno.ejecutar(uri, "Certificado en fichero | cancelar");
			assertEquals(0, resultado.codigo, resultado.salida);
			assertFalse(resultado.salida.matches("(?s).*VENTANA (pin|carga|seleccion|firma).*"), resultado.salida);
			assertFalse(resultado.salida.contains("Se ha producido un error"), resultado.salida);
			assertTrue(resultado.salida.contains("PASO Certificado en fichero"), resultado.salida);
		}
	}

	/** Una tarjeta con un certificado de firma y el servidor con n documentos que confia en su emisor. */
	private static String tarjetaYServidor(final Entorno entorno, final int documentos) throws Exception {
		// The two-argument form always uses an RSA key.
		return tarjetaYServidor(entorno, documentos, "RSA");
	}

	/** Lo mismo con una clave de este algoritmo (RSA o EC). */
	private static String tarjetaYServidor(final Entorno entorno, final int documentos, final String algoritmo) throws Exception {
		Identidad ca = entorno.autoridad("CN=AC Prueba,O=Demo,C=ES");
		// The key usage mask is digitalSignature plus nonRepudiation, which is what makes the
		// certificate a signing one. The last argument, 365, is the value that IdazkiKeyStoreTest
		// passes as -1 to get an expired certificate.
		entorno.tarjeta(entorno.usuario(ca, "CN=Ana Prueba,O=Demo,C=ES", algoritmo, KeyUsage.digitalSignature | KeyUsage.nonRepudiation, 365));
		return entorno.servidor(entorno.pem(ca.certificado(), "ca"), documentos);
	}

	private static Properties leer(final Path fichero) throws Exception {
		// leer loads the cache file as Properties. The try-with-resources closes the stream even
		// when loading fails.
		Properties propiedades = new Properties();
		try (InputStream entrada = Files.newInputStream(fichero)) {
			propiedades.load(entrada);
		}
		return propiedades;
	}
}
