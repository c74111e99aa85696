/*
 * The launch URI: idazki://about, idazki://idle and idazki://transaction?url=...&id=..., with
 * URL-encoded values; the service URL must be http or https and both parameters must be there.
 */
package com.belvadex.idazki.delegado.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DelegadoUtilsTest {

	private static final String TRANSACCION = "idazki://transaction?url=https%3A%2F%2Fservidor.ejemplo%3A8443%2Fidazki&id=T%201";

	@Test
	void distingueAboutIdleYTransaccion() {
		assertTrue(DelegadoUtils.isIdazkiDelegadoAbout("idazki://about"));
		assertTrue(DelegadoUtils.isIdazkiDelegadoAbout("idazki://about/"));
		assertTrue(DelegadoUtils.isIdazkiIdle("idazki://idle"));
		assertFalse(DelegadoUtils.isIdazkiIdle("idazki://about"));
		assertFalse(DelegadoUtils.isIdazkiDelegadoAbout(TRANSACCION));
		assertFalse(DelegadoUtils.isIdazkiIdle(TRANSACCION));
		assertFalse(DelegadoUtils.isIdazkiDelegadoAbout("otro://about"));
	}

	@Test
	void leeLaUrlYElIdDecodificadosEnCualquierOrden() {
		assertEquals("https://servidor.ejemplo:8443/idazki", DelegadoUtils.getServiceURL(TRANSACCION));
		assertEquals("T 1", DelegadoUtils.getTransactionId(TRANSACCION));
		String claro = "idazki://transaction?id=abc&url=http://127.0.0.1:8089/idazki";
		assertEquals("http://127.0.0.1:8089/idazki", DelegadoUtils.getServiceURL(claro));
		assertEquals("abc", DelegadoUtils.getTransactionId(claro));
	}

	@Test
	void rechazaUnaUrlQueNoEsHttpYLaFaltaDeParametros() {
		for (String url : new String[] { "ftp://servidor/idazki", "file:///etc/passwd", "javascript:alert(1)", "servidor/idazki" }) {
			assertThrows(IllegalArgumentException.class, () -> DelegadoUtils.getServiceURL("idazki://transaction?url=" + url + "&id=T1"), url);
		}
		assertThrows(IllegalArgumentException.class, () -> DelegadoUtils.getTransactionId("idazki://transaction?url=http://servidor/idazki"));
		assertThrows(IllegalArgumentException.class, () -> DelegadoUtils.getServiceURL("idazki://transaction?id=T1"));
	}
}
