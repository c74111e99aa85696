/*
 * Utilidades para firmas de curva eliptica. encodeSignature convierte la firma ECDSA en bruto que
 * devuelven algunos proveedores nativos (r||s, dos mitades de igual longitud en big-endian) en la
 * estructura DER SEQUENCE { INTEGER r, INTEGER s } que esperan los verificadores Java y CMS.
 */
package com.belvadex.idazki.delegado.utils;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;

/**
 * Utilidades de firma EC.
 */
public final class ECUtils {

	private static final Logger LOGGER = LogManager.getLogger(ECUtils.class);

	private ECUtils() {
		super();
	}

	/**
	 * Codifica en DER una firma ECDSA en bruto r||s.
	 *
	 * @param raw firma en bruto: r y s concatenados, cada uno con la longitud de la curva
	 * @return firma DER (SEQUENCE de dos INTEGER)
	 * @throws IOException si la firma esta vacia, tiene longitud impar o no se puede codificar
	 */
	public static byte[] encodeSignature(final byte[] raw) throws IOException {
		if (raw == null || raw.length == 0 || raw.length % 2 != 0) {
			throw new IOException("Firma EC en bruto con longitud no valida: " + (raw == null ? "null" : raw.length));
		}
		final int mitad = raw.length / 2;
		LOGGER.trace("Codificando firma EC de " + raw.length + " bytes en DER");
		// Signo positivo: r y s son enteros sin signo aunque su primer bit este a 1; ASN1Integer
		// anade entonces el byte 0x00 inicial que exige DER.
		final BigInteger r = new BigInteger(1, Arrays.copyOfRange(raw, 0, mitad));
		final BigInteger s = new BigInteger(1, Arrays.copyOfRange(raw, mitad, raw.length));

		final ASN1EncodableVector vector = new ASN1EncodableVector();
		vector.add(new ASN1Integer(r));
		vector.add(new ASN1Integer(s));
		return new DERSequence(vector).getEncoded(ASN1Encoding.DER);
	}
}
