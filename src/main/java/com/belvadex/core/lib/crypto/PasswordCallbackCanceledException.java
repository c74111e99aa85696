/*
 * Marks that no PIN was obtained, and PasswordCallbackHandler throws it wrapped in an IOException.
 */
package com.belvadex.core.lib.crypto;

public class PasswordCallbackCanceledException extends Exception {
	private static final long serialVersionUID = -2303864363008842012L;
}
