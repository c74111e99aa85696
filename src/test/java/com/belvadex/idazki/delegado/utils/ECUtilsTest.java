/*
 * Checks that ECUtils.encodeSignature turns a real ECDSA signature in raw r||s form into the DER
 * form that a plain SHA256withECDSA verifier accepts.
 */
package com.belvadex.idazki.delegado.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;

import org.junit.jupiter.api.Test;

class ECUtilsTest {

	@Test
	void laFirmaEnBrutoCodificadaSeVerificaComoDer() throws Exception {
		KeyPairGenerator generador = KeyPairGenerator.getInstance("EC");
		generador.initialize(new ECGenParameterSpec("secp256r1"));
		KeyPair par = generador.generateKeyPair();
		byte[] documento = "documento".getBytes(StandardCharsets.UTF_8);

		// Varias firmas, para pasar tambien por r o s con el primer bit a 1 o con ceros delante
		for (int i = 0; i < 20; i++) {
			Signature firma = Signature.getInstance("SHA256withECDSAinP1363Format");
			firma.initSign(par.getPrivate());
			firma.update(documento);
			byte[] der = ECUtils.encodeSignature(firma.sign());

			Signature verificacion = Signature.getInstance("SHA256withECDSA");
			verificacion.initVerify(par.getPublic());
			verificacion.update(documento);
			assertTrue(verificacion.verify(der));
		}
	}
}
