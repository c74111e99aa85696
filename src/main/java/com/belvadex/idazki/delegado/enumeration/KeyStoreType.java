/*
 * The key store backends that IdazkiKeyStoreFactory can select.
 */
package com.belvadex.idazki.delegado.enumeration;

public enum KeyStoreType {
	MSCAPI,
	PKCS11,
	PKCS12,
	MOZILLA,
	LLAVERO,
	CTK
}
