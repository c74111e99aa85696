/*
 * PKCS#12 file route, run as users start the program: the question, the native file chooser, the
 * file's password, the choice and the signing; a wrong password, files with no signing
 * certificate, the user saying no, and the question as the last route when nothing else is found.
 */
package com.belvadex.idazki.delegado;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvadex.idazki.delegado.pruebas.Entorno;
import com.belvadex.idazki.delegado.pruebas.Entorno.Identidad;
import com.belvadex.idazki.delegado.pruebas.Entorno.Resultado;

import java.nio.file.Path;
import java.util.List;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.Test;

class Pkcs12Test {

	/**
	 * Title of the PKCS#12 question; the steps address that window by this text.
	 */
	private static final String PREGUNTA = "Certificado en fichero";

	@Test
	void firmaConElCertificadoDelFicheroElegidoTrasPreguntarYPedirLaContrasena() throws Exception {
		try (Entorno entorno = new Entorno()) {
			Identidad ca = entorno.autoridad("CN=AC Prueba,O=Demo,C=ES");
			// The file is protected with secreto, the same text the pin step types below.
			Path p12 = entorno.p12("ana", "secreto", new String[] { "ana" }, entorno.usuario(ca, "CN=Ana Prueba,O=Demo,C=ES"));
			String uri = entorno.ajustes("enablePkcs12", "true").servidor(entorno.pem(ca.certificado(), "ca"), 2);
			// The steps answer the windows in order: accept the question and pick the file, type
			// the password, then choose the first certificate and accept.
			Resultado resultado = entorno.ejecutar(uri, PREGUNTA + " | aceptar, fichero:" + p12, "pin | pin:secreto",
					"seleccion | elegir:0, aceptar");
			assertEquals(0, resultado.codigo, resultado.salida);
			// The PIN window shows the file-password prompt, not the card PIN one, since the
			// PKCS#12 route is the one in use.
			assertTrue(resultado.salida.contains("PASO pin | pin:secreto | Introduzca la contraseña del fichero"), resultado.salida);
			// The confirmation text names the certificate taken from the file.
			assertTrue(resultado.salida.contains("desea firmar:[Ana Prueba ["), resultado.salida);
			assertTrue(resultado.salida.contains("VENTANA firma"), resultado.salida);
			assertEquals(List.of("doc1.txt VALIDA", "doc2.txt VALIDA"), entorno.registro("firmas.txt"));
		}
	}

	@Test
	void unaContrasenaErroneaMuestraSuDialogo() throws Exception {
		try (Entorno entorno = new Entorno()) {
			Identidad ca = entorno.autoridad("CN=AC Prueba,O=Demo,C=ES");
			Path p12 = entorno.p12("ana", "secreto", new String[] { "ana" }, entorno.usuario(ca, "CN=Ana Prueba,O=Demo,C=ES"));
			String uri = entorno.ajustes("enablePkcs12", "true").servidor(entorno.pem(ca.certificado(), "ca"), 1);
			// pin:otra does not match secreto, so the wrong-password window follows and is
			// accepted.
			Resultado resultado = entorno.ejecutar(uri, PREGUNTA + " | aceptar, fichero:" + p12, "pin | pin:otra",
					"Contraseña incorrecta | aceptar");
			assertEquals(0, resultado.codigo, resultado.salida);
			assertTrue(resultado.salida.contains("PASO Contraseña incorrecta | aceptar | Contraseña incorrecta La contraseña del fichero"),
					resultado.salida);
			// Nothing is signed after a wrong password.
			assertTrue(entorno.registro("firmas.txt").isEmpty());
		}
	}

