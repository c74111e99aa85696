/*
 * Digest algorithms the server may name for a hash, by the name it sends (SHA256...). Each gives
 * the OID that goes into a PKCS#1 DigestInfo and the name that the Windows CryptoAPI call takes.
 */
package com.belvadex.idazki.delegado.enumeration;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;

public enum DigestAlgorithm {
	SHA1(OIWObjectIdentifiers.idSHA1, "SHA1"),
	SHA256(NISTObjectIdentifiers.id_sha256, "SHA-256"),
	SHA384(NISTObjectIdentifiers.id_sha384, "SHA-384"),
	SHA512(NISTObjectIdentifiers.id_sha512, "SHA-512");

	private final ASN1ObjectIdentifier valueOId;
	private final String valueCrypto;

	DigestAlgorithm(final ASN1ObjectIdentifier valueOId, final String valueCrypto) {
		this.valueOId = valueOId;
		this.valueCrypto = valueCrypto;
	}

	public ASN1ObjectIdentifier getValueOId() {
		return valueOId;
	}

	public String getValueCrypto() {
		return valueCrypto;
	}
}
