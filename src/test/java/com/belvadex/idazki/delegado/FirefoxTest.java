/*
 * Firefox (NSS) store on Linux, run as users start the program: a profile made with certutil and
 * pk12util signs when the store is enabled and is not read otherwise; a DNIe batch switches to the
 * token (a SoftHSM2 one), and when the token fails the retries and the fallback run.
 */
package com.belvadex.idazki.delegado;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvadex.idazki.delegado.pruebas.Entorno;
import com.belvadex.idazki.delegado.pruebas.Entorno.Identidad;
import com.belvadex.idazki.delegado.pruebas.Entorno.Resultado;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class FirefoxTest {

	/**
	 * Issuer DN of the test authority in the DNIe cases; user certificates under it take the DNIe
	 * path that the log lines below check.
	 */
	private static final String DNIE = "CN=AC DNIE 004,OU=DNIE,O=DIRECCION GENERAL DE LA POLICIA,C=ES";
	/**
	 * Multiarch path of the OpenSC module: os.arch amd64 becomes x86_64, giving
	 * /usr/lib/x86_64-linux-gnu/opensc-pkcs11.so, while aarch64 is kept as it is.
	 */
	private static final String OPENSC = "/usr/lib/" + System.getProperty("os.arch").replace("amd64", "x86_64")
			+ "-linux-gnu/opensc-pkcs11.so";

	@Test
	void firmaConElCertificadoDelPerfilConfigurado() throws Exception {
		try (Entorno entorno = new Entorno()) {
			Identidad ca = entorno.autoridad("CN=AC Prueba,O=Demo,C=ES");
			Path perfil = perfil(entorno, entorno.usuario(ca, "CN=Ana Firefox,O=Demo,C=ES"));
			String uri = entorno.ajustes("enableMozillaKeyStore", "true", "mozillaUserProfile", perfil.toString())
					.servidor(entorno.pem(ca.certificado(), "ca"), 2);
			Resultado resultado = entorno.ejecutar(uri);
			assertEquals(0, resultado.codigo, resultado.salida);
			assertTrue(resultado.salida.contains("Perfil de Firefox: " + perfil), resultado.salida);
			assertTrue(resultado.salida.contains("VENTANA firma"), resultado.salida);
			// The profile holds one identity, and the run signs without showing the selection
			// window.
			assertFalse(resultado.salida.contains("VENTANA seleccion"), resultado.salida);
			assertEquals(List.of("doc1.txt VALIDA", "doc2.txt VALIDA"), entorno.registro("firmas.txt"));
		}
	}

	@Test
	void conElAlmacenDesactivadoNoSeLeeElPerfil() throws Exception {
		try (Entorno entorno = new Entorno()) {
			Identidad ca = entorno.autoridad("CN=AC Prueba,O=Demo,C=ES");
			Path perfil = perfil(entorno, entorno.usuario(ca, "CN=Ana Firefox,O=Demo,C=ES"));
			String uri = entorno.ajustes("enableMozillaKeyStore", "false", "mozillaUserProfile", perfil.toString())
					.servidor(entorno.pem(ca.certificado(), "ca"), 1);
			// With the store disabled the routes reach the PKCS#12 question, which the step
			// cancels.
			Resultado resultado = entorno.ejecutar(uri, "Certificado en fichero | cancelar");
			assertEquals(0, resultado.codigo, resultado.salida);
			assertFalse(resultado.salida.contains("Perfil de Firefox"), resultado.salida);
			// Neither the profile log line nor the loading window appears, showing the profile is
			// not opened.
			assertFalse(resultado.salida.contains("VENTANA carga"), resultado.salida);
			assertTrue(entorno.registro("firmas.txt").isEmpty());
		}
	}

	@Test
	void unLoteConDnieSeFirmaEnLaTarjetaYUnSoloDocumentoEnElPerfil() throws Exception {
		try (Entorno entorno = new Entorno()) {
			Identidad ca = entorno.autoridad(DNIE);
			Identidad dnie = entorno.usuario(ca, "CN=ESPAÑOL ESPAÑOL JUAN (FIRMA),C=ES");
			Path perfil = perfil(entorno, dnie);
			Path tsl = entorno.pem(ca.certificado(), "ca");
			// The same identity is on the token and in the profile, so which store signs depends
			// only on how many documents the transaction has.
			entorno.tarjeta(dnie).ajustes("enableMozillaKeyStore", "true", "mozillaUserProfile", perfil.toString());
			Resultado uno = entorno.ejecutar(entorno.servidor(tsl, 1));
			assertEquals(0, uno.codigo, uno.salida);
			// A one-document transaction goes through the MSCAPI path even with the token present,
			// with no PIN window and no PKCS#11 provider.
			assertTrue(uno.salida.contains("Firma simple con DNIe - usando MSCAPI directamente"), uno.salida);
			assertFalse(uno.salida.contains("VENTANA pin") || uno.salida.contains("Provider: SunPKCS11-SmartCard"), uno.salida);
			// The signing record keeps growing across runs of the same Entorno, so doc1.txt
			// appears twice below: once from the single run and once from this batch.
			Resultado lote = entorno.ejecutar(entorno.servidor(tsl, 3), "pin | pin:" + Entorno.PIN);
			assertEquals(0, lote.codigo, lote.salida);
			// split leaves one more piece than there are separators, so length - 1 counts
			// occurrences: one PIN window for the three documents.
			assertEquals(1, lote.salida.split("VENTANA pin").length - 1, lote.salida);
			assertFalse(lote.salida.contains("VENTANA seleccion"), lote.salida);
			// Three provider lines, one for each document of the batch, after that single PIN.
			assertEquals(3, lote.salida.split("Provider: SunPKCS11-SmartCard").length - 1, lote.salida);
			assertEquals(List.of("doc1.txt VALIDA", "doc1.txt VALIDA", "doc2.txt VALIDA", "doc3.txt VALIDA"), entorno.registro("firmas.txt"));
		}
	}

	@Test
	void siLaTarjetaFallaSeReintentaConElDriverYOpenscYSeCaeAMscapi() throws Exception {
		try (Entorno entorno = new Entorno()) {
			Identidad ca = entorno.autoridad(DNIE);
			Path perfil = perfil(entorno, entorno.usuario(ca, "CN=ESPAÑOL ESPAÑOL JUAN (FIRMA),C=ES"));
			// Un token sin PIN de usuario: se inicializa, pero el login falla (CKR_USER_PIN_NOT_INITIALIZED)
			entorno.tarjeta().orden("softhsm2-util", "--delete-token", "--token", "prueba");
			entorno.orden("pkcs11-tool", "--module", Entorno.SOFTHSM, "--init-token", "--label", "x", "--so-pin", "5678");
			// Two driver paths are configured, the SoftHSM2 module and OpenSC, so the retries can
			// move from one to the other as the log pattern below expects.
			entorno.drivers(Entorno.SOFTHSM, OPENSC).ajustes("enableMozillaKeyStore", "true", "mozillaUserProfile", perfil.toString());
			// Tras el fallback fallido sigue la ruta de la tarjeta, que vuelve a pedir el PIN: se cancela
			Resultado resultado = entorno.ejecutar(entorno.servidor(entorno.pem(ca.certificado(), "ca"), 3), "pin | pin:" + Entorno.PIN,
					"pin | cancelar", "cancelada | aceptar");
			// Cancelling the second PIN prompt and accepting the cancelled window still ends with
			// code 0.
			assertEquals(0, resultado.codigo, resultado.salida);
			// The pattern fixes the order: the first PKCS#11 failure and reset, the native driver
			// retry, the single OpenSC attempt, then the MSCAPI fallback that cannot start.
			assertTrue(resultado.salida.matches("(?s).*PKCS11 ha fallado \\(load failed\\) - intentando reset"
					+ ".*Reintento PKCS11 con driver nativo ha fallado.*Intentando driver OpenSC \\[1\\]: " + OPENSC
					+ ".*Ninguno de los 1 drivers OpenSC funciono.*No se pudo reinicializar MSCAPI para fallback.*"), resultado.salida);
			assertTrue(entorno.registro("firmas.txt").isEmpty());
		}
	}

	/** Un perfil de Firefox (certutil y pk12util, sin contrasena principal) con esta identidad. */
	private static Path perfil(final Entorno entorno, final Identidad identidad) throws Exception {
		Path perfil = Files.createDirectories(entorno.carpeta.resolve("perfil"));
		Path p12 = entorno.p12("firefox", "secreto", new String[] { "firefox" }, identidad);
		// certutil -N creates a new NSS database in the sql: (SQLite) format, and --empty-password
		// gives it no master password.
		entorno.orden("certutil", "-N", "-d", "sql:" + perfil, "--empty-password");
		// pk12util imports the identity from the PKCS#12 file; -W gives the file's password, which
		// must match the one used to build the file on the line above.
		entorno.orden("pk12util", "-i", p12.toString(), "-d", "sql:" + perfil, "-W", "secreto");
		return perfil;
	}
}