	@Test
	void unFicheroSinCertificadoDeFirmaOCaducadoMuestraQueNoHayCertificados() throws Exception {
		try (Entorno entorno = new Entorno()) {
			Identidad ca = entorno.autoridad("CN=AC Prueba,O=Demo,C=ES");
			Path cifrado = entorno.p12("cifrado", "secreto", new String[] { "ana" },
					entorno.usuario(ca, "CN=Ana Prueba,O=Demo,C=ES", "RSA", KeyUsage.keyEncipherment, 365));
			Path caducado = entorno.p12("caducado", "secreto", new String[] { "ana" },
					entorno.usuario(ca, "CN=Ana Prueba,O=Demo,C=ES", "RSA", KeyUsage.digitalSignature, -1));
			String uri = entorno.ajustes("enablePkcs12", "true").servidor(entorno.pem(ca.certificado(), "ca"), 1);
			// Both files go through the same steps and must end in the same no-certificates
			// window, without a selection window.
			for (Path p12 : List.of(cifrado, caducado)) {
				Resultado resultado = entorno.ejecutar(uri, PREGUNTA + " | aceptar, fichero:" + p12, "pin | pin:secreto",
						"No hay certificados | aceptar");
				assertEquals(0, resultado.codigo, resultado.salida);
				assertTrue(resultado.salida.contains("PASO No hay certificados"), resultado.salida);
				assertFalse(resultado.salida.contains("VENTANA seleccion"), resultado.salida);
			}
		}
	}

	@Test
	void decirQueNoOCerrarElSelectorTerminaSinMas() throws Exception {
		try (Entorno entorno = new Entorno()) {
			Identidad ca = entorno.autoridad("CN=AC Prueba,O=Demo,C=ES");
			String uri = entorno.ajustes("enablePkcs12", "true").servidor(entorno.pem(ca.certificado(), "ca"), 1);
			// Cancelling the question is logged as a NO answer.
			Resultado no = entorno.ejecutar(uri, PREGUNTA + " | cancelar");
			assertEquals(0, no.codigo, no.salida);
			assertTrue(no.salida.contains("Respuesta a PKCS12_QUESTION: NO"), no.salida);
			// sinfichero closes the file chooser without choosing a file.
			Resultado cerrado = entorno.ejecutar(uri, PREGUNTA + " | aceptar, sinfichero");
			assertEquals(0, cerrado.codigo, cerrado.salida);
			assertTrue(cerrado.salida.contains("No se ha seleccionado fichero PKCS12"), cerrado.salida);
			// Neither path reaches the password window or the generic error window.
			for (Resultado resultado : List.of(no, cerrado)) {
				assertFalse(resultado.salida.contains("VENTANA pin"), resultado.salida);
				assertFalse(resultado.salida.contains("Se ha producido un error"), resultado.salida);
			}
		}
	}

	@Test
	void sinTarjetaNiAlmacenLaPreguntaLlegaLaUltimaYCaducadaTrasUnCertificadoCaducadoEnLaTarjeta() throws Exception {
		try (Entorno entorno = new Entorno()) {
			Identidad ca = entorno.autoridad("CN=AC Prueba,O=Demo,C=ES");
			String uri = entorno.servidor(entorno.pem(ca.certificado(), "ca"), 1);
			Resultado vacio = entorno.ejecutar(uri, PREGUNTA + " | cancelar");
			assertEquals(0, vacio.codigo, vacio.salida);
			// The log order shows MSCAPI, then PKCS#11, then PKCS#12 tried before the question
			// appears; ¿Desea starts the question's body.
			assertTrue(vacio.salida.matches("(?s).*Usando MSCAPI.*Usando PKCS11.*Usando PKCS12.*PASO " + PREGUNTA + " \\| cancelar \\| "
					+ PREGUNTA + " ¿Desea.*"), vacio.salida);
			// The token now holds an expired certificate, so after the PIN the run stops at the
			// expired-card window.
			entorno.tarjeta(entorno.usuario(ca, "CN=Ana Prueba,O=Demo,C=ES", "RSA", KeyUsage.digitalSignature, -1));
			Resultado caducado = entorno.ejecutar(uri, "pin | pin:" + Entorno.PIN, "Certificado de la tarjeta caducado | cancelar");
			assertEquals(0, caducado.codigo, caducado.salida);
			assertTrue(caducado.salida.contains("PASO Certificado de la tarjeta caducado"), caducado.salida);
		}
	}
}
