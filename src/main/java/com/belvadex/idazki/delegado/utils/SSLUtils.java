/*
 * Builds the SSLContext of the REST client. Its trust manager accepts a server that the JDK's CAs
 * trust or that the truststore loaded by ConfigurationUtils trusts. The truststore is looked up at
 * each handshake, because the client is built before the splash screen loads it.
 */
package com.belvadex.idazki.delegado.utils;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SSLUtils {

	private SSLUtils() {
	}

	public static SSLContext getInstance() throws GeneralSecurityException {
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, new TrustManager[] { new TruststoreTrustManager() }, null);
		return sslContext;
	}

	private static X509TrustManager getTrustManager(final KeyStore keyStore) throws GeneralSecurityException {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(keyStore);
		return (X509TrustManager) factory.getTrustManagers()[0];
	}

	/**
	 * Tries the JDK's CAs first, then the program's truststore.
	 */
	private static class TruststoreTrustManager implements X509TrustManager {

		@Override
		public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
			throw new CertificateException("No se aceptan certificados de cliente");
		}

		@Override
		public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
			try {
				getTrustManager(null).checkServerTrusted(chain, authType);
			} catch (CertificateException e) {
				KeyStore truststore = ConfigurationUtils.getTruststore();
				try {
					// Un truststore sin certificados no confia en nadie
					if (truststore != null && truststore.size() > 0) {
						getTrustManager(truststore).checkServerTrusted(chain, authType);
						return;
					}
				} catch (GeneralSecurityException e2) {
					e.addSuppressed(e2);
				}
				throw e;
			} catch (GeneralSecurityException e) {
				throw new CertificateException(e);
			}
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}
}
