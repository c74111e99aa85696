/*
 * Base of every key store backend. A subclass creates the KeyStore in initKeyStore and loads it in
 * loadKeyStore; this class lists its signing certificates, reads a private key and signs a hash.
 * A certificate can sign when its keyUsage has digitalSignature or nonRepudiation, it is valid now,
 * its issuer is not Apple, its subject is not an authentication one and its policy is not the DNIe
 * authentication policy. Signing is PKCS#1 v1.5 over the DigestInfo of the hash for RSA keys and
 * ECDSA over the hash for EC keys; backends whose keys need another path override signHash.
 */
package com.belvadex.idazki.delegado.keystore;

import com.belvadex.idazki.delegado.IdazkiDelegadoData;
import com.belvadex.idazki.delegado.enumeration.DigestAlgorithm;
import com.belvadex.idazki.delegado.model.Certificado;
import com.belvadex.idazki.delegado.utils.CertificateUtils;
import com.belvadex.idazki.delegado.utils.DelegadoUtils;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

public abstract class IdazkiKeyStore {

	private static final Logger LOGGER = LogManager.getLogger(IdazkiKeyStore.class);

	private static final String APPLE = "Apple";
	private static final String AUTHN = "(AUTENTICACION)";
	private static final String CERT_POLICY_DNI_AUTHN = "2.16.724.1.2.2.2.4";

	public KeyStore keyStore;

	public KeyStore getKeyStore() {
		return keyStore;
	}

	abstract void initKeyStore(String config) throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException, NoSuchProviderException;

	abstract void loadKeyStore(CharSequence password) throws NoSuchAlgorithmException, CertificateException, IOException;

	/**
	 * The certificates of the store's key entries that can sign, each named "CN [serial in hex]".
	 * An expired one on a PKCS#11 token is remembered in IdazkiDelegadoData.
	 */
	public List<Certificado> getCertificateList() throws KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException, IOException {
		List<Certificado> certificadoList = new ArrayList<>();

		for (String alias : Collections.list(keyStore.aliases())) {
			if (!keyStore.isKeyEntry(alias) || !(keyStore.getCertificate(alias) instanceof X509Certificate)) {
				continue;
			}
			X509Certificate x509Certificate = (X509Certificate) keyStore.getCertificate(alias);
			boolean[] keyUsage = x509Certificate.getKeyUsage();
			if (keyUsage == null || (!keyUsage[0] && !keyUsage[1])) {
				LOGGER.trace("Descartado (keyUsage sin [ds,nr]): " + alias);
				continue;
			}
			try {
				x509Certificate.checkValidity();
			} catch (CertificateException e) {
				LOGGER.trace("Descartado (fuera de validez): " + alias);
				if (this instanceof IdazkiKeyStorePkcs11) {
					IdazkiDelegadoData.getInstance().setPkcs11Caducado(true);
				}
				continue;
			}
			if (StringUtils.containsIgnoreCase(x509Certificate.getIssuerX500Principal().getName(), APPLE)
					|| StringUtils.containsIgnoreCase(x509Certificate.getSubjectX500Principal().getName(), AUTHN)
					|| CERT_POLICY_DNI_AUTHN.equals(CertificateUtils.getCertificatePolicyOIDs(true, x509Certificate))) {
				LOGGER.trace("Descartado (no es de firma): " + alias);
				continue;
			}
			Certificado certificado = new Certificado();
			certificado.setAlias(alias);
			certificado.setNombreVisual(CertificateUtils.getNombreVisual(x509Certificate));
			certificado.setX509Base64(Base64.getEncoder().encodeToString(x509Certificate.getEncoded()));
			certificado.setX509Certificate(x509Certificate);
			certificadoList.add(certificado);
		}
		return certificadoList;
	}

	public PrivateKey getPrivateKey(final IdazkiKeyStore idazkiKeyStore, final String alias, final CharSequence password)
			throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {
		return (PrivateKey) idazkiKeyStore.keyStore.getKey(alias, DelegadoUtils.getNotNullPassword(password));
	}

	/**
	 * Signs a hash computed by the server with the algorithm it names (SHA256...).
	 */
	public byte[] signHash(final PrivateKey key, final byte[] hash, final String digestAlgorithm)
			throws IOException, NoSuchAlgorithmException, InvalidKeyException, SignatureException {
		Signature signature;
		byte[] datos;
		if (key.getAlgorithm().startsWith("EC")) {
			signature = Signature.getInstance("NONEwithECDSA");
			datos = hash;
		} else {
			// Firma PKCS#1 v1.5 del DigestInfo, como SHAxxxwithRSA sobre el documento
			DigestAlgorithm digest = DigestAlgorithm.valueOf(digestAlgorithm.toUpperCase());
			signature = Signature.getInstance("NONEwithRSA");
			datos = new DigestInfo(new AlgorithmIdentifier(digest.getValueOId(), DERNull.INSTANCE), hash).getEncoded("DER");
		}
		signature.initSign(key);
		signature.update(datos);
		return signature.sign();
	}
}
