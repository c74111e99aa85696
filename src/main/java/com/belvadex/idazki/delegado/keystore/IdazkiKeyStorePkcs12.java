/*
 * Key store backend for a PKCS#12 file (.p12, .pfx): the file chosen by the user, which
 * IdazkiDelegadoData holds, opened with its password. It signs through the base class.
 */
package com.belvadex.idazki.delegado.keystore;

import com.belvadex.idazki.delegado.IdazkiDelegadoData;
import com.belvadex.idazki.delegado.utils.DelegadoUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

public class IdazkiKeyStorePkcs12 extends IdazkiKeyStore {

	@Override
	void initKeyStore(final String config) throws KeyStoreException {
		keyStore = KeyStore.getInstance(config);
	}

	@Override
	void loadKeyStore(final CharSequence password) throws NoSuchAlgorithmException, CertificateException, IOException {
		try (InputStream is = new FileInputStream(IdazkiDelegadoData.getInstance().getFile())) {
			keyStore.load(is, DelegadoUtils.getNotNullPassword(password));
		}
	}
}
