/*
 * Certificate helpers: the list of signing certificates built from every loaded key store, the
 * name a certificate is shown by, the CN of a subject and the policy OIDs of a certificate.
 */
package com.belvadex.idazki.delegado.utils;

import com.belvadex.idazki.delegado.keystore.IdazkiKeyStore;
import com.belvadex.idazki.delegado.keystore.IdazkiKeyStoreFactory;
import com.belvadex.idazki.delegado.model.Certificado;
import com.belvadex.idazki.delegado.viewmodel.CertificadoViewModel;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;

public class CertificateUtils {

	private static final Logger LOGGER = LogManager.getLogger(CertificateUtils.class);

	private CertificateUtils() {
	}

	/**
	 * Fills the shared certificate list with the signing certificates of every loaded store, in the
	 * order of the factory's list.
	 */
	public static void extraerListaCertificados(final boolean limpiarLista) throws Exception {
		List<Certificado> certificadoList = CertificadoViewModel.getInstance().getCertificadoObservableList();
		if (limpiarLista) {
			certificadoList.clear();
		}
		for (IdazkiKeyStore idazkiKeyStore : IdazkiKeyStoreFactory.getInstance().getIdazkiKeyStoreList()) {
			if (idazkiKeyStore.getKeyStore() != null) {
				certificadoList.addAll(idazkiKeyStore.getCertificateList());
			}
		}
		LOGGER.trace("Certificados de firma encontrados: " + certificadoList.size());
	}

	/**
	 * The name a certificate is shown and matched by: "CN [serial in hex]".
	 */
	public static String getNombreVisual(final X509Certificate x509Certificate) {
		return getCN(x509Certificate) + " [" + x509Certificate.getSerialNumber().toString(16) + "]";
	}

	/**
	 * The subject's CN, or the whole subject when it has none.
	 */
	public static String getCN(final X509Certificate x509Certificate) {
		X500Name subject = X500Name.getInstance(x509Certificate.getSubjectX500Principal().getEncoded());
		RDN[] rdns = subject.getRDNs(BCStyle.CN);
		if (rdns.length == 0) {
			return subject.toString();
		}
		return IETFUtils.valueToString(rdns[0].getFirst().getValue());
	}

	/**
	 * The policy OIDs of the certificate, separated by commas, or only the first when soloPrimera;
	 * null when it has no policies.
	 */
	public static String getCertificatePolicyOIDs(final boolean soloPrimera, final X509Certificate x509Certificate) throws IOException {
		byte[] extension = x509Certificate.getExtensionValue(Extension.certificatePolicies.getId());
		if (extension == null) {
			return null;
		}
		List<String> oids = new ArrayList<>();
		for (PolicyInformation policy : CertificatePolicies.getInstance(JcaX509ExtensionUtils.parseExtensionValue(extension)).getPolicyInformation()) {
			oids.add(policy.getPolicyIdentifier().getId());
		}
		if (oids.isEmpty()) {
			return null;
		}
		return soloPrimera ? oids.get(0) : String.join(",", oids);
	}
}
