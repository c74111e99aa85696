/*
 * A key store refused the PIN or password. The original failure stays as the cause, so the
 * PKCS#11 code (CKR_PIN_INCORRECT, CKR_PIN_LOCKED) stays in the printed trace.
 */
package com.belvadex.idazki.delegado.exceptions;

public class IncorrectPasswordException extends Exception {

	private static final long serialVersionUID = 1L;

	public IncorrectPasswordException(final Throwable cause) {
		super(cause);
	}
}
