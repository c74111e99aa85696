/*
 * Holds the trusted CA certificates listed in /resources/ca.properties and builds certification
 * chains from them. The static block loads each listed file once. getCertificationChain repeatedly
 * asks getParentCertificate for a trusted issuer of the current certificate. It stops at a
 * self-issued trusted certificate or when no issuer is found, then requires the last certificate
 * to be self-issued and in the trusted list.
 */
package com.belvadex.core.lib.crypto;

import com.belvadex.core.lib.Tracer;
import com.belvadex.core.lib.utils.Filesystem;

import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

public class TrustStore {
	private static ArrayList<X509Certificate> m_trustedCerts = new ArrayList<X509Certificate>();

	static {
		try {
			CertificateFactory certificateFactory = CertificateFactory
					.getInstance("X509", "BC");
			Properties p = new Properties();
			try (InputStream is = Filesystem.getResource("/resources/ca.properties")) {
				p.load(is);
			}
			Enumeration<Object> keys = p.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				// Each property value is a file name under /resources/ca/, and keys are visited in
				// no fixed order.
				String resourceName = "/resources/ca/" + p.getProperty(key);
				X509Certificate x509certificate;
				try (InputStream is = Filesystem.getResource(resourceName)) {
					x509certificate = (X509Certificate) certificateFactory
							.generateCertificate(is);
				}
				Tracer.trace("Loaded CA certificate "
						+ x509certificate.getSubjectDN());
				m_trustedCerts.add(x509certificate);
			}

		} catch (Exception e) {
			// One failure stops the loading, but certificates added before it stay in the list.
			Tracer.trace("TrustedPath exception", e);
		}
	}

	public static X509Certificate getParentCertificate(X509Certificate cert) {
		// A self-issued certificate is its own parent only if it is in the trusted list. The same
		// object is returned, which ends the chain loop.
		if (cert.getIssuerDN().equals(cert.getSubjectDN())) {
			for (X509Certificate issuer : m_trustedCerts)
				if (cert.equals(issuer))
					return cert;
			return null;
		} else {
			// Returns the first trusted certificate whose public key verifies cert's signature,
			// ignoring failed verifications.
			for (X509Certificate issuer : m_trustedCerts)
				try {
					cert.verify(issuer.getPublicKey());
					return issuer;
				} catch (Exception e) {
				}
		}

		return null;
	}

	public static List<X509Certificate> getCertificationChain(X509Certificate cert)
			throws Exception {
		List<X509Certificate> chain = new ArrayList<X509Certificate>();
		chain.add(cert);

		for (;;) {
			X509Certificate lastCert = cert;
			cert = getParentCertificate(cert);
			if (cert == null)
				break;
			// Example: for leaf L signed by a trusted self-issued R, the chain gets L and then R.
			// The next call returns R itself and the loop stops.
			if (cert == lastCert)
				break;
			chain.add(cert);
		}

		isCompleteCertPath(chain);
		return chain;
	}

	private static boolean isCA(X509Certificate cert) {
		if (cert.getIssuerX500Principal().getName("RFC2253")
				.equals(cert.getSubjectX500Principal().getName("RFC2253")))
			return true;
		return false;
	}

	/**
	 * Throws instead of returning when the last chain entry is not self-issued, judged by equal
	 * RFC 2253 issuer and subject names, or is not in the trusted list.
	 */
	private static void isCompleteCertPath(List<X509Certificate> list)
			throws Exception {
		X509Certificate ca = list.get(list.size() - 1);
		if (!isCA(ca) || !m_trustedCerts.contains(ca))
			throw new Exception(
					"no ha sido posible completar la cadena de certificados");
	}
}
