/*
 * The base key store's rules: which certificates can sign, and a signature of the server's hash
 * that verifies as the signature of the document, for RSA and EC keys.
 */
package com.belvadex.idazki.delegado.keystore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvadex.idazki.delegado.IdazkiDelegadoData;
import com.belvadex.idazki.delegado.model.Certificado;
import com.belvadex.idazki.delegado.pruebas.Entorno;
import com.belvadex.idazki.delegado.pruebas.Entorno.Identidad;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

class IdazkiKeyStoreTest {

	/**
	 * This key usage mask marks a certificate as able to sign. It is shared by the expired
	 * identity and the self-signed DNIe-policy identity.
	 */
	private static final int FIRMA = KeyUsage.digitalSignature | KeyUsage.nonRepudiation;

	@Test
	void soloListaLosCertificadosQuePuedenFirmar() throws Exception {
		try (Entorno entorno = new Entorno()) {
			Identidad ca = entorno.autoridad("CN=AC Prueba,O=Demo,C=ES");
			Identidad ana = entorno.usuario(ca, "CN=Ana Prueba,O=Demo,C=ES");
			// Of the seven identities only "a" is expected to survive the filter. The others are:
			// a name marked AUTENTICACION, an issuer named Apple Root CA, no key usage at all
			// (-1), encipherment only, an expired certificate (validity -1), and a self-signed one
			// with the DNIe policy.
			Identidad[] identidades = { ana,
					entorno.usuario(ca, "CN=Ana Prueba (AUTENTICACION),O=Demo,C=ES"),
					entorno.usuario(entorno.autoridad("CN=Apple Root CA,O=Apple Inc.,C=US"), "CN=Bea,O=Demo,C=ES"),
					entorno.usuario(ca, "CN=Sin usos,O=Demo,C=ES", "RSA", -1, 365),
					entorno.usuario(ca, "CN=Cifrado,O=Demo,C=ES", "RSA", KeyUsage.keyEncipherment, 365),
					entorno.usuario(ca, "CN=Caducado,O=Demo,C=ES", "RSA", FIRMA, -1),
					autenticacionDnie() };
			// The aliases pair with the identities by position, so "a" is Ana.
			String[] alias = { "a", "b", "c", "d", "e", "f", "g" };
			// The store reads its file from the IdazkiDelegadoData singleton, so the file must be
			// set before initKeyStore.
			IdazkiDelegadoData.getInstance().setFile(entorno.p12("almacen", "clave", alias, identidades).toFile());
			IdazkiKeyStorePkcs12 almacen = new IdazkiKeyStorePkcs12();
			// The store is opened as PKCS12 with the same password, "clave", that the file was
			// written with.
			almacen.initKeyStore("PKCS12");
			almacen.loadKeyStore("clave");

			List<Certificado> certificados = almacen.getCertificateList();
			assertEquals(1, certificados.size());
			assertEquals("a", certificados.get(0).getAlias());
			// The display name is the CN followed by the serial in hex within brackets.
			assertEquals("Ana Prueba [" + ana.certificado().getSerialNumber().toString(16) + "]", certificados.get(0).getNombreVisual());
			// Solo un certificado caducado de la tarjeta cambia la pregunta del PKCS#12
			assertFalse(IdazkiDelegadoData.getInstance().isPkcs11Caducado());
		}
	}

	@Test
	void laFirmaDelHashEsLaFirmaDelDocumento() throws Exception {
		byte[] documento = "Documento de prueba".getBytes();
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(documento);
		// Each pair gives the key algorithm to generate and the standard JCA signature that must
		// verify the result.
		for (String[] algoritmos : new String[][] { { "RSA", "SHA256withRSA" }, { "EC", "SHA256withECDSA" } }) {
			KeyPairGenerator generador = KeyPairGenerator.getInstance(algoritmos[0]);
			KeyPair par = generador.generateKeyPair();
			// The digest name is passed in lowercase here; the Mozilla test passes "SHA256".
			byte[] firma = new IdazkiKeyStorePkcs12().signHash(par.getPrivate(), hash, "sha256");
			Signature verificacion = Signature.getInstance(algoritmos[1]);
			verificacion.initVerify(par.getPublic());
			// Verification runs over the full document, not over the hash. signHash's output must
			// therefore be an ordinary SHA256withRSA or SHA256withECDSA signature.
			verificacion.update(documento);
			assertTrue(verificacion.verify(firma), algoritmos[0]);
		}
	}

	/** Un certificado de firma autofirmado con la politica de autenticacion del DNIe. */
	private static Identidad autenticacionDnie() throws Exception {
		KeyPair par = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		X500Name nombre = new X500Name("CN=Autenticacion DNIe,C=ES");
		// The serial is 10, and the certificate is valid from one day before now to one day after
		// (86400000 ms is 24 h).
		JcaX509v3CertificateBuilder constructor = new JcaX509v3CertificateBuilder(nombre, BigInteger.TEN,
				new Date(System.currentTimeMillis() - 86400000L), new Date(System.currentTimeMillis() + 86400000L), nombre, par.getPublic());
		// Key usage is marked critical and carries the signing mask. The certificate policy added
		// next is not critical.
		constructor.addExtension(Extension.keyUsage, true, new KeyUsage(FIRMA));
		constructor.addExtension(Extension.certificatePolicies, false,
				new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier("2.16.724.1.2.2.2.4"))));
		X509Certificate certificado = new JcaX509CertificateConverter().getCertificate(
				constructor.build(new JcaContentSignerBuilder("SHA256withRSA").build(par.getPrivate())));
		// The private key and certificate are wrapped in the same Identidad type Entorno builds,
		// so the certificate can go into the same PKCS#12 file.
		return new Entorno.Identidad(par.getPrivate(), certificado);
	}
}
