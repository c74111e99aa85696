/*
 * One certificate that can sign, as the lists and the signing step see it: the alias in its key
 * store, the name shown to the user ("CN [serial in hex]"), the DER encoding in Base64 that is sent
 * to the server, and the certificate itself.
 */
package com.belvadex.idazki.delegado.model;

import java.security.cert.X509Certificate;

public class Certificado {

	private String alias;
	private String nombreVisual;
	private String x509Base64;
	private X509Certificate x509Certificate;

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getNombreVisual() {
		return nombreVisual;
	}

	public void setNombreVisual(String nombreVisual) {
		this.nombreVisual = nombreVisual;
	}

	public String getX509Base64() {
		return x509Base64;
	}

	public void setX509Base64(String x509Base64) {
		this.x509Base64 = x509Base64;
	}

	public X509Certificate getX509Certificate() {
		return x509Certificate;
	}

	public void setX509Certificate(X509Certificate x509Certificate) {
		this.x509Certificate = x509Certificate;
	}

	/**
	 * The lists show the certificate by its visible name.
	 */
	@Override
	public String toString() {
		return nombreVisual;
	}
}
