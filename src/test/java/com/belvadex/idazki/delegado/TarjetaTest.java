/*
 * Smart-card (PKCS#11) route, run as users start the program, with a SoftHSM2 token standing for
 * the card and the stand-in server of stubs/.
 */
package com.belvadex.idazki.delegado;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvadex.idazki.delegado.pruebas.Entorno;
import com.belvadex.idazki.delegado.pruebas.Entorno.Identidad;
import com.belvadex.idazki.delegado.pruebas.Entorno.Resultado;

import java.util.List;

import org.junit.jupiter.api.Test;

class TarjetaTest {

	@Test
	void unDocumentoFirmadoConElUnicoCertificadoDeLaTarjeta() throws Exception {
		try (Entorno entorno = new Entorno()) {
			Identidad ca = entorno.autoridad("CN=AC Prueba,O=Demo,C=ES");
			entorno.tarjeta(entorno.usuario(ca, "CN=Ana Prueba,O=Demo,C=ES"));
			String uri = entorno.servidor(entorno.pem(ca.certificado(), "ca"), 1);
			Resultado resultado = entorno.ejecutar(uri, "pin | pin:" + Entorno.PIN);
			assertEquals(0, resultado.codigo, resultado.salida);
			assertTrue(resultado.salida.contains("VENTANA firma"), resultado.salida);
			assertFalse(resultado.salida.contains("VENTANA seleccion"), resultado.salida);
			assertEquals(List.of("doc1.txt VALIDA"), entorno.registro("firmas.txt"));
		}
	}
}
