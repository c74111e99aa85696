/*
 * The server gave no hashes for the certificate because its issuer is not in the server's TSL.
 */
package com.belvadex.idazki.delegado.exceptions;

public class NoTslException extends Exception {

	private static final long serialVersionUID = 1L;

	public NoTslException(final String message) {
		super(message);
	}
}
