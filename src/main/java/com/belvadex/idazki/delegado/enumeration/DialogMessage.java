/*
 * Names each dialog that DialogUtils can show. Its texts are read from the message bundles under
 * "dialogMessage." followed by the constant's name.
 */
package com.belvadex.idazki.delegado.enumeration;

public enum DialogMessage {
	GENERIC_ERROR,
	CONNECTION_ERROR,
	INCORRECT_PASSWORD,
	LOCKED_PASSWORD,
	INCORRECT_PKCS12_PASSWORD,
	NO_CERTIFICATES,
	NO_TSL,
	PKCS12_QUESTION,
	PKCS12_QUESTION_EXPIRED
}
