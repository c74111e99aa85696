/*
 * Key store backed by the macOS keychain through the JDK's Apple provider (KeychainStore). The
 * keychain needs no password: loadKeyStore loads it with none. Signing goes through the base
 * class. Where there is no Apple provider (any system but macOS) initKeyStore throws
 * NoSuchProviderException, which the factory logs.
 */
package com.belvadex.idazki.delegado.keystore;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implementaci&oacute;n KeyStore: llavero de macOS
 */
public class IdazkiKeyStoreLlavero extends IdazkiKeyStore {

	private static final Logger LOGGER = LogManager.getLogger(IdazkiKeyStoreLlavero.class);

	@Override
	void initKeyStore(final String config) throws NoSuchAlgorithmException, CertificateException, IOException,
			KeyStoreException, NoSuchProviderException {
		keyStore = KeyStore.getInstance("KeychainStore", "Apple");
		LOGGER.trace("Keystore LLAVERO creado con el provider Apple");
	}

	/**
	 * Carga el KeyStore; el llavero no usa la contrase&ntilde;a
	 *
	 * @param password contrase&ntilde;a (se ignora)
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws IOException
	 */
	@Override
	void loadKeyStore(final CharSequence password) throws NoSuchAlgorithmException, CertificateException, IOException {
		keyStore.load(null, null);
		LOGGER.trace("Keystore LLAVERO cargado con exito...");
	}
}
